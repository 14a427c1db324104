// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.user;

public class OrgUser extends com.zoho.creator.authz.user.User {
  public OrgUser() { }
  public java.util.EnumSet<com.zoho.creator.authz.user.OrgUser.Permission> getAccountPermissions() { throw new UnsupportedOperationException(); }
  public Object getActivityStatus() { throw new UnsupportedOperationException(); }
  public Object getRole() { throw new UnsupportedOperationException(); }
  public static com.zoho.creator.authz.user.OrgUser.Builder newBuilder() { throw new UnsupportedOperationException(); }
  public static class Builder {
    public Builder() { }
    public com.zoho.creator.authz.user.OrgUser build() { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.user.OrgUser.Builder withCreatorAppPrivilege(Long a0, com.zoho.creator.authz.user.OrgUser.Creator.AppPrivilege a1) { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.user.OrgUser.Builder withEmail(String a0) { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.user.OrgUser.Builder withFirstName(String a0) { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.user.OrgUser.Builder withInvitationStatus(com.zoho.creator.authz.user.User.InvitationStatus a0) { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.user.OrgUser.Builder withLastName(String a0) { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.user.OrgUser.Builder withZuid(Long a0) { throw new UnsupportedOperationException(); }
  }
  public static class Creator {
    public Creator() { }
    public static class AppPrivilege {
      public AppPrivilege() { }
      public static class Builder {
        public Builder() { }
        public com.zoho.creator.authz.user.OrgUser.Creator.AppPrivilege build() { throw new UnsupportedOperationException(); }
      }
    }
  }
  public enum Permission {
    CREATE_APP, ADMINISTRATOR, SETUP, SUBSCRIPTION;
    public Object getIntValue() { throw new UnsupportedOperationException(); }
  }
  public enum Role {
    SUPER_ADMIN;
  }
}
