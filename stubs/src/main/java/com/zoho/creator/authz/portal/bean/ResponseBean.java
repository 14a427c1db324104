// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.portal.bean;

public class ResponseBean {
  public ResponseBean() { }
  public java.util.List<com.zoho.creator.authz.portal.bean.PortalUserBean> getFailedUsersList() { throw new UnsupportedOperationException(); }
  public com.zoho.creator.authz.portal.bean.ResponseBean.Status getStatus() { throw new UnsupportedOperationException(); }
  public org.json.JSONObject getUIResponseJSON() { throw new UnsupportedOperationException(); }
  public enum Status {
    PARTIAL_SUCCESS, SUCCESS;
  }
}
