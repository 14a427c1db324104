// Stand-in for the maker's log-service client: each entry is written to java.util.logging instead of a remote log store.
package com.zoho.logs.logclient.logger;

import com.zoho.logs.logclient.LogClientThreadLocal;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogAPI {
  private static final Logger LOGGER = Logger.getLogger(LogAPI.class.getName());
  private static final LogAPI INSTANCE = new LogAPI();

  public static LogAPI getLogApiObj() { return INSTANCE; }

  /** Writes the entry with the thread's custom fields of the log type. */
  public void log(String logType, String serviceName, Map<String, Object> fields) {
    Map<String, Object> entry = new HashMap<>(LogClientThreadLocal.getCustomFields(logType));
    entry.putAll(fields);
    LOGGER.log(Level.INFO, "{0} [{1}] {2}", new Object[] {logType, serviceName, entry});
  }
}
