// Stand-in for the directory host that loads the platform's handlers: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.zohoone;

public class ZohoOneAPIUtil {
  public ZohoOneAPIUtil() { }
  public static org.json.JSONObject addUser(com.zoho.zohoone.vo.ZohoOneOrg a0, String a1, long a2, String a3, String a4, String a5, Object a6) { throw new UnsupportedOperationException(); }
  public static java.util.List<String> getCustomApps(com.zoho.zohoone.vo.ZohoOneOrg a0) { throw new UnsupportedOperationException(); }
  public static String getResponseAsString(String a0, String a1, Object a2, org.json.JSONObject a3, boolean a4, boolean a5) { throw new UnsupportedOperationException(); }
  public static String getUnifiedUIURL(com.zoho.zohoone.vo.ZohoOneOrg a0, String a1) { throw new UnsupportedOperationException(); }
  public static String getZohoOneInternalAPIBaseURL() { throw new UnsupportedOperationException(); }
  /** The directory org of the service's workspace zid (a row of the public registry ZIDDetails), or null. */
  public static com.zoho.zohoone.vo.ZohoOneOrg getZohoOneOrg(int a0, long zid) {
    return com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl.getZIDRow("ZID", zid) == null ? null : new com.zoho.zohoone.vo.ZohoOneOrg(String.valueOf(zid));
  }
  public static com.zoho.zohoone.vo.ZohoOneOrg getZohoOneOrgByOrgId(Long a0) { throw new UnsupportedOperationException(); }
  public static String isAllowedToCreate(Long a0, String a1) { throw new UnsupportedOperationException(); }
  public static org.json.JSONObject isAllowedToCreate(Long a0, String a1, String a2) { throw new UnsupportedOperationException(); }
  public static org.json.JSONObject sendServiceNotification(com.zoho.zohoone.vo.ZohoOneOrg a0, Long a1, String a2, String a3, com.zoho.zohoone.ZohoOneUtil.Operation a4, org.json.JSONObject a5, Object a6) { throw new UnsupportedOperationException(); }
}
