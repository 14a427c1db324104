// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.internal.functionbean.fnresponse;

public class AppFnBResponse {
  public AppFnBResponse() { }
  public com.zoho.creator.authz.functionbean.FnBResponse.Status getStatus() { throw new UnsupportedOperationException(); }
  public java.util.Map<com.zoho.creator.authz.user.User,com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode> getUserErrorCodeMap() { throw new UnsupportedOperationException(); }
}
