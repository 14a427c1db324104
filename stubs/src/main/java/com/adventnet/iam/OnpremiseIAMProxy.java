// Stand-in for the sign-in service's on-premise entry point.
package com.adventnet.iam;

public class OnpremiseIAMProxy {
  public static OnpremiseIAMProxy getIAMInstance() {
    return new OnpremiseIAMProxy();
  }

  public OnpremiseAPI getOnpremiseAPI() {
    return new OnpremiseAPI();
  }
}
