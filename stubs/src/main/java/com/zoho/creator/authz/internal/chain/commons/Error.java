// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.internal.chain.commons;

public class Error {
  public Error() { }
  public interface ErrorCode {
  }
  public enum GeneralAppUserErrorCode implements com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode {
    CANNOT_ADD_USER_TO_SHARE_MIGRATION_INITIATED_APP, DOMAIN_POLICY_VIOLATION;
  }
  public enum GeneralErrorCode implements com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode {
    C5_C6_MIGRATION_IS_IN_PROGRESS, OPERATION_NOT_PERMITTED;
  }
  public enum OrgUserErrorCode implements com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode {
    USER_LIMIT_REACHED, INVALID_INPUT, SECONDARY_EMAIL_USER_ADDITION_RESTRICTED, USER_NOT_AUTHORIZED_TO_SHARE_APP;
  }
  public enum PortalErrorCode implements com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode {
    GENERAL_EXCEPTION;
  }
  public enum PortalUserErrorCode implements com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode {
    DOMAIN_RESTRICTED;
  }
}
