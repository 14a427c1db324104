// Stand-in for the sign-in service: its APIs, each working on the sign-in stand-in's directory; its addresses come from the settings iam.url, iam.client.url and contacts.url, the service name from iam.service.name.
package com.adventnet.iam;

public class IAMProxy {
  public IAMProxy() { }
  public com.adventnet.iam.AuthAPI getAuthAPI() {
    return new AuthAPI();
  }
  public static String getContactsServerURL(boolean secure) {
    return System.getProperty("contacts.url", (secure ? "https" : "http") + "://localhost/contacts");
  }
  /** The name the project is registered under at the sign-in service (setting iam.service.name; default "service"). */
  public String getCurrentServiceName() {
    return System.getProperty("iam.service.name", "service");
  }
  public static String getIAMServerURL() {
    return System.getProperty("iam.url", "http://localhost/accounts");
  }
  /** The sign-in server of client portals (setting iam.client.url; default the sign-in server). */
  public static String getClientServerURL() {
    return System.getProperty("iam.client.url", getIAMServerURL());
  }
  public static com.adventnet.iam.IAMProxy getInstance() {
    return new IAMProxy();
  }
  public com.adventnet.iam.ServiceOrgAPI getServiceOrgAPI() {
    return new ServiceOrgAPI();
  }
  /** The service organisations of the solution account. */
  public ServiceOrgAPI getServiceOrgAPI(String solutionZaid) {
    return new ServiceOrgAPI(solutionZaid);
  }
  public com.adventnet.iam.UserAPI getUserAPI() {
    return new UserAPI();
  }
  public OrgAPI getOrgAPI() {
    return new OrgAPI();
  }
  public AuthDomainAPI getAuthDomainAPI() {
    return new AuthDomainAPI();
  }
  public AuthDomainVOAPI getAuthDomainVOAPI() {
    return new AuthDomainVOAPI();
  }
  /** The API of the client portal account (IAMException CP101 when there is no such portal). */
  public ClientPortalAPI getClientPortalAPI(String zaid) {
    if (IAMDirectory.getAccount(zaid) == null) {
      throw new IAMException(IAMException.IAMErrorCode.CP101);
    }
    return new ClientPortalAPI();
  }
  public CryptoAPI getCryptoAPI() {
    return new CryptoAPI();
  }
  public OAuthAPI getOAuthAPI() {
    return new OAuthAPI();
  }
  public ServiceAPI getServiceAPI() {
    return new ServiceAPI();
  }
}
