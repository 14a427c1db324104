// Stand-in for the sign-in service: a service registered with it, by name, and its web address.
package com.adventnet.iam;

public class Service {
  private final String serviceName;
  private final String webUrl;

  Service(String serviceName, String webUrl) {
    this.serviceName = serviceName;
    this.webUrl = webUrl;
  }

  public String getServiceName() { return serviceName; }
  public String getWebUrl() { return webUrl; }
}
