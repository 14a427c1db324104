// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authorization.util;

public class ShareSettingsUtil {
  public ShareSettingsUtil() { }
  public static boolean hasStagingPermission(long a0, Long a1, Long a2) { throw new UnsupportedOperationException(); }
}
