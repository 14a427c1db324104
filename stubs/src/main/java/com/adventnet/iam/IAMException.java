// Stand-in for the sign-in service's error: a code (one of IAMErrorCode, or the caller's own) and its description.
package com.adventnet.iam;

public class IAMException extends java.lang.RuntimeException {
  /** The errors the sign-in stand-in raises. */
  public enum IAMErrorCode {
    U101("No such user"),
    U102("The address or login name is already taken"),
    U110("The old password is wrong"),
    O101("No such organisation"),
    SO101("No such service organisation"),
    PP101("The password is too short"),
    PP102("The password is too long"),
    PP103("The password has too few special characters"),
    PP104("The password has too few digits"),
    PP105("The password must mix capital and small letters"),
    CP101("No such client portal"),
    AD101("No such sign-in domain");

    private final String description;
    IAMErrorCode(String description) { this.description = description; }
    public String getErrorCode() { return name(); }
    public String getDescription() { return description; }
  }

  private String errorCode;
  private String errorDescription;
  private String localizedMessage;

  public IAMException() { }
  public IAMException(String message) { super(message); errorDescription = message; }
  public IAMException(String message, Throwable cause) { super(message, cause); errorDescription = message; }
  public IAMException(Throwable cause) { super(cause); }
  public IAMException(String errorCode, String errorDescription) {
    super(errorCode + ": " + errorDescription);
    this.errorCode = errorCode;
    this.errorDescription = errorDescription;
  }
  public IAMException(IAMErrorCode code) {
    this(code.getErrorCode(), code.getDescription());
  }

  public String getErrorCode() { return errorCode; }
  public String getErrorDescription() { return errorDescription; }

  /** The message shown to the user, in the user's language. */
  public IAMException setLocalizedMessage(String localizedMessage) {
    this.localizedMessage = localizedMessage;
    return this;
  }

  @Override
  public String getLocalizedMessage() {
    return localizedMessage != null ? localizedMessage : super.getLocalizedMessage();
  }
}
