// Stand-in for the maker's app-builder engine: the answer of the sharing of users: each user's error, SUCCESS when none failed, PARTIAL_SUCCESS else.
package com.zoho.creator.authz.internal.functionbean.fnresponse;

public class AppFnBResponse {
  private final java.util.Map<com.zoho.creator.authz.user.User, com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode> errors = new java.util.HashMap<>();
  public AppFnBResponse() { }
  public com.zoho.creator.authz.functionbean.FnBResponse.Status getStatus() {
    return errors.isEmpty() ? com.zoho.creator.authz.functionbean.FnBResponse.Status.SUCCESS : com.zoho.creator.authz.functionbean.FnBResponse.Status.PARTIAL_SUCCESS;
  }
  public java.util.Map<com.zoho.creator.authz.user.User,com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode> getUserErrorCodeMap() { return errors; }
}
