// Stand-in for the maker's app-builder engine: what the sharing of users (AuthFnBeanManager) takes: the users and whether to stop at the first error; its answer; members not run here throw UnsupportedOperationException.
package com.zoho.creator.authz.userbeanexecutor.context.upsertuser;

public class MultipleAppUserSharingContext {
  private java.util.Set<com.zoho.creator.authz.user.User> users = new java.util.HashSet<>();
  private final com.zoho.creator.authz.internal.functionbean.fnresponse.AppFnBResponse response = new com.zoho.creator.authz.internal.functionbean.fnresponse.AppFnBResponse();
  public MultipleAppUserSharingContext() { }
  public com.zoho.creator.authz.internal.functionbean.fnresponse.AppFnBResponse getFnBeanResponse() { return response; }
  public java.util.Set<com.zoho.creator.authz.user.User> getUsers() { return users; }
  public static class Builder {
    private final MultipleAppUserSharingContext context = new MultipleAppUserSharingContext();
    public Builder() { }
    public com.zoho.creator.authz.userbeanexecutor.context.upsertuser.MultipleAppUserSharingContext.Builder abortExecutionOnError(Boolean abortOnError) { return this; }
    public com.zoho.creator.authz.userbeanexecutor.context.upsertuser.MultipleAppUserSharingContext build(com.zoho.creator.authz.userbeanexecutor.AuthFnBeanAction.CreatorUserSharingAction action) { return context; }
    public com.zoho.creator.authz.userbeanexecutor.context.upsertuser.MultipleAppUserSharingContext.Builder setSendInvite(Boolean sendInvite) { return this; }
    public com.zoho.creator.authz.userbeanexecutor.context.upsertuser.MultipleAppUserSharingContext.Builder setSkipCurrentUserValidation(boolean skipCurrentUserValidation) { return this; }
    public com.zoho.creator.authz.userbeanexecutor.context.upsertuser.MultipleAppUserSharingContext.Builder setSkipDepartment(boolean skipDepartment) { return this; }
    public com.zoho.creator.authz.userbeanexecutor.context.upsertuser.MultipleAppUserSharingContext.Builder setSkipNoPermission(Boolean skipNoPermission) { return this; }
    public com.zoho.creator.authz.userbeanexecutor.context.upsertuser.MultipleAppUserSharingContext.Builder setUsers(java.util.Set<com.zoho.creator.authz.user.User> users) { context.users = users; return this; }
  }
}
