// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authorization.util;

public class AuthUtil {
  public AuthUtil() { }
  public static java.util.List<String> getSecondaryEmails(String[] a0) { throw new UnsupportedOperationException(); }
  public static boolean isPlatform() { throw new UnsupportedOperationException(); }
}
