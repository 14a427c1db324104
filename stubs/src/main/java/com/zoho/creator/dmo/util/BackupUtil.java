// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.dmo.util;

public class BackupUtil {
  public BackupUtil() { }
  public static java.util.HashMap backupApplication(String a0, String a1, String a2, boolean a3, String a4) { throw new UnsupportedOperationException(); }
  public static java.util.Hashtable backupShareDetails(String a0) { throw new UnsupportedOperationException(); }
  public static String restoreApplication(String a0, String a1, java.io.InputStream a2, String a3, boolean a4, boolean a5, boolean a6, com.adventnet.appcreator.objects.CreatorRequest a7, java.util.Map<Long,Long> a8) { throw new UnsupportedOperationException(); }
  public static void shareToUsers(java.util.Hashtable a0, long a1, String a2, String a3, boolean a4) { throw new UnsupportedOperationException(); }
}
