// Stand-in for the directory host that loads the platform's handlers: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.zohoone;

public class ZohoOneUtil {
  public ZohoOneUtil() { }
  public static com.zoho.zohoone.vo.ZohoOneOrg getCurrentZohoOneOrg() { return getOneHandlerRequestBundleOrg(); }
  public static com.zoho.zohoone.vo.ZohoOneOrg getOneHandlerRequestBundleOrg() { return new com.zoho.zohoone.vo.ZohoOneOrg(); }
  public static String getRedirectURL(Object a0, String a1, String a2, String a3, Object a4) { throw new UnsupportedOperationException(); }
  public enum Action {
    APPACCOUNT, CREATEZOHOONEWORKSPACE, ACCOUNT_INFO;
  }
  public enum Operation {
    DELETE, READ;
  }
}
