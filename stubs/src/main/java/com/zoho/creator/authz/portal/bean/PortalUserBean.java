// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.portal.bean;

/**
 * Each constructor here builds an empty object, while every other member, newBuilder and each
 * build among them, throws, so no PortalUserBean or AppPrivilege can be made or read through this
 * class.
 */
public class PortalUserBean {
  public PortalUserBean() { }
  public com.zoho.creator.authz.portal.bean.PortalUserBean.AdditionStatus getAdditionStatus() { throw new UnsupportedOperationException(); }
  public com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode getErrorCode() { throw new UnsupportedOperationException(); }
  public enum AdditionStatus {
    FAILURE;
  }
  public static class AppPrivilege {
    public AppPrivilege() { }
    public Long getProfileId() { throw new UnsupportedOperationException(); }
    public static com.zoho.creator.authz.portal.bean.PortalUserBean.AppPrivilege.Builder newBuilder() { throw new UnsupportedOperationException(); }
    public static class Builder {
      public Builder() { }
      public com.zoho.creator.authz.portal.bean.PortalUserBean.AppPrivilege build() { throw new UnsupportedOperationException(); }
      public com.zoho.creator.authz.portal.bean.PortalUserBean.AppPrivilege.Builder withProfileId(Long a0) { throw new UnsupportedOperationException(); }
    }
  }
  public static class Builder {
    public Builder() { }
    public com.zoho.creator.authz.portal.bean.PortalUserBean.Builder addAppPrivilege(Long a0, com.zoho.creator.authz.portal.bean.PortalUserBean.AppPrivilege a1) { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.portal.bean.PortalUserBean build() { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.portal.bean.PortalUserBean.Builder withEmail(String a0) { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.portal.bean.PortalUserBean.Builder withInvitationStatus(com.zoho.creator.authz.user.User.InvitationStatus a0) { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.portal.bean.PortalUserBean.Builder withName(String a0) { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.portal.bean.PortalUserBean.Builder withZuid(Long a0) { throw new UnsupportedOperationException(); }
  }
}
