// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.exception;

public class OrgOwnerTransferException extends java.lang.RuntimeException {
  private com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode errorCode;
  public OrgOwnerTransferException() { }
  public OrgOwnerTransferException(com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode code, String message) { super(message); errorCode = code; }
  public OrgOwnerTransferException(com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode code) { super(String.valueOf(code)); errorCode = code; }
  public com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode getErrorCode() { return errorCode; }
  public enum InternalErrorCode implements com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode {
    PROPOSED_ORG_OWNER_ALREADY_OWNS_A_DIFFERENT_WORKSPACE, SELF_OWNERSHIP_TRANSFER_DENIED, PROPOSED_ORG_OWNER_NOT_AN_ACTIVE_MEMBER;
  }
}
