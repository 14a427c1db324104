// Stand-in for the sign-in service: a domain of an organisation.
package com.adventnet.iam;

public class OrgDomain {
  private final String domainName;

  OrgDomain(String domainName) {
    this.domainName = domainName;
  }

  public String getDomainName() { return domainName; }
}
