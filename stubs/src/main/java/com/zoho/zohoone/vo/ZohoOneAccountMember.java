// Stand-in for the directory host that loads the platform's handlers: a member as the host hands it to a handler (its user id and properties: "permission", "departments", "profile_id").
package com.zoho.zohoone.vo;

public class ZohoOneAccountMember {
  private final long zuid;
  private final org.json.JSONObject properties;
  public ZohoOneAccountMember() { this(0L, new org.json.JSONObject()); }
  public ZohoOneAccountMember(long zuid, org.json.JSONObject properties) {
    this.zuid = zuid;
    this.properties = properties;
  }
  public org.json.JSONArray getDepartments() { return properties.optJSONArray("departments"); }
  public Long getProfileId() { return properties.has("profile_id") ? properties.getLong("profile_id") : null; }
  public Object getProperty(String key) { return properties.opt(key); }
  public Object getUser() { return com.adventnet.appcreator.user.CreatorUser.getUserByZuid(zuid); }
  public long getZuid() { return zuid; }
}
