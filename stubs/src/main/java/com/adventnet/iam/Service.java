// Stand-in for the sign-in service: a service registered with it: its web address.
package com.adventnet.iam;

public class Service {
  private final String webUrl;

  Service(String webUrl) {
    this.webUrl = webUrl;
  }

  public String getWebUrl() { return webUrl; }
}
