// Stand-in for the app-builder engine's system scheduler: runs the named task class in this process at the given time, handing it the inputs added before create.
package com.zoho.creator.scheduler.system;

import com.zoho.creator.task.ZCSystemTask;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemScheduler {
  private static final Logger LOGGER = Logger.getLogger(SystemScheduler.class.getName());
  private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "system-scheduler");
    t.setDaemon(true);
    return t;
  });
  private static final AtomicLong IDS = new AtomicLong();

  private final List<Map<String, String>> inputs = new ArrayList<Map<String, String>>();
  private Long scheduleId;
  private int txnTimeOut;

  public static SystemScheduler getInstance() {
    return new SystemScheduler();
  }

  public void addScheduleInput(String name, String type, Object value) {
    Map<String, String> row = new HashMap<String, String>();
    row.put("KEY", name);
    row.put("TYPE", type);
    row.put("VALUE", value == null ? null : String.valueOf(value));
    inputs.add(row);
  }

  public void setTxnTimeOut(int seconds) {
    this.txnTimeOut = seconds;
  }

  public Long create(String taskName, String taskClass, long time) {
    scheduleId = IDS.incrementAndGet();
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    long delay = Math.max(0L, time - System.currentTimeMillis());
    EXECUTOR.schedule(() -> {
      Thread.currentThread().setContextClassLoader(loader);
      try {
        ZCSystemTask task = (ZCSystemTask) Class.forName(taskClass, true, loader).getDeclaredConstructor().newInstance();
        task.execute(this);
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Task " + taskName + " failed", e);
      }
    }, delay, TimeUnit.MILLISECONDS);
    return scheduleId;
  }

  public Long getScheduleId() {
    return scheduleId;
  }

  public Iterator<Map<String, String>> getTaskInput() {
    return inputs.iterator();
  }
}
