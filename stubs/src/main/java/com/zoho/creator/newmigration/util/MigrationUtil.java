// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.newmigration.util;

public class MigrationUtil {
  public MigrationUtil() { }
  public static boolean isC5C6MigrationInProgress() {
    // The workspaces made here are of version 6: none migrates from version 5.
    return false;
  }
}
