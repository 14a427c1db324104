// Stand-in for the directory host that loads the platform's handlers: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.zohoone.vo;

public class ZohoOneAccountMember {
  public ZohoOneAccountMember() { }
  public org.json.JSONArray getDepartments() { throw new UnsupportedOperationException(); }
  public Long getProfileId() { throw new UnsupportedOperationException(); }
  public Object getProperty(String a0) { throw new UnsupportedOperationException(); }
  public Object getUser() { throw new UnsupportedOperationException(); }
  public long getZuid() { throw new UnsupportedOperationException(); }
}
