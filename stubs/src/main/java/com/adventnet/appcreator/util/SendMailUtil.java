// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class SendMailUtil {
  public SendMailUtil() { }
  public static void sendUserNotificationMails(String a0, String a1, String a2, String a3, String a4, String a5, Object a6, String a7, String a8, boolean a9) { throw new UnsupportedOperationException(); }
  public static void sendUserNotificationMails(String a0, String a1, String a2, String a3, String a4, String a5, String a6, String a7, Object a8, String a9, String a10, boolean a11) { throw new UnsupportedOperationException(); }
  public static void sendUserNotificationMails(String a0, String a1, String a2, String a3, String a4, String a5, String a6, String a7, javax.servlet.http.HttpServletRequest a8, String a9, String a10, boolean a11, java.util.Vector a12) { throw new UnsupportedOperationException(); }
}
