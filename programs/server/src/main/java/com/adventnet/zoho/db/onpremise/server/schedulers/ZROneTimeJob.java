package com.adventnet.zoho.db.onpremise.server.schedulers;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.adventnet.zoho.db.onpremise.server.util.ZropException;

import java.util.Date;

/**
 * A job that runs once, at its time of execution: a Periodic row that starts then and has no
 * period.
 */
public class ZROneTimeJob extends ZRJob {

    public static ZROneTimeJob getInstance(Persistence persistence, Long instanceId, Long timeOfExec) {
        ZROneTimeJob job = new ZROneTimeJob();
        job.persistence = persistence;
        job.setInstanceId(instanceId);
        job.setReptype("ONETIME");
        job.setTimeOfExec(timeOfExec);
        return job;
    }

    @Override
    public void updateJob() throws Exception {
        deletePeriodicJob(getScheduleId());
        ZropScheduler.updatePeriodicTask(getScheduleId(), getTimeOfExec(), getTimeOfExec(), 0, getUnitOfTime(), false);
    }

    @Override
    public ZRJob fetchJob(ZropJobBean bean) throws DataAccessException, ZropException {
        setBean(bean);
        getTask(bean.taskId);
        getSchedule(bean.scheduleId);
        Date start = (Date) ZRPeriodicJob.fetchPeriodicRow(this, bean.scheduleId).get("START_DATE");
        setTimeOfExec(start == null ? null : start.getTime());
        return this;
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
