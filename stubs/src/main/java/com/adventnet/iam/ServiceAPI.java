// Stand-in for the sign-in service's service API: the services registered through the on-premise API.
package com.adventnet.iam;

public class ServiceAPI {
  /** The registered service (IAMException when there is none). */
  public Service getService(String serviceName) {
    Service service = OnpremiseAPI.SERVICES.get(serviceName);
    if (service == null) {
      throw new IAMException("S101", "No such service: " + serviceName);
    }
    return service;
  }
}
