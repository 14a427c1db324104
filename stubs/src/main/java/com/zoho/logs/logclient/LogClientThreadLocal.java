// Stand-in for the maker's log client: the request id and the custom fields of the current thread's log entries.
package com.zoho.logs.logclient;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LogClientThreadLocal {
  private static final ThreadLocal<String> REQUEST_ID = ThreadLocal.withInitial(() -> UUID.randomUUID().toString());
  private static final ThreadLocal<Map<String, Map<String, Object>>> CUSTOM_FIELDS = ThreadLocal.withInitial(HashMap::new);

  public LogClientThreadLocal() { }

  public static String getRequestID() { return REQUEST_ID.get(); }

  /** A field the thread's entries of the log type carry. */
  public static void addCustomField(String logType, String field, Object value) {
    CUSTOM_FIELDS.get().computeIfAbsent(logType, k -> new HashMap<>()).put(field, value);
  }

  /** The custom fields of the log type for the current thread. */
  public static Map<String, Object> getCustomFields(String logType) {
    return CUSTOM_FIELDS.get().getOrDefault(logType, new HashMap<>());
  }
}
