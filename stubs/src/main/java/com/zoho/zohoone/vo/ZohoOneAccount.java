// Stand-in for the directory host that loads the platform's handlers: an account as the host hands it to a handler (its display name, domain and other properties).
package com.zoho.zohoone.vo;

public class ZohoOneAccount {
  private final String displayName;
  private final String domainName;
  private final org.json.JSONObject properties;
  public ZohoOneAccount() { this(null, null, new org.json.JSONObject()); }
  public ZohoOneAccount(String displayName, String domainName, org.json.JSONObject properties) {
    this.displayName = displayName;
    this.domainName = domainName;
    this.properties = properties;
  }
  public String getDisplayName() { return displayName; }
  public String getDomainName() { return domainName; }
  public Object getProperty(String key) { return properties.opt(key); }
}
