package com.adventnet.zoho.db.onpremise.server.schedulers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.zoho.db.onpremise.server.util.ZropException;

/**
 * A job that repeats by the calendar. Its Calendar row holds the frequency, the time of day in
 * seconds after midnight and the number of periods skipped between runs.
 */
public class ZRCalendarJob extends ZRJob {

    public static ZRCalendarJob getInstance(Persistence persistence, Long instanceId) {
        ZRCalendarJob job = new ZRCalendarJob();
        job.persistence = persistence;
        job.setInstanceId(instanceId);
        job.setReptype("CALENDAR");
        return job;
    }

    public static ZRCalendarJob getInstance(Persistence persistence, CalendarRowConfig.ScheduleType frequency, Long instanceId, String className) {
        ZRCalendarJob job = getInstance(persistence, instanceId);
        job.setFrequency(frequency);
        job.setClassName(className);
        return job;
    }

    /** Replaces the schedule's Calendar row with the job's current fields. */
    @Override
    public void updateJob() throws Exception {
        deleteCalendarJob(getScheduleId());
        DataObject data = persistence.constructDataObject();
        Row row = new Row("Calendar");
        row.set("SCHEDULE_ID", getScheduleId());
        row.set("REPEAT_FREQUENCY", getFrequency() == null ? null : getFrequency().name().toLowerCase());
        int[] time = getTimeOfDay();
        if (time != null && time.length == 3) {
            row.set("TIME_OF_DAY", time[0] * 3600 + time[1] * 60 + time[2]);
            row.set("UNIT_OF_TIME", "seconds");
        }
        row.set("SKIP_FREQUENCY", getSkipFrquency());
        data.addRow(row);
        persistence.add(data);
    }

    @Override
    public ZRJob fetchJob(ZropJobBean bean) throws DataAccessException, ZropException {
        setBean(bean);
        getTask(bean.taskId);
        getSchedule(bean.scheduleId);
        DataObject data = persistence.get("Calendar", new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), bean.scheduleId, 0));
        if (!data.containsTable("Calendar")) {
            throw new ZropException("Given calendar schedule doesn't exist");
        }
        Row row = data.getRow("Calendar");
        String frequency = row.getString("REPEAT_FREQUENCY");
        setFrequency(frequency == null ? null : CalendarRowConfig.ScheduleType.valueOf(frequency.toUpperCase()));
        Number seconds = (Number) row.get("TIME_OF_DAY");
        if (seconds != null) {
            int s = seconds.intValue();
            setTimeOfDay(new int[] {s / 3600, s / 60 % 60, s % 60});
        }
        Number skip = (Number) row.get("SKIP_FREQUENCY");
        setSkipFrquency(skip == null ? null : skip.intValue());
        return this;
    }

    /** Removes the job and its Calendar row; the task and schedule too when asked. */
    @Override
    public void deleteJob(boolean deleteTaskAndSch) throws Exception {
        if (!deleteJobPart1()) {
            return;
        }
        deleteCalendarJob(getScheduleId());
        if (deleteTaskAndSch) {
            deleteJobPart2();
        }
    }
}
