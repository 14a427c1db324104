// Stand-in for the app-builder engine's task base: what the system scheduler runs.
package com.zoho.creator.task;

import com.zoho.creator.scheduler.system.SystemScheduler;

public abstract class ZCSystemTask {
  public abstract void execute(SystemScheduler scheduler);
}
