/*
 * Submits on-premise scheduled jobs and deletes them again. addJob chooses a builder from the
 * repetition info: REPETITIVE jobs go to the periodic or calendar builder by repetition type,
 * ONETIME jobs go to the one-time builder, and any other job type throws. Each builder names the
 * job after the instance id, sets the thread pool taken from the repetition info and submits it,
 * passing the transaction timeout when optional properties are given. The returned job bean is
 * then tied to the current transaction through an end listener. Deletion requests flow through
 * overloads that default ignoreEx and the thread pool into the four-argument forms.
 */
package com.adventnet.zoho.db.onpremise.server.schedulers;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.zoho.db.common.newscheduler.MandatoryJobProps;
import com.adventnet.zoho.db.framework.server.scheduler.OptJobProps;
import com.adventnet.zoho.db.framework.server.scheduler.RepetitionInfo;
import com.adventnet.zoho.db.onpremise.server.util.ZropException;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.zoho.bi.serverframework.db.query.txn.TransactionHandler;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;

import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZropScheduler {
    
    private static final Logger LOGGER = Logger.getLogger(ZropScheduler.class.getName());
    /**
     * Job-name prefix shared by all three builders: instance id 42 gives the job name
     * zropschedule42.
     */
    private static final String ZSCHEDULE = "zropschedule";
    private static final String TASKID = "taskId";
    private static final String SCHID = "schId";
    private static Persistence persistence = null;
    
    static {
        // Resolved once when the class loads; if this fails, the error is logged and persistence
        // stays null for every later call.
        try{
            persistence = ZDBPersistenceUtil.getPersistence();
        } catch(final Exception e){
            LOGGER.log(Level.SEVERE,"Stack Trace : ",e);
        }
    }
    
    protected static void addJob(final Long instanceId,final MandatoryJobProps mjp, final String repName, final RepetitionInfo repInfoObj, final OptJobProps ojp) throws Exception{
        // Passes a null time of execution, so periodic and one-time jobs fall back to the
        // repetition info's own time.
        addJob(instanceId, mjp, repName, repInfoObj, ojp,null);
    }
    
    protected static void addJob(final Long instanceId,final MandatoryJobProps mjp, final String repName, final RepetitionInfo repInfoObj, final OptJobProps ojp,Long timeOfExec) throws Exception{
        final String threadPoolName = repInfoObj.getThreadPoolName();
        ZropJobBean jobBean = null;
        // getJobType and getRepType must not be null, since equals is called on them; a REPETITIVE
        // job whose repetition type is neither PERIODIC nor CALENDAR submits nothing and leaves
        // jobBean null.
        if(repInfoObj.getJobType().equals("REPETITIVE")){
            if(repName == null) {
                throw new RuntimeException("repName should not be null for REPETITIVE_JOB");
            }
            if(repInfoObj.getRepType().equals("PERIODIC")){
                // An explicit timeOfExec wins over the stored one; the same fallback applies to
                // one-time jobs below.
                if(timeOfExec == null) {
                    timeOfExec = repInfoObj.getTimeOfExecution();
                }
                jobBean = submitPeriodicTask(instanceId,mjp.getSchTaskClassName(),repName,timeOfExec,ojp,threadPoolName,repInfoObj);
            } else if(repInfoObj.getRepType().equals("CALENDAR")){
                // timeOfExec is passed through without a fallback; the calendar builder schedules
                // from the calendar fields of the repetition info.
                jobBean = submitCalendarTask(instanceId,mjp,repName,timeOfExec,ojp,threadPoolName,repInfoObj);
            }
        } else if(repInfoObj.getJobType().equals("ONETIME")){
            if(timeOfExec == null) {
                timeOfExec = repInfoObj.getTimeOfExecution();
            }
            jobBean = submitOneTimeJob(instanceId,mjp.getSchTaskClassName(),timeOfExec,ojp,threadPoolName);
        } else {
            throw new RuntimeException("Invalid Job Type :: "+repInfoObj.getJobType());
        }
        // A final copy is needed because the anonymous listener below captures it.
        final ZropJobBean bean = jobBean;
        // Removes the submitted job again if the surrounding transaction is rolled back
        final TransactionHandler.TransactionEndListener tel = new TransactionHandler.TransactionEndListener(){
            public void execute(final boolean committed, final Object callBackData) throws Exception {
                if(!committed){
                    final boolean ignoreEx = true;
                    ZropJobUtil.deleteJob(bean);
                }
            }
        };
        // Registered only after submission has succeeded, so an exception from a builder leaves no
        // listener behind; null is passed as callback data.
        TransactionUtil.addTransactionEndListener(tel, null);
    }
    
    public static void updatePeriodicTask(final long scheduleId, final Long startdate,
            final Long endDate, final int timePeriod, final String unitOfTime, final Boolean executeNow) throws DataAccessException {
        // Inserts a new Periodic row through persistence.add, filling columns by index: 1 is the
        // schedule id, 4 the period, 2 and 3 the start and end as Timestamps built from epoch
        // milliseconds, 5 the unit and 6 the execute-now flag; null optional arguments leave their
        // columns unset.
        final DataObject data = persistence.constructDataObject();
        final Row periodicRow = new Row("Periodic");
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
        if(executeNow != null) {
            periodicRow.set(6, executeNow);
        }
        data.addRow(periodicRow);
        persistence.add(data);
    }
    
    private static ZropJobBean submitCalendarTask(final Long instanceId,final MandatoryJobProps mjp, final String repName, final Long timeOfExec, final OptJobProps ojp,final String threadPoolName, final RepetitionInfo repInfoObj) throws Exception{
        // The frequency is upper-cased before the enum lookup, so daily maps to DAILY; a name that
        // matches no ScheduleType constant makes valueOf throw IllegalArgumentException.
        final CalendarRowConfig.ScheduleType freq = CalendarRowConfig.ScheduleType.valueOf(repInfoObj.getRepFreq().toUpperCase());
        final ZRJob job = ZRCalendarJob.getInstance(persistence, freq, instanceId, mjp.getSchTaskClassName());
        // Named after the instance, as the other jobs are: the task engine finds a job's task and
        // schedule by name, and several jobs share a repetition name such as "00,00_daily".
        job.setJobName(ZSCHEDULE + instanceId);
        job.setTimeOfDay(repInfoObj.getCalendar_execTime());
        job.setDaysOfWeek(toInteger(repInfoObj.getCalendar_daysOfWeek()));
        job.setWeekOfMonth(toInteger(repInfoObj.getCalendar_weeksOfMonth()));
        job.setDatesOfMonth(toInteger(repInfoObj.getCalendar_datesOfMonth()));
        job.setMonthsOfYear(toInteger(repInfoObj.getCalendar_monthsOfYear()));
        job.setUseDateinReverse(repInfoObj.getReverseOrderForDate());
        job.setSkipFrquency(repInfoObj.getCalendar_skipFreq());
        job.setThreadPoolName(threadPoolName);
        // The time zone is set only when the mandatory properties carry optional calendar props;
        // otherwise no time zone is set here.
        if(mjp.ocp!=null){
            job.setTimeZone(mjp.ocp.getTimeZone());
        }
        // Without optional properties the job is submitted without a transaction timeout; the
        // periodic and one-time builders follow the same rule.
        if(ojp == null) {
            return job.submitJob();
        }
        return job.submitJob(ojp.getTxnTimeOut());
    }
    
    private static ZropJobBean submitPeriodicTask(final Long instanceId, final String className, final String repName, final Long timeOfExec, final OptJobProps ojp, final String threadPoolName, final RepetitionInfo repInfoObj) throws Exception{
        // Adding 0L widens the period to long before it is boxed to Long; a period of 0 seconds is
        // rejected with ZropException before any job is built.
        final Long timeperiod = repInfoObj.getPeriodic_timePeriodInSecs() + 0l;
        if(timeperiod == 0l){
            throw new ZropException("Time period for a periodic task cannot be null or 0");
        }
        final String jobName = ZSCHEDULE + instanceId;
        final ZRJob periodicJob = ZRPeriodicJob.getInstance(persistence, instanceId, className, repName, timeperiod);
        periodicJob.setStartdate(timeOfExec);
        periodicJob.setExecuteNow(false);
        periodicJob.setJobName(jobName);
        periodicJob.setThreadPoolName(threadPoolName);
        if(ojp == null) {
            return periodicJob.submitJob();
        }
        return periodicJob.submitJob(ojp.getTxnTimeOut());
    }
    
    private static ZropJobBean submitOneTimeJob(final Long instanceId, final String className, final Long timeOfExec, final OptJobProps ojp, final String threadPoolName) throws Exception{
        final String jobName = ZSCHEDULE + instanceId;
        final ZRJob job = ZROneTimeJob.getInstance(persistence, instanceId, timeOfExec);
        job.setClassName(className);
        job.setJobName(jobName);
        job.setThreadPoolName(threadPoolName);
        if(ojp == null) {
            return job.submitJob();
        }
        return job.submitJob(ojp.getTxnTimeOut());
    }
    
    private static Integer[] toInteger(final int[] ids){
        // A null array becomes an empty Integer array rather than null, so the calendar setters
        // always receive an array; {1, 3} becomes Integer {1, 3}.
        if(ids!=null) {
            final Integer[] newArray = new Integer[ids.length];
            for(int i=0;i<ids.length;i++){
                newArray[i] = ids[i];
            }
            return newArray;
        } else {
            return new Integer[]{};
        }
    }
    
    protected static Object fetchJob(final Long instanceId) throws Exception {
        return new Object();
    }
    
    public static Long getNextFetchTime(final Long instanceId) throws Exception {
        return 1l;
    }        

    public static String getRepetitionName(final Long instanceId) throws Exception {
        return "";
    }
        
    protected static void deleteJob(final Long instanceId) throws Exception{
        deleteJob(instanceId, false);
    }

    protected static void deleteJob(final Long instanceId,final boolean ignoreEx) throws Exception{
        deleteJob(instanceId,ignoreEx,null);
    }
    
    /**
     * With ignoreEx false, an exception raised in the try block is rethrown to the caller; with
     * ignoreEx true it is only logged at SEVERE with its stack trace, and deleteRepetitionName
     * follows the same rule.
     */
    public static void deleteJob(final Long instanceId,final boolean ignoreEx,final String threadPoolName) throws Exception{
        try{
            LOGGER.log(Level.INFO,"Deleted the job id {0} in the scheduler grid ",instanceId);
        } catch (final Exception ex){
            LOGGER.log(Level.INFO,"Exception for instance id deletion - {0} ",instanceId);
            if(!ignoreEx) {
                throw ex;
            } else{
                LOGGER.log(Level.SEVERE,"Stack Trace : ",ex);
            }
        }
    }
    
    protected static void deleteRepetitionName(final String repName, final boolean ignoreEx) throws Exception{
        deleteRepetitionName(repName, ignoreEx, null);
    }
    
    public static void deleteRepetitionName(final String repName, final boolean ignoreEx, final String threadPoolName) throws Exception{
        try{
            LOGGER.log(Level.INFO,"Deleted the repetiton name {0} in the scheduler grid ",repName);
        } catch(final Exception ex){
            if(!ignoreEx) {
                throw ex;
            } else{
                LOGGER.log(Level.SEVERE,"Stack Trace : ",ex);
            }
        }
    }
    
    protected static void deleteJobAndItsRepetition(final Long instanceId, final boolean ignoreEx) throws Exception {
        deleteJobAndItsRepetition(instanceId, null, ignoreEx);
    }

    public static void deleteJobAndItsRepetition(final Long instanceId, String repName, final boolean ignoreEx) throws Exception {
        deleteJobAndItsRepetition(instanceId, repName, ignoreEx, null);
    }

    public static void deleteJobAndItsRepetition(final Long instanceId, String repName, final boolean ignoreEx, final String threadPoolName)
                                                                                           throws Exception  {
        // Without an explicit repName, the name is looked up through getRepetitionName, which
        // returns an empty string, so in that case the prefix check below fails and only the job
        // is deleted.
        if(repName == null) {
            repName = getRepetitionName(instanceId);
        }
        deleteJob(instanceId, ignoreEx, threadPoolName);
        // Only a repetition name owned by this instance is deleted: for instance 42, 42_daily is
        // removed, while a shared name such as 00,00_daily is left for the other jobs using it.
        if(repName != null && repName.startsWith(instanceId+"_")) {
            deleteRepetitionName(repName, ignoreEx, threadPoolName);
        }
    }
}
