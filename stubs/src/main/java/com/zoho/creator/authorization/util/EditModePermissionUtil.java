// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authorization.util;

public class EditModePermissionUtil {
  public EditModePermissionUtil() { }
  public static Object isPublishEnabled(long a0, Long a1, Long a2) { throw new UnsupportedOperationException(); }
  public static void removeEditModeUserPermissions(long a0, long a1) { throw new UnsupportedOperationException(); }
}
