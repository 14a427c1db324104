// Stand-in for the sign-in service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.iam;

public class IAMProxy {
  public IAMProxy() { }
  public com.adventnet.iam.AuthAPI getAuthAPI() { throw new UnsupportedOperationException(); }
  public static String getContactsServerURL(boolean a0) { throw new UnsupportedOperationException(); }
  public Object getCurrentServiceName() { throw new UnsupportedOperationException(); }
  public static String getIAMServerURL() { throw new UnsupportedOperationException(); }
  public static com.adventnet.iam.IAMProxy getInstance() { throw new UnsupportedOperationException(); }
  public com.adventnet.iam.ServiceOrgAPI getServiceOrgAPI() { throw new UnsupportedOperationException(); }
  public com.adventnet.iam.UserAPI getUserAPI() { throw new UnsupportedOperationException(); }
}
