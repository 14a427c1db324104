// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.logs.logclient;

public class LogClientThreadLocal {
  private static final ThreadLocal<String> REQUEST_ID = ThreadLocal.withInitial(() -> java.util.UUID.randomUUID().toString());
  public static String getRequestID() { return REQUEST_ID.get(); }
  public LogClientThreadLocal() { }
  public static void addCustomField(String a0, String a1, Object a2) { throw new UnsupportedOperationException(); }
}
