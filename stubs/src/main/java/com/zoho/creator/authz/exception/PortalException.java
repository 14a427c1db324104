// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.exception;

public class PortalException extends java.lang.RuntimeException {
  public PortalException() { }
  public PortalException(com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode a0, String a1) { super(a1); }
  public PortalException(com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode a0) { super(String.valueOf(a0)); }
}
