/*
 * Persists and drives one scheduled job: a task row, a schedule row and a ZROPJOB row that links
 * an instance id to both along with a repetition type, then hands a task input to the task-engine
 * Scheduler. The three ids and the type live in one shared ZropJobBean, so the id accessors and
 * setBean all read or swap the same holder. submitJob fixes the creation order and calls the
 * abstract updateJob once both ids exist. pauseJob, runJob and removeTaskInput later find the
 * scheduler's task input from those same ids, and deletion runs as deleteJobPart1 followed by
 * deleteJobPart2.
 */
package com.adventnet.zoho.db.onpremise.server.schedulers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZropException;

import java.util.Calendar;
import java.util.logging.Logger;

public abstract class ZRJob {
    private static final Logger LOGGER = Logger
            .getLogger(com.adventnet.zoho.db.onpremise.server.schedulers.ZRJob.class
                    .getName());

    /**
     * Holds the instance, task and schedule ids and the repetition type; starts empty, is filled
     * by addTask, addSchedule and setInstanceId, or is replaced whole by setBean, as
     * deleteJobPart1 does with the stored row.
     */
    private ZropJobBean bean   = new ZropJobBean();
    private String      className;
    private String      jobName;
    /** The scheduler's pool whose threads run the job. */
    private String      threadPoolName;

    public ZropJobBean getBean() {
        return bean;
    }

    public void setBean(ZropJobBean bean) {
        this.bean = bean;
    }

    public Long getInstanceId() {
        return bean.instanceId;
    }

