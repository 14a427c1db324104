/*
 * Static helpers shared by the job classes reach the database through one Persistence and the task
 * engine through one Scheduler, both looked up when the class loads. Jobs are found through their
 * ZROPJOB row, either by instance id or by schedule and task id. The stored repetition type then
 * picks whether ZRCalendarJob, ZRPeriodicJob or ZROneTimeJob loads, deletes or updates the job.
 * fetchJob, deleteJob and setExecutionTime log failures instead of throwing them, and fetchJob
 * then returns null.
 */
package com.adventnet.zoho.db.onpremise.server.schedulers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.zoho.db.onpremise.server.util.ZropException;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZropJobUtil {
    private static final Logger LOGGER = Logger.getLogger(ZropJobUtil.class
            .getName());
    private static Persistence persistence = null;
    private static Scheduler scheduler = null;
    static {
        try {
            persistence = ZDBPersistenceUtil.getPersistence();
            scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Stack Trace : ",e);
        }
    }

    /**
     * Reads one row with the column sorted with ascending set to false and returns its value plus
     * one, or 1 when the table has no rows; if the highest SCHEDULE_ID is 41, the result is 42.
     * The column must hold Long values for the cast.
     */
    public static long getNextPKId(String tableName, String ColumnName)
            throws DataAccessException {
        SelectQuery squery = new SelectQueryImpl(Table.getTable(tableName));
        squery.addSelectColumn(Column.getColumn(tableName, ColumnName));
        squery.addSortColumn(new SortColumn(Column.getColumn(tableName,
                ColumnName), false));
        squery.setRange(new Range(0, 1));
        DataObject data = persistence.get(squery);
        if (!data.containsTable(tableName) || data.get(tableName, 1) == null) {
            return 1;
        }
        return (Long) data.get(tableName, ColumnName).next() + 1;
    }

    /**
     * Returns null when no ZROPJOB row has this instance id; the positions read mirror
     * ZRJob.addZRJob.
     */
    public static ZropJobBean fetchZropJob(Long instanceId)
            throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("ZROPJOB",
                "INSTANCEID"), instanceId, 0);
        DataObject data = persistence.get("ZROPJOB", criteria);
        if (data.containsTable("ZROPJOB")) {
            Row row = data.getRow("ZROPJOB");
            Long scheduleId = (Long) row.get(3);
            Long taskId = (Long) row.get(2);
            String repType = (String) row.get(4);

            return new ZropJobBean(instanceId, scheduleId, taskId, repType);
        }
        return null;

    }

    /**
     * Works like fetchZropJob but is keyed on the schedule and task id pair and reads the instance
     * id from position 1.
     */
    public static ZropJobBean fetchZropJobfromSch(Long scheduleId, Long taskId)
            throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("ZROPJOB",
                "SCHEDULE_ID"), scheduleId, 0);
        criteria = criteria.and(Column.getColumn("ZROPJOB", "TASK_ID"), taskId,
                0);
        DataObject data = persistence.get("ZROPJOB", criteria);
        if (data.containsTable("ZROPJOB")) {
            Row row = data.getRow("ZROPJOB");
            Long instanceId = (Long) row.get(1);
            String repType = (String) row.get(4);
            return new ZropJobBean(instanceId, scheduleId, taskId, repType);
        }
        return null;

    }

    /**
     * Returns null when the row is missing, when the read or the subclass load throws, or when the
     * stored type is none of CALENDAR, PERIODIC and ONETIME; the type match is exact and
     * case-sensitive.
     */
    public static ZRJob fetchJob(Long instanceId) {
        ZropJobBean bean = null;

        try {
            bean = fetchZropJob(instanceId);
        }
        catch(DataAccessException e){
            LOGGER.log(Level.SEVERE,"Stack Trace : ",e);
        }

        ZRJob job = null;

        if (bean != null) {
            LOGGER.log(Level.INFO,"fetching job from database");
            try {
                if (bean.reptype.equals("CALENDAR")) {
                    job =(ZRCalendarJob.getInstance(persistence,instanceId)).fetchJob(bean);
                } else if (bean.reptype.equals("PERIODIC")) {
                    job =(ZRPeriodicJob.getInstance(persistence,instanceId)).fetchJob(bean);
                } else if (bean.reptype.equals("ONETIME")) {
                    job =(ZROneTimeJob.getInstance(persistence,instanceId,null)).fetchJob(bean);
                }
            } catch (DataAccessException | ZropException e) {
                LOGGER.log(Level.SEVERE,"Stack Trace : ",e);
            }
        }

        return job;
    }

    /**
     * Dispatches on the stored type with deleteJob(true); any exception is logged and swallowed,
     * and a null bean is only logged.
     */
    public static void deleteJob(ZropJobBean bean) {
        if (bean != null) {
            LOGGER.log(Level.INFO,"deleting job from database: " + bean.instanceId);
            try {

                if (bean.reptype.equals("CALENDAR")) {
                	ZRCalendarJob.getInstance(persistence,bean.instanceId).deleteJob(true);
                } else if (bean.reptype.equals("PERIODIC")) {
                	ZRPeriodicJob.getInstance(persistence,bean.instanceId).deleteJob(true);
                } else if (bean.reptype.equals("ONETIME")) {
                	ZROneTimeJob.getInstance(persistence,bean.instanceId,null).deleteJob(true);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"Stack Trace : ",e);
            }
            return;
        } else {
            LOGGER.log(Level.INFO,"bean is null, cannot delete as no details are provided");
        }
    }

    /**
     * Converts the millisecond value by type: calendar jobs keep only its clock time, periodic
     * jobs get it in whole seconds (90500 becomes 90, truncated), and one-time jobs store it as
     * given; updateJob then writes the change, and its errors are logged.
     */
    public static void setExecutionTime(Long instanceId, Long nextExTimeInMilliSecs){
        ZRJob job = fetchJob(instanceId);
        // its assumed that the job exists in db
        if(job.getBean().reptype.equals("CALENDAR")){
            job.setTimeOfDay(nextExTimeInMilliSecs);
        }
        else if(job.getBean().reptype.equals("PERIODIC")){
            job.setTimePeriod(nextExTimeInMilliSecs/1000);
            job.setUnitOfTime("seconds");
        }
        else if(job.getBean().reptype.equals("ONETIME")){
            job.setTimeOfExec(nextExTimeInMilliSecs);
        }
        try {
            job.updateJob();
        }
        catch(Exception ex) {
            LOGGER.log(Level.SEVERE,"Error while setExecutionTime() Stack Trace : ", ex);
        }
    }


    /**
     * Retries the lookup when the static initializer failed, and still returns null if this
     * attempt fails too.
     */
    public static Scheduler getSchedulerBean() {
        if (scheduler == null) {
            try {
                scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
            }
            catch (Exception e) {
                LOGGER.severe("Error while initializing scheduler bean");
            }
        }
        return scheduler;
    }

    /**
     * true resumes the job through runJob and false pauses it through pauseJob.
     */
    public static void toggleJobStatus(Long instanceId, boolean isEnable)
            throws Exception {
        ZRJob job = fetchJob(instanceId);
        if (isEnable) {
            job.runJob();
        }
        else {
            job.pauseJob();
        }
    }


}
