// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.exception;

public class UserException extends java.lang.RuntimeException {
  public UserException() { }
  public UserException(com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode code, String message) { super(message); }
  public UserException(com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode code) { super(String.valueOf(code)); }
  public com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode getErrorCode() { throw new UnsupportedOperationException(); }
  public java.util.Map<String,Object> getErrorInfo() { throw new UnsupportedOperationException(); }
}