    public void setInstanceId(Long instanceId) {
        this.bean.instanceId = instanceId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setThreadPoolName(String threadPoolName) {
        this.threadPoolName = threadPoolName;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public Long getTaskId() {
        return bean.taskId;
    }

    public void setTaskId(Long taskId) {
        this.bean.taskId = taskId;
    }

    public Long getScheduleId() {
        return this.bean.scheduleId;
    }

    public void setScheduleId(Long scheduleId) {
        this.bean.scheduleId = scheduleId;
    }

    public String getReptype() {
        return this.bean.reptype;
    }

    public void setReptype(String reptype) {
        this.bean.reptype = reptype;
    }

    private CalendarRowConfig.ScheduleType frequency;
    private int[]                          timeOfDay;
    private Integer daysOfWeek[];
    private Integer weekOfMonth[];
    private Integer datesOfMonth[];
    private Integer monthsOfYear[];
    private Integer yearOfDecade;
    private String  timeZone;

    /**
     * skipFrquency starts null and useDateinReverse starts false until a caller sets them.
     */
    private Integer skipFrquency      = null;
    private boolean useDateinReverse  = false;
    private Integer firstDayOfWeek;

    /**
     * @return the frequency
     */
    public CalendarRowConfig.ScheduleType getFrequency() {
        return frequency;
    }

    /**
     * @param frequency
     *            the frequency to set
     */
    public void setFrequency(CalendarRowConfig.ScheduleType frequency) {
        this.frequency = frequency;
    }

    /**
     * @return the timeOfDay
     */
    public int[] getTimeOfDay() {
        return timeOfDay;
    }

    /**
     * @param timeOfDay
     *            the timeOfDay to set
     */
    public void setTimeOfDay(int[] timeOfDay) {
        this.timeOfDay = timeOfDay;
    }
    /**
     * Keeps only the clock part of the instant, read in the JVM default time zone through
     * Calendar.getInstance rather than the timeZone field; an instant at 13:45:30 local time is
     * stored as {13, 45, 30}, hour first, and the date is dropped. ZropJobUtil.setExecutionTime
     * routes calendar jobs through here.
     */
    public void setTimeOfDay(Long timeinMillis){
    	Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeinMillis);
		int min = calendar.get(Calendar.MINUTE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int seconds=calendar.get(Calendar.SECOND);
		setTimeOfDay(new int[]{hour,min,seconds});
    }

    /**
     * @return the daysOfWeek
     */
    public Integer[] getDaysOfWeek() {
        return daysOfWeek;
    }

    /**
     * @param daysOfWeek
     *            the daysOfWeek to set
     */
    public void setDaysOfWeek(Integer[] daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    /**
     * @return the weekOfMonth
     */
    public Integer[] getWeekOfMonth() {
        return weekOfMonth;
    }

    /**
     * @param weekOfMonth
     *            the weekOfMonth to set
     */
    public void setWeekOfMonth(Integer[] weekOfMonth) {
        this.weekOfMonth = weekOfMonth;
    }

    /**
     * @return the datesOfMonth
     */
    public Integer[] getDatesOfMonth() {
        return datesOfMonth;
    }

    /**
     * @param datesOfMonth
     *            the datesOfMonth to set
     */
    public void setDatesOfMonth(Integer[] datesOfMonth) {
        this.datesOfMonth = datesOfMonth;
    }

    /**
     * @return the monthsOfYear
     */
    public Integer[] getMonthsOfYear() {
        return monthsOfYear;
    }

    /**
     * @param monthsOfYear
     *            the monthsOfYear to set
     */
    public void setMonthsOfYear(Integer[] monthsOfYear) {
        this.monthsOfYear = monthsOfYear;
    }

    /**
     * @return the yearOfDecade
     */
    public Integer getYearOfDecade() {
        return yearOfDecade;
    }

    /**
     * @param yearOfDecade
     *            the yearOfDecade to set
     */
    public void setYearOfDecade(Integer yearOfDecade) {
        this.yearOfDecade = yearOfDecade;
    }

    /**
     * @return the timeZone
     */
    public String getTimeZone() {
        return timeZone;
    }

    /**
     * @param timeZone
     *            the timeZone to set
     */
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * @return the skipFrquency
     */
    public Integer getSkipFrquency() {
        return skipFrquency;
    }

    /**
     * @param skipFrquency
     *            the skipFrquency to set
     */
    public void setSkipFrquency(Integer skipFrquency) {
        this.skipFrquency = skipFrquency;
    }

    /**
     * @return the useDateinReverse
     */
    public boolean isUseDateinReverse() {
        return useDateinReverse;
    }

    /**
     * @param useDateinReverse
     *            the useDateinReverse to set
     */
    public void setUseDateinReverse(boolean useDateinReverse) {
        this.useDateinReverse = useDateinReverse;
    }

    /**
     * @return the firstDayOfWeek
     */
    public Integer getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    /**
     * @param firstDayOfWeek
     *            the firstDayOfWeek to set
     */
    public void setFirstDayOfWeek(Integer firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
    }

    private Long timePeriod;
    /**
     * Defaults to "seconds", the same unit ZropJobUtil.setExecutionTime writes when it turns a
     * millisecond delay into timePeriod.
     */
    private String unitOfTime   = "seconds";
    private Boolean executeNow = false;
    private Long timeOfExec;
    private Long startdate;
    private Long endDate;

    /**
     * @return the startdate
     */
    public Long getStartdate() {
        return startdate;
    }

    /**
     * @param startdate
     *            the startdate to set
     */
    public void setStartdate(Long startdate) {
        this.startdate = startdate;
    }

    /**
     * @return the endDate
     */
    public Long getEndDate() {
        return endDate;
    }

    /**
     * @param endDate
     *            the endDate to set
     */
    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    /**
     * @return the timePeriod
     */
    public Long getTimePeriod() {
        return timePeriod;
    }

    /**
     * @param timePeriod
     *            the timePeriod to set
     */
    public void setTimePeriod(Long timePeriod) {
        this.timePeriod = timePeriod;
    }

    /**
     * @return the unitOfTime
     */
    public String getUnitOfTime() {
        return unitOfTime;
    }

    /**
     * @param unitOfTime
     *            the unitOfTime to set
     */
    public void setUnitOfTime(String unitOfTime) {
        this.unitOfTime = unitOfTime;
    }

    /**
     * @return the executeNow
     */
    public Boolean getExecuteNow() {
        return executeNow;
    }

    /**
     * @param executeNow
     *            the executeNow to set
     */
    public void setExecuteNow(Boolean executeNow) {
        this.executeNow = executeNow;
    }

    /**
     * @return the timeOfExec
     */
    public Long getTimeOfExec() {
        return timeOfExec;
    }

    /**
     * @param timeOfExec
     *            the timeOfExec to set
     */
    public void setTimeOfExec(Long timeOfExec) {
        this.timeOfExec = timeOfExec;
    }

    /**
     * Used by every database read and write in this class; no method here assigns it, so it has to
     * hold a Persistence before any add, delete or get method runs.
     */
    Persistence persistence;

    public long addSchedule(String scheduleName, String desc) throws
            DataAccessException {

        // The schedule id is the current highest SCHEDULE_ID plus one (see
        // ZropJobUtil.getNextPKId), unlike the sequence-based task id; it is stored in the bean
        // before the insert so later steps of submitJob can use it.
        bean.scheduleId = ZropJobUtil.getNextPKId("Schedule", "SCHEDULE_ID");

        DataObject data = persistence.constructDataObject();
        // Columns are set by position: 1 is the new id, 2 the name, 3 the description, which is
        // left unset when desc is null.
        Row row = new Row("Schedule");
        row.set(1, bean.scheduleId);
        row.set(2, scheduleName);
        if (desc != null) {
            row.set(3, desc);
        }
        data.addRow(row);
        persistence.add(data);
        return bean.scheduleId;

    }

    public long addTask(String taskName, String className) throws Exception {
        // Task ids come from the TASKID sequence generator; writing into the bean lets addZRJob
        // and getTaskInputId see the new id.
        bean.taskId = ZDBMetaDataUtil.getNextSeqGenValue("TASKID");

        DataObject data = persistence.constructDataObject();
        // Position 2 holds the task name and 3 the class name; getTask reads them back from the
        // same positions.
        Row row = new Row("TaskEngine_Task");
        row.set(1, bean.taskId);
        row.set(2, taskName);
        row.set(3, className);
        data.addRow(row);
        persistence.add(data);
        return bean.taskId;

    }

    /**
     * Returns the instance id but never generates it: setInstanceId must have been called first,
     * since position 1 takes whatever the bean holds.
     */
    public long addZRJob() throws DataAccessException {
        DataObject data = persistence.constructDataObject();
        // Positions 1 to 4 are instance id, task id, schedule id and repetition type;
        // ZropJobUtil.fetchZropJob and fetchZropJobfromSch read them back at the same positions.
        Row row = new Row("ZROPJOB");
        row.set(1, getInstanceId());
        row.set(2, getTaskId());
        row.set(3, getScheduleId());
        row.set(4, getReptype());
        data.addRow(row);
        persistence.add(data);
        return bean.instanceId;

    }

    /**
     * Implemented per repetition type; ZropJobUtil.deleteJob always passes true.
     */
    public abstract void deleteJob(boolean deleteTaskAndSch) throws Exception ;


    /**
     * Removes the link row and the rows of both task input tables for this instance, leaving
     * Schedule, TaskEngine_Task and any Calendar or Periodic row in place.
     */
    public void deleteZropJob(Long instanceId) throws DataAccessException {
        deleteRowbyPK("ZROPJOB", "INSTANCEID", instanceId);
        deleteRowbyPK("Default_Task_Input", "INSTANCE_ID", instanceId);
        deleteRowbyPK("Task_Input", "INSTANCE_ID", instanceId);
    }

    public void deleteCalendarJob(Long scheduleId) throws DataAccessException {
        deleteRowbyPK("Calendar", "SCHEDULE_ID", scheduleId);
    }

    public void deletePeriodicJob(Long scheduleId) throws DataAccessException {
        deleteRowbyPK("Periodic", "SCHEDULE_ID", scheduleId);
    }

    public void deleteSchedule(Long scheduleId) throws DataAccessException {
        deleteRowbyPK("Schedule", "SCHEDULE_ID", scheduleId);
    }

    public void deleteTask(Long taskId) throws DataAccessException {
        deleteRowbyPK("TaskEngine_Task", "TASK_ID", taskId);
    }

    /**
     * Builds a one-column criteria of pkCol against pkVal with comparison code 0 and passes it to
     * persistence.delete; every delete helper above goes through here.
     */
    private void deleteRowbyPK(String table, String pkCol, Long pkVal)
            throws DataAccessException {
        Criteria criteria = new Criteria(new Column(table, pkCol), pkVal,
                0);
        persistence.delete(criteria);
    }

    /**
     * A null input gives an empty array rather than null, so callers can loop without a check.
     */
    public static Integer[] toInteger(int[] ids) {
        if (ids == null) {
            return new Integer[0];
        }
        Integer[] newArray = new Integer[ids.length];
        for (int i = 0; i < ids.length; i++) {
            newArray[i] = ids[i];
        }
        return newArray;
    }

    /**
     * A null array gives an empty array, but a null element inside it throws NullPointerException
     * when unboxed.
     */
    public static int[] toint(Integer[] wrapperArray) {
        if (wrapperArray == null) {
            return new int[0];
        }
        int[] newArray = new int[wrapperArray.length];
        for (int i = 0; i < wrapperArray.length; i++) {
            newArray[i] = wrapperArray[i];
        }
        return newArray;
    }


    public ZropJobBean submitJob() throws Exception {
        return submitJob(-1);
    }

    /**
     * The task and schedule rows are added first so the bean holds both ids when the abstract
     * updateJob runs, then the ZROPJOB link row is written, and only then is the task handed to
     * the Scheduler with jobName as both schedule and task name. txnTimeOut goes straight to
     * scheduleTask; the no-argument form passes -1. Returns the shared bean itself.
     */
    public ZropJobBean submitJob(int txnTimeOut) throws Exception {
        addTask(jobName, className);
        addSchedule(jobName, jobName);
        updateJob();
        addZRJob();
        beginSchedule(jobName, jobName,txnTimeOut);
        return bean;
    }

    /**
     * Removes the task input found from the bean's schedule and task ids; when no Task_Input row
     * matches, the id passed is -1.
     */
    public void removeTaskInput() throws Exception {
        Scheduler s = ZropJobUtil.getSchedulerBean();
        s.removeSchedule(getTaskInputId());
    }

    public void beginSchedule(String scheduleName, String taskName)
            throws Exception {
        beginSchedule(scheduleName, taskName, -1);
    }

    public void beginSchedule(String scheduleName, String taskName, int txnTimeOut)
            throws Exception {
        Scheduler s = ZropJobUtil.getSchedulerBean();
        DataObject taskInputDO = getTaskInputDO();
        s.scheduleTask(scheduleName, taskName, taskInputDO,
                1,
                100,txnTimeOut);
    }

    /**
     * The single Task_Input row carries only its table name; no column values are set before it
     * reaches scheduleTask.
     */
    private DataObject getTaskInputDO() throws DataAccessException {
        DataObject taskInputDO = persistence.constructDataObject();
        Row taskInputRow = new Row("Task_Input");
        taskInputDO.addRow(taskInputRow);
        return taskInputDO;
    }

    /**
     * Called by submitJob between the schedule insert and the ZROPJOB insert, and by
     * ZropJobUtil.setExecutionTime after a time field changes.
     */
    public abstract void updateJob() throws Exception ;

    public abstract ZRJob fetchJob(ZropJobBean bean) throws DataAccessException, ZropException;

    /**
     * Copies the task name and class name from the TaskEngine_Task row into this job, throwing
     * ZropException when no row matches; the task id is set only after the row is found.
     */
    public void getTask(Long taskId) throws ZropException, DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("TaskEngine_Task",
                "TASK_ID"), taskId, 0);
        DataObject data = persistence.get("TaskEngine_Task", criteria);
        if (data == null || !data.containsTable("TaskEngine_Task")) {
            throw new ZropException("Given task doesn't exist");
        }
        setTaskId(taskId);
        setJobName((String) data.get("TaskEngine_Task", 2).next());
        setClassName((String) data.get("TaskEngine_Task", 3).next());
    }

    /**
     * Only confirms that the Schedule row exists before storing its id; no schedule details are
     * copied.
     */
    public void getSchedule(Long scheduleId) throws DataAccessException,
            ZropException {
        Criteria criteria = new Criteria(Column.getColumn("Schedule",
                "SCHEDULE_ID"), scheduleId, 0);
        DataObject data = persistence.get("Schedule", criteria);
        if (data == null || !data.containsTable("Schedule")) {
            throw new ZropException("Given schedule doesn't exist");
        }
        setScheduleId(scheduleId);
    }

    /**
     * Looks up the Task_Input row for the bean's schedule and task id pair and returns its first
     * column, or -1 when no row matches.
     */
    private Long getTaskInputId() throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("Task_Input",
                "SCHEDULE_ID"), bean.scheduleId, 0);
        criteria = criteria.and(Column.getColumn("Task_Input", "TASK_ID"), bean.taskId,
                0);
        DataObject dataObject = persistence.get("Task_Input", criteria);

