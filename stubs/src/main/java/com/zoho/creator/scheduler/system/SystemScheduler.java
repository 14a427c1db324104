// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.scheduler.system;

public class SystemScheduler {
  public SystemScheduler() { }
  public void addScheduleInput(String a0, String a1, Object a2) { throw new UnsupportedOperationException(); }
  public Long create(String a0, String a1, long a2) { throw new UnsupportedOperationException(); }
  public static com.zoho.creator.scheduler.system.SystemScheduler getInstance() { throw new UnsupportedOperationException(); }
  public Long getScheduleId() { throw new UnsupportedOperationException(); }
  public java.util.Iterator<java.util.Map<String,String>> getTaskInput() { throw new UnsupportedOperationException(); }
  public void setTxnTimeOut(int a0) { throw new UnsupportedOperationException(); }
}
