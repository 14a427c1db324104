// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.exception;

public class PortalException extends java.lang.RuntimeException {
  public PortalException() { }
  public PortalException(com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode code, String message) { super(message); }
  public PortalException(com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode code) { super(String.valueOf(code)); }
}