        Long taskInputId = -1L;
        if (dataObject.containsTable("Task_Input")) {
            Row row = dataObject.getRow("Task_Input");
            taskInputId = (Long) row.get(1);
        }
        return taskInputId;
    }

    /**
     * Sets the admin status of this job's task input to code 4; runJob sets 3 the same way, and
     * ZropJobUtil.toggleJobStatus picks between the two.
     */
    public void pauseJob() throws Exception {
        Scheduler s = ZropJobUtil.getSchedulerBean();

        s.setTaskInputAdminStatus(getTaskInputId(),
                4);
    }

    public void runJob() throws Exception {
        Scheduler s = ZropJobUtil.getSchedulerBean();
        s.setTaskInputAdminStatus(getTaskInputId(),
                3);
    }

    /**
     * Reloads the ids from the stored ZROPJOB row, so a bean holding only the instance id is
     * enough; returns false and changes nothing when no row exists. The task input is removed from
     * the Scheduler before the rows are deleted, because getTaskInputId still needs the Task_Input
     * row that deleteZropJob removes.
     */
    public boolean deleteJobPart1() throws Exception{
        ZropJobBean bean = ZropJobUtil.fetchZropJob(getInstanceId());
        if (bean == null) {
            return false;
        }

        setBean(bean);
        removeTaskInput();
        deleteZropJob(getInstanceId());
        return true;
    }
    /**
     * Must follow deleteJobPart1, which loads the stored schedule and task ids into the bean;
     * deletes the Schedule and TaskEngine_Task rows those ids name.
     */
    public void deleteJobPart2() throws DataAccessException {
        deleteSchedule(getScheduleId());
        deleteTask(getTaskId());
    }
}
