// Stand-in for the app-builder engine's system scheduler: records each schedule and its inputs in the tables Scheduler_Task_Input and Scheduler_Def_Task_Input of the current space's store, then runs the named task class in this process at the given time, in that space, handing it the inputs added before create.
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
import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemScheduler {
  private static final Logger LOGGER = Logger.getLogger(SystemScheduler.class.getName());
  private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "system-scheduler");
    t.setDaemon(true);
    return t;
  });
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

  public Long create(String taskName, String taskClass, long time) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Persistence store = com.adventnet.appcreator.util.AppCreatorUtil.getPersistence();
    com.adventnet.persistence.DataObject schedule = com.adventnet.persistence.DataAccess.constructDataObject();
    com.adventnet.persistence.Row row = new com.adventnet.persistence.Row("Scheduler_Task_Input");
    row.set("SCHEDULE_TIME", new java.sql.Timestamp(time));
    row.set("TASK_NAME", taskName);
    schedule.addRow(row);
    store.add(schedule);
    scheduleId = row.getLong("SCHEDULE_ID");
    com.adventnet.persistence.DataObject variables = com.adventnet.persistence.DataAccess.constructDataObject();
    for (Map<String, String> input : inputs) {
      com.adventnet.persistence.Row variable = new com.adventnet.persistence.Row("Scheduler_Def_Task_Input");
      variable.set("SCHEDULE_ID", scheduleId);
      variable.set("VARIABLE_NAME", input.get("KEY"));
      variable.set("VARIABLE_TYPE", input.get("TYPE"));
      variable.set("VARIABLE_VALUE", input.get("VALUE"));
      variables.addRow(variable);
    }
    store.add(variables);
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    Long space = com.adventnet.appcreator.util.AppCreatorUtil.getCurrentSpace();
    long delay = Math.max(0L, time - System.currentTimeMillis());
    EXECUTOR.schedule(() -> com.adventnet.appcreator.util.AppCreatorUtil.runInSpace(space, () -> {
      Thread.currentThread().setContextClassLoader(loader);
      try {
        ZCSystemTask task = (ZCSystemTask) Class.forName(taskClass, true, loader).getDeclaredConstructor().newInstance();
        task.execute(this);
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Task " + taskName + " failed", e);
      }
      return null;
    }), delay, TimeUnit.MILLISECONDS);
    return scheduleId;
  }

  public Long getScheduleId() {
    return scheduleId;
  }

  public Iterator<Map<String, String>> getTaskInput() {
    return inputs.iterator();
  }
}
