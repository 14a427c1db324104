// Stand-in for the directory host's error: an error code and a message that the handler sets.
package com.zoho.zohoone;

/**
 * Holds an error code, optional message and custom code; a null message makes the exception
 * message the code's name.
 */
public class ZohoOneException extends RuntimeException {

  public enum ErrorCode {
    UNKNOWN_ERROR, INVALID_DOMAIN, MORE_THAN_ALLOWED_MEMBERS, INVALID_VALUE, UNSUPPORTED_OPERATION, INVALID_API_RESPONSE,
    DOMAIN_UPDATE_NOT_ALLOWED, DOMAIN_ALREADY_EXIST, CONFLICT_MEMBER, INVALID_REQUST_DATA, UNAUTHORIZED
  }

  private final ErrorCode errorCode;
  private String errorMessage;
  private String customErrorCode;

  public ZohoOneException(ErrorCode errorCode) {
    this(errorCode, null);
  }

  public ZohoOneException(ErrorCode errorCode, String errorMessage) {
    super(errorMessage != null ? errorMessage : String.valueOf(errorCode));
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  public ZohoOneException setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
    return this;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setCustomErrorCode(String customErrorCode) {
    this.customErrorCode = customErrorCode;
  }

  public String getCustomErrorCode() {
    return customErrorCode;
  }
}
