// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.userbeanexecutor.context.upsertuser;

public class MultipleAppUserSharingContext {
  public MultipleAppUserSharingContext() { }
  public com.zoho.creator.authz.internal.functionbean.fnresponse.AppFnBResponse getFnBeanResponse() { throw new UnsupportedOperationException(); }
  public static class Builder {
    public Builder() { }
    public com.zoho.creator.authz.userbeanexecutor.context.upsertuser.MultipleAppUserSharingContext.Builder abortExecutionOnError(Boolean a0) { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.userbeanexecutor.context.upsertuser.MultipleAppUserSharingContext build(com.zoho.creator.authz.userbeanexecutor.AuthFnBeanAction.CreatorUserSharingAction a0) { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.userbeanexecutor.context.upsertuser.MultipleAppUserSharingContext.Builder setSendInvite(Boolean a0) { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.userbeanexecutor.context.upsertuser.MultipleAppUserSharingContext.Builder setSkipCurrentUserValidation(boolean a0) { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.userbeanexecutor.context.upsertuser.MultipleAppUserSharingContext.Builder setSkipDepartment(boolean a0) { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.userbeanexecutor.context.upsertuser.MultipleAppUserSharingContext.Builder setSkipNoPermission(Boolean a0) { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.userbeanexecutor.context.upsertuser.MultipleAppUserSharingContext.Builder setUsers(java.util.Set<com.zoho.creator.authz.user.User> a0) { throw new UnsupportedOperationException(); }
  }
}
