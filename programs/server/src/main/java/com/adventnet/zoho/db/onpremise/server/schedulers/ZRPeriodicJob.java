package com.adventnet.zoho.db.onpremise.server.schedulers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.onpremise.server.util.ZropException;

import java.util.Date;

/**
 * A job that repeats after a fixed period. Its Periodic row holds the start and end dates, the
 * period with its unit, and whether the first run is at once.
 */
public class ZRPeriodicJob extends ZRJob {

    public static ZRPeriodicJob getInstance(Persistence persistence, Long instanceId) {
        ZRPeriodicJob job = new ZRPeriodicJob();
        job.persistence = persistence;
        job.setInstanceId(instanceId);
        job.setReptype("PERIODIC");
        return job;
    }

    /** The period is in seconds; the job is named after the report until a name is set. */
    public static ZRPeriodicJob getInstance(Persistence persistence, Long instanceId, String className, String repName, Long timePeriod) {
        ZRPeriodicJob job = getInstance(persistence, instanceId);
        job.setClassName(className);
        job.setJobName(repName);
        job.setTimePeriod(timePeriod);
        return job;
    }

    /** Replaces the schedule's Periodic row with the job's current fields. */
    @Override
    public void updateJob() throws Exception {
        deletePeriodicJob(getScheduleId());
        ZropScheduler.updatePeriodicTask(getScheduleId(), getStartdate(), getEndDate(), getTimePeriod().intValue(), getUnitOfTime(), getExecuteNow());
    }

    @Override
    public ZRJob fetchJob(ZropJobBean bean) throws DataAccessException, ZropException {
        setBean(bean);
        getTask(bean.taskId);
        getSchedule(bean.scheduleId);
        Row row = fetchPeriodicRow(this, bean.scheduleId);
        Date start = (Date) row.get("START_DATE");
        Date end = (Date) row.get("END_DATE");
        setStartdate(start == null ? null : start.getTime());
        setEndDate(end == null ? null : end.getTime());
        Number period = (Number) row.get("TIME_PERIOD");
        setTimePeriod(period == null ? null : period.longValue());
        setUnitOfTime(row.getString("UNIT_OF_TIME"));
        return this;
    }

    static Row fetchPeriodicRow(ZRJob job, Long scheduleId) throws DataAccessException, ZropException {
        DataObject data = job.persistence.get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, 0));
        if (!data.containsTable("Periodic")) {
            throw new ZropException("Given periodic schedule doesn't exist");
        }
        return data.getRow("Periodic");
    }

    /** Removes the job and its Periodic row; the task and schedule too when asked. */
    @Override
    public void deleteJob(boolean deleteTaskAndSch) throws Exception {
        if (!deleteJobPart1()) {
            return;
        }
        deletePeriodicJob(getScheduleId());
        if (deleteTaskAndSch) {
            deleteJobPart2();
        }
    }
}
