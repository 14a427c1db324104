package com.adventnet.zoho.db.onpremise.server.schedulers;

/**
 * The ids of a scheduled job as stored in the scheduler tables: its instance, schedule and task,
 * and its repetition type ("CALENDAR", "PERIODIC" or "ONETIME").
 */
public class ZropJobBean {

    public Long instanceId;
    public Long scheduleId;
    public Long taskId;
    public String reptype;

    public ZropJobBean() {
    }

    public ZropJobBean(Long instanceId, Long scheduleId, Long taskId, String reptype) {
        this.instanceId = instanceId;
        this.scheduleId = scheduleId;
        this.taskId = taskId;
        this.reptype = reptype;
    }
}
