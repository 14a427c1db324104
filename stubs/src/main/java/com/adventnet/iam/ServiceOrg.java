// Stand-in for the sign-in service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.iam;

public class ServiceOrg {
  public ServiceOrg() { }
  public Long getZSOID() { throw new UnsupportedOperationException(); }
  public String getZsoid() { throw new UnsupportedOperationException(); }
  public boolean isDomainExists(String a0) { throw new UnsupportedOperationException(); }
  public boolean isEnabled() { throw new UnsupportedOperationException(); }
}
