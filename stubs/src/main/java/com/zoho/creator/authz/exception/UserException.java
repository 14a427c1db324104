// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.exception;

public class UserException extends java.lang.RuntimeException {
  public UserException() { }
  public UserException(com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode a0, String a1) { super(a1); }
  public UserException(com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode a0) { super(String.valueOf(a0)); }
  public com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode getErrorCode() { throw new UnsupportedOperationException(); }
  public java.util.Map<String,Object> getErrorInfo() { throw new UnsupportedOperationException(); }
}
