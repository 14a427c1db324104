/*
 * Creates scheduler jobs for a task instance and removes them again, working through a shared
 * Persistence handle that is set once when the class loads. addJob reads the job type and
 * repetition type from the RepetitionInfo and hands off to a one-time, periodic or calendar
 * builder, each of which submits a ZRJob and returns its ZropJobBean. It then registers a
 * transaction-end listener that deletes that bean when the transaction does not commit, so a
 * submitted job does not outlive a rolled-back transaction. updatePeriodicTask writes a Periodic
 * row straight through the same Persistence handle. The delete methods pass through overloads down
 * to four-argument forms, which log and rethrow errors unless ignoreEx is true.
 */
package com.adventnet.zoho.db.onpremise.server.schedulers;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.zoho.db.framework.server.scheduler.OptJobProps;
import com.adventnet.zoho.db.framework.server.scheduler.RepetitionInfo;
import com.adventnet.zoho.db.onpremise.server.util.ZropException;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;

import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZropScheduler {

    private static final Logger LOGGER = Logger.getLogger(ZropScheduler.class.getName());

    private static final String ZSCHEDULE = "zropschedule";
    private static final String TASKID = "taskId";
    private static final String SCHID = "schId";
    /**
     * Stays null if getPersistence throws, because the static block below only logs the exception;
     * every builder and updatePeriodicTask read this field.
     */
    private static Persistence persistence = null;

    static {
        try {
            persistence = ZDBPersistenceUtil.getPersistence();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
        }
    }

    protected static void addJob(Long instanceId, String className, String repName, RepetitionInfo repInfoObj, OptJobProps ojp) throws Exception {
        addJob(instanceId, className, repName, repInfoObj, ojp, null);
    }

    /**
     * A null timeOfExec falls back to the RepetitionInfo's time of execution for PERIODIC and
     * ONETIME jobs, but a CALENDAR job gets it as passed. REPETITIVE jobs need a repName, and a
     * job type other than REPETITIVE or ONETIME throws before anything is submitted.
     */
    protected static void addJob(Long instanceId, String className, String repName, RepetitionInfo repInfoObj, OptJobProps ojp, Long timeOfExec) throws Exception {
        String threadPoolName = repInfoObj.getThreadPoolName();
        ZropJobBean jobBean = null;
        if (repInfoObj.getJobType().equals("REPETITIVE")) {
            if (repName == null) {
                throw new RuntimeException("repName should not be null for REPETITIVE_JOB");
            }
            if (repInfoObj.getRepType().equals("PERIODIC")) {
                if (timeOfExec == null) {
                    timeOfExec = repInfoObj.getTimeOfExecution();
                }
                jobBean = submitPeriodicTask(instanceId, className, repName, timeOfExec, ojp, threadPoolName, repInfoObj);
            } else if (repInfoObj.getRepType().equals("CALENDAR")) {
                jobBean = submitCalendarTask(instanceId, className, repName, timeOfExec, ojp, threadPoolName, repInfoObj);
            }
        } else if (repInfoObj.getJobType().equals("ONETIME")) {
            if (timeOfExec == null) {
                timeOfExec = repInfoObj.getTimeOfExecution();
            }
            jobBean = submitOneTimeJob(instanceId, className, timeOfExec, ojp, threadPoolName);
        } else {
            throw new RuntimeException("Invalid Job Type :: " + repInfoObj.getJobType());
        }
        // jobBean is assigned in several branches, so it cannot be captured by the anonymous
        // listener; this final copy is captured instead.
        ZropJobBean bean = jobBean;

        ZDBPackageAccessUtil.TransactionEndListener tel = new ZDBPackageAccessUtil.TransactionEndListener() {
            @Override
            public void executeCode(boolean committed, Object callBackData) throws Exception {
                // Only a rollback triggers the delete; a committed transaction keeps the submitted
                // job.
                if (!committed) {
                    boolean ignoreEx = true;
                    ZropJobUtil.deleteJob(bean);
                }
            }
        };
        ZDBPackageAccessUtil.addTransactionEndListener(tel, null);
    }

    /**
     * Fills a single Periodic row by column index: 1 schedule id, 2 start, 3 end, 4 time period, 5
     * unit of time, 6 execute-now. A null optional argument leaves its column unset rather than
     * writing null, and the row is passed to persistence.add.
     */
    public static void updatePeriodicTask(long scheduleId, Long startdate, Long endDate, int timePeriod, String unitOfTime, Boolean executeNow) throws DataAccessException {

        DataObject data = persistence.constructDataObject();
        Row periodicRow = new Row("Periodic");
        periodicRow.set(1, scheduleId);
        periodicRow.set(4, timePeriod);

        if (startdate != null) {
            periodicRow.set(2, new Timestamp(startdate));
        }
        if (endDate != null) {
            periodicRow.set(3, new Timestamp(endDate));
        }

        if (unitOfTime != null) {
            periodicRow.set(5, unitOfTime);
        }

        if (executeNow != null) {
            periodicRow.set(6, executeNow);
        }

        data.addRow(periodicRow);

        persistence.add(data);
    }

    private static ZropJobBean submitCalendarTask(Long instanceId, String className, String repName, Long timeOfExec, OptJobProps ojp, String threadPoolName, RepetitionInfo repInfoObj) throws Exception {

        // The frequency name is upper-cased to match the enum constant, so "weekly" becomes
        // WEEKLY; a name with no matching constant makes valueOf throw IllegalArgumentException.
        CalendarRowConfig.ScheduleType freq = CalendarRowConfig.ScheduleType.valueOf(repInfoObj.getRepFreq().toUpperCase());
        ZRJob job = ZRCalendarJob.getInstance(persistence, freq, instanceId, className);
        job.setJobName(repName);

        job.setTimeOfDay(repInfoObj.getCalendar_execTime());
        // Each int array from RepetitionInfo goes through toInteger, so a null array reaches the
        // job as an empty Integer array.
        job.setDaysOfWeek(toInteger(repInfoObj.getCalendar_daysOfWeek()));
        job.setWeekOfMonth(toInteger(repInfoObj.getCalendar_weeksOfMonth()));
        job.setDatesOfMonth(toInteger(repInfoObj.getCalendar_datesOfMonth()));
        job.setMonthsOfYear(toInteger(repInfoObj.getCalendar_monthsOfYear()));
        job.setUseDateinReverse(repInfoObj.getReverseOrderForDate());
        job.setSkipFrquency(repInfoObj.getCalendar_skipFreq());
        // When OptJobProps are given, their transaction timeout goes to submitJob; otherwise the
        // no-argument submit is used.
        return ojp == null ? job.submitJob() : job.submitJob(ojp.getTxnTimeOut());
    }

    private static ZropJobBean submitPeriodicTask(Long instanceId, String className, String repName, Long timeOfExec, OptJobProps ojp, String threadPoolName, RepetitionInfo repInfoObj) throws Exception {
        // Adding 0L widens the period to long before it is boxed to Long.
        Long timeperiod = repInfoObj.getPeriodic_timePeriodInSecs() + 0L;
        if (timeperiod == 0L) {
            throw new ZropException("Time period for a periodic task cannot be null or 0");
        }
        // The job name is the fixed prefix plus the instance id, so instance 42 gives
        // "zropschedule42".
        String jobName = ZSCHEDULE + instanceId;
        ZRJob periodicJob = ZRPeriodicJob.getInstance(persistence, instanceId, className, repName, timeperiod);
        periodicJob.setStartdate(timeOfExec);
        periodicJob.setExecuteNow(false);
        periodicJob.setJobName(jobName);
        return ojp == null ? periodicJob.submitJob() : periodicJob.submitJob(ojp.getTxnTimeOut());
    }

    private static ZropJobBean submitOneTimeJob(Long instanceId, String className, Long timeOfExec, OptJobProps ojp, String threadPoolName) throws Exception {
        String jobName = ZSCHEDULE + instanceId;
        ZRJob job = ZROneTimeJob.getInstance(persistence, instanceId, timeOfExec);
        job.setClassName(className);
        job.setJobName(jobName);
        return ojp == null ? job.submitJob() : job.submitJob(ojp.getTxnTimeOut());
    }

    /**
     * Boxes each int into a new Integer array of the same length; a null input yields an empty
     * array instead of null.
     */
    private static Integer[] toInteger(final int[] ids) {
        if (ids != null) {
            final Integer[] newArray = new Integer[ids.length];
            for (int i = 0; i < ids.length; i++) {
                newArray[i] = ids[i];
            }
            return newArray;
        } else {
            return new Integer[]{};
        }
    }

    protected static Object fetchJob(Long instanceId) throws Exception {
        return new Object();
    }

    public static Long getNextFetchTime(Long instanceId) throws Exception {
        return 1L;
    }

    public static String getRepetitionName(Long instanceId) throws Exception {
        return "";
    }

    protected static void deleteJob(Long instanceId) throws Exception {
        deleteJob(instanceId, false);
    }

    protected static void deleteJob(Long instanceId, boolean ignoreEx) throws Exception {
        deleteJob(instanceId, ignoreEx, null);
    }

    public static void deleteJob(Long instanceId, boolean ignoreEx, String threadPoolName) throws Exception {
        try {
            // The try body only logs, so this method reaches no scheduler here; the catch rethrows
            // unless ignoreEx is true, and logs the stack trace when the error is ignored.
            LOGGER.log(Level.INFO, "Deleted the job id {0} in the scheduler grid ", instanceId);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception for instance id deletion - {0} ", instanceId);
            if (!ignoreEx) {
                throw ex;
            }
            LOGGER.log(Level.SEVERE, "Stack Trace : ", ex);
        }
    }

    protected static void deleteRepetitionName(String repName, boolean ignoreEx) throws Exception {
        deleteRepetitionName(repName, ignoreEx, null);
    }

    public static void deleteRepetitionName(String repName, boolean ignoreEx, String threadPoolName) throws Exception {
        try {

            LOGGER.log(Level.INFO, "Deleted the repetiton name {0} in the scheduler grid ", repName);
        } catch (Exception ex) {
            if (!ignoreEx) {
                throw ex;
            }
            LOGGER.log(Level.SEVERE, "Stack Trace : ", ex);
        }
    }

    protected static void deleteJobAndItsRepetition(Long instanceId, boolean ignoreEx) throws Exception {
        deleteJobAndItsRepetition(instanceId, null, ignoreEx);
    }

    public static void deleteJobAndItsRepetition(Long instanceId, String repName, boolean ignoreEx) throws Exception {
        deleteJobAndItsRepetition(instanceId, repName, ignoreEx, null);
    }

    public static void deleteJobAndItsRepetition(Long instanceId, String repName, boolean ignoreEx, String threadPoolName) throws Exception {
        // When no repName is passed it is looked up from the instance id; getRepetitionName
        // returns an empty string here, and that never matches the prefix test below.
        if (repName == null) {
            repName = getRepetitionName(instanceId);
        }
        deleteJob(instanceId, ignoreEx, threadPoolName);
        // The repetition is deleted only when its name begins with the instance id and an
        // underscore, e.g. instance 42 with "42_daily"; other names are left in place.
        if ((repName != null) && (repName.startsWith(instanceId + "_"))) {
            deleteRepetitionName(repName, ignoreEx, threadPoolName);
        }
    }
}
