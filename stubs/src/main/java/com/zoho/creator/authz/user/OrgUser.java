// Stand-in for the maker's app-builder engine: a user of an organisation's workspace as the sharing of users takes it (see AuthFnBeanManager); members not run here throw UnsupportedOperationException.
package com.zoho.creator.authz.user;

public class OrgUser extends com.zoho.creator.authz.user.User {
  private Long zuid;
  private String email;
  private String firstName;
  private String lastName;
  private com.zoho.creator.authz.user.User.InvitationStatus invitationStatus;
  private int role = 4;
  private final java.util.Map<Long, Creator.AppPrivilege> appPrivileges = new java.util.LinkedHashMap<>();
  public OrgUser() { }
  /** The user's profile and role in each application (by its id) he is given. */
  public java.util.Map<Long, Creator.AppPrivilege> getCreatorAppPrivileges() { return appPrivileges; }
  public java.util.EnumSet<com.zoho.creator.authz.user.OrgUser.Permission> getAccountPermissions() { throw new UnsupportedOperationException(); }
  public Object getActivityStatus() { throw new UnsupportedOperationException(); }
  /** The user's role in the space: 2 an administrator, 4 a member. */
  public Object getRole() { return role; }
  public Long getZuid() { return zuid; }
  public String getEmail() { return email; }
  public String getFirstName() { return firstName; }
  public String getLastName() { return lastName; }
  public com.zoho.creator.authz.user.User.InvitationStatus getInvitationStatus() { return invitationStatus; }
  public static com.zoho.creator.authz.user.OrgUser.Builder newBuilder() { return new Builder(); }
  public static class Builder {
    private final OrgUser user = new OrgUser();
    public Builder() { }
    public com.zoho.creator.authz.user.OrgUser build() { return user; }
    public com.zoho.creator.authz.user.OrgUser.Builder withCreatorAppPrivilege(Long appId, com.zoho.creator.authz.user.OrgUser.Creator.AppPrivilege privilege) { user.appPrivileges.put(appId, privilege); return this; }
    public com.zoho.creator.authz.user.OrgUser.Builder withEmail(String email) { user.email = email; return this; }
    public com.zoho.creator.authz.user.OrgUser.Builder withFirstName(String firstName) { user.firstName = firstName; return this; }
    public com.zoho.creator.authz.user.OrgUser.Builder withInvitationStatus(com.zoho.creator.authz.user.User.InvitationStatus invitationStatus) { user.invitationStatus = invitationStatus; return this; }
    public com.zoho.creator.authz.user.OrgUser.Builder withLastName(String lastName) { user.lastName = lastName; return this; }
    public com.zoho.creator.authz.user.OrgUser.Builder withZuid(Long zuid) { user.zuid = zuid; return this; }
    /** The user's role in the space (see getRole). */
    public com.zoho.creator.authz.user.OrgUser.Builder withRole(int role) { user.role = role; return this; }
  }
  public static class Creator {
    public Creator() { }
    /** A user's profile and role in an application. */
    public static class AppPrivilege {
      private Long profileId;
      private Long roleId;
      public AppPrivilege() { }
      public Long getProfileId() { return profileId; }
      public Long getRoleId() { return roleId; }
      public static class Builder {
        private final AppPrivilege privilege = new AppPrivilege();
        public Builder() { }
        public Builder withProfileId(Long profileId) { privilege.profileId = profileId; return this; }
        public Builder withRoleId(Long roleId) { privilege.roleId = roleId; return this; }
        public com.zoho.creator.authz.user.OrgUser.Creator.AppPrivilege build() { return privilege; }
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
