// Stand-in for the sign-in service: the codes of sign-in results.
package com.adventnet.iam;

public class IAMStatusCode {
  /** Sign-in results, by code. */
  public enum StatusCode {
    INVALID_PASSWORD("IN102");
    private final String code;
    StatusCode(String code) { this.code = code; }
    public String getCode() { return code; }
  }
}
