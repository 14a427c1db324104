// Stand-in for the sign-in service's security error: a code (e.g. FILE_SIZE_MORE_THAN_ALLOWED_SIZE, INVALID_CSRF_TOKEN) and the parameter it concerns.
package com.adventnet.iam.security;

public class IAMSecurityException extends RuntimeException {
  private final String errorCode;
  private final String parameterName;

  public IAMSecurityException(String errorCode) {
    this(errorCode, null);
  }

  public IAMSecurityException(String errorCode, String parameterName) {
    super(errorCode);
    this.errorCode = errorCode;
    this.parameterName = parameterName;
  }

  public String getErrorCode() { return errorCode; }
  public String getParameterName() { return parameterName; }
}
