// Stand-in for the app-builder engine's mail sender: plain, the mail service is not rebuilt; each notification (sender, address, subject) is written to the log.
package com.adventnet.appcreator.util;

public class SendMailUtil {
  private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(SendMailUtil.class.getName());
  public SendMailUtil() { }
  public static void sendUserNotificationMails(String from, String to, String subject, String content, String contentType, String a5, Object a6, String a7, String a8, boolean a9) {
    LOGGER.log(java.util.logging.Level.INFO, "Mail from {0} to {1}: {2}", new Object[] {from, to, subject});
  }
  public static void sendUserNotificationMails(String from, String to, String subject, String a3, String a4, String a5, String a6, String a7, Object a8, String a9, String a10, boolean a11) {
    LOGGER.log(java.util.logging.Level.INFO, "Mail from {0} to {1}: {2}", new Object[] {from, to, subject});
  }
  public static void sendUserNotificationMails(String from, String to, String subject, String a3, String a4, String a5, String a6, String a7, javax.servlet.http.HttpServletRequest a8, String a9, String a10, boolean a11, java.util.Vector a12) {
    LOGGER.log(java.util.logging.Level.INFO, "Mail from {0} to {1}: {2}", new Object[] {from, to, subject});
  }
}
