// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.dmo.manager;

public class CleanupManager {
  public CleanupManager() { }
  public static void doAppDeletion(com.zoho.creator.dmo.delete.DeleteAppParams a0) { throw new UnsupportedOperationException(); }
}
