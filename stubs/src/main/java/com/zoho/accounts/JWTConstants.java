// Stand-in for the sign-in service's JWT constants: the signing algorithms.
package com.zoho.accounts;

public class JWTConstants {
  /** Signing algorithms, by their JWT name. */
  public enum JWTAlgs {
    HS256, RS256;
    public String getValue() { return name(); }
  }
}
