// Stand-in for the sign-in service: its addresses come from the settings iam.url and contacts.url; members not run here throw UnsupportedOperationException.
package com.adventnet.iam;

public class IAMProxy {
  public IAMProxy() { }
  public com.adventnet.iam.AuthAPI getAuthAPI() { throw new UnsupportedOperationException(); }
  public static String getContactsServerURL(boolean a0) {
    return System.getProperty("contacts.url", (a0 ? "https" : "http") + "://localhost/contacts");
  }
  public Object getCurrentServiceName() { throw new UnsupportedOperationException(); }
  public static String getIAMServerURL() {
    return System.getProperty("iam.url", "http://localhost/accounts");
  }
  public static com.adventnet.iam.IAMProxy getInstance() {
    return new IAMProxy();
  }
  public com.adventnet.iam.ServiceOrgAPI getServiceOrgAPI() { throw new UnsupportedOperationException(); }
  public com.adventnet.iam.UserAPI getUserAPI() {
    return new UserAPI();
  }
}
