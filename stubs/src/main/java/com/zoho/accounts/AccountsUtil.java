// Stand-in for the sign-in service's helpers: random codes and OAuth client credentials, and a number read from a reply.
package com.zoho.accounts;

import java.security.SecureRandom;

public class AccountsUtil {
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final String UPPER_ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

  public AccountsUtil() { }
  /** The value as a whole number (a number or its text); 0 for none. */
  public static int getInt(Object value) { return value instanceof Number ? ((Number) value).intValue() : value == null || "".equals(value.toString().trim()) ? 0 : Integer.parseInt(value.toString().trim()); }

  /** A random code of the length, of capital letters and digits. */
  public static String generateRandomCode(int length) {
    StringBuilder code = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      code.append(UPPER_ALPHANUMERIC.charAt(RANDOM.nextInt(UPPER_ALPHANUMERIC.length())));
    }
    return code.toString();
  }

  /** A client id (the prefix, then 30 capital letters and digits) or a client secret (42 random hexadecimal digits); one data centre only. */
  public static String generateClientCredentials(String prefix, String dataCentre, boolean isClientId) {
    if (isClientId) {
      return prefix + generateRandomCode(30);
    }
    StringBuilder secret = new StringBuilder(42);
    for (int i = 0; i < 42; i++) {
      secret.append(Character.forDigit(RANDOM.nextInt(16), 16));
    }
    return secret.toString();
  }
}
