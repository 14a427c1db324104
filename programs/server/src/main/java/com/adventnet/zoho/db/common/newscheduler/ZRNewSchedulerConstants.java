/*
 * Shared constants for the scheduler code, implemented by ZTask so that subclasses can use the
 * names unqualified. They cover job types, repetition kinds and frequency strings, bulk-action
 * property keys and action names, and integer index slots. They also include thread pool names
 * read from application properties. The pool names are fixed when the interface is initialised, so
 * later property changes are not seen.
 */
package com.adventnet.zoho.db.common.newscheduler;

import com.zoho.sas.container.AppResources;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public interface ZRNewSchedulerConstants
{
	/**
	 * Scope string shared by all schedules of this application.
	 */
	public static final String SCHEDULE_SCOPE ="ZohoReports";
	
	/**
	 * These two are property keys to look up, not the limits themselves.
	 */
	public static final String	BULKACTION_MAXSCHEDULESALLOWED = "max.schedules.allowed.for.bulk.action";
	public static final String  BULKACTION_MAXTIMEALLOWED = "max.time.allowed.for.bulk.action";
	
	public static final String  BULKACTION_DELETE  ="DELETE";
	public static final String  BULKACTION_ENABLE  ="ENABLE";
	public static final String  BULKACTION_DISABLE = "DISABLE";
	
	public static final boolean ENABLE = true;
	public static final boolean DISABLE = false;
	/**
	 * Separator placed between a job ID and a repetition name when the two are joined.
	 */
	public static final String JOBID_REPNAME_SEPARATOR = "_";
	
	//jobType
	public static final String REPETITIVE_JOB = "REPETITIVE";
	/**
	 * ZTask.postCleanup compares the JOBTYPE column against this value to decide whether to delete
	 * the schedule after it runs.
	 */
	public static final String ONETIME_JOB = "ONETIME";
	
	//Repetition
	public static final String PERIODICREPETITION="PERIODIC";
	public static final String CALENDARREPETITION = "CALENDAR";
	
	//repetitiveFreq
	public static final String CALENDARREP_FREQ_DAILY = "daily";
	public static final String CALENDARREP_FREQ_WEEKLY = "weekly";
	public static final String CALENDARREP_FREQ_MONTHLY	= "monthly";
	public static final String CALENDARREP_FREQ_YEARLY = "yearly";
	
	public static final String PERIODICREP_FREQ_HOURS = "HOURS";
	public static final String PERIODICREP_FREQ_MINUTES = "MINUTES";
	/**
	 * Stored as the repetitive frequency of one-time jobs, which do not repeat.
	 */
	public static final String ONETIME_FREQ_NONE = "NONE";  //for onetime job repetitivefreq
	
	public static final String DEFAULT_SCHEDULER_TIMEZONE="GMT";
	
	/**
	 * Periodic slots use 0 and 1 and calendar slots use 2 through 6, so no two keys share a value.
	 */
	public static final Integer PERIODIC_TIME_PERIOD 	=0;
	public static final Integer PERIODIC_UNIT_OF_TIME	=1;

	public static final Integer CALENDAR_REPEAT_FREQUENCY			= 2;
	public static final Integer CALENDAR_TIME_OF_DAY				= 3;
	public static final Integer CALENDAR_UNIT_OF_TIME				= 4;
	public static final Integer CALENDAR_DAY_OF_WEEK                = 5;
	public static final Integer CALENDAR_DATE_OF_MONTH              = 6;


	/**
	 * Positions 0, 1 and 2 of a per-task array holding the task name, class name and variable
	 * name.
	 */
	public static final int SCHEDULE_TASK_NAME_IDX = 0;
	public static final int SCHEDULE_TASK_CLASS_NAME_IDX = 1;
	public static final int SCHEDULE_TASK_VARIABLE_NAME_IDX = 2;

	/**
	 * Suffix, marked by its leading underscore, for periodic repetitions that are measured from
	 * the start time.
	 */
	public static final String PERIODIC_REP_BASED_ON_STARTTIME = "_REPSTARTTIME";	
	/**
	 * Lower-case sentinel value that stands for removing the scheduler.
	 */
	public static final String REMOVE_SCHEDULER = "none";
	
	
	/**
	 * The deprecated IDs 0 to 3 serve only as keys of ZR_TASK_THREADPOOL_ID_VS_NAME_MAP.
	 */
	@Deprecated
	public static final int ZR_TASK_DEFAULT_THREADPOOL_ID =0;
	@Deprecated
	public static final int ZR_TASK_INTEG_THREADPOOL_ID =1;
	@Deprecated
	public static final int ZR_TASK_CONNECTOR_THREADPOOL_ID =2;
	@Deprecated
	public static final int ZR_TASK_ALERT_THREADPOOL_ID =3;
	
	/**
	 * Each value is read from AppResources once, during static initialisation of this interface.
	 */
	public static final String ZR_TASK_DEFAULT_THREADPOOL_NAME = AppResources.getProperty("zr.task.threadpoolname");
	public static final String ZR_TASK_INTEG_THREADPOOL_NAME = AppResources.getProperty("zr.task.integ.threadpoolname");
	public static final String ZR_TASK_CONNECTOR_THREADPOOL_NAME = AppResources.getProperty("zr.task.connector.threadpoolname");
	public static final String ZR_TASK_ALERT_THREADPOOL_NAME = AppResources.getProperty("zr.task.alert.threadpoolname");
	public static final String ZR_TASK_ASYNC_EXPORT_THREADPOOL_NAME = AppResources.getProperty("zr.task.asyncexport.threadpoolname");
	public static final String ZR_TASK_ASYNC_IMPORT_THREADPOOL_NAME = AppResources.getProperty("zr.task.asyncimport.threadpoolname");
	public static final String ZR_TASK_BASIC_IMPORT_THREADPOOL_NAME = AppResources.getProperty("zr.task.basicimport.threadpoolname");
	public static final String ZR_TASK_REMOTEDB_CACHE_REFRESH_THREADPOOL_NAME = AppResources.getProperty("zr.task.remotedbcacherefresh.threadpoolname");
	public static final String ZR_TASK_COLUMNARDB_THREADPOOL_NAME = AppResources.getProperty("zr.task.columnardb.threadpoolname");
	public static final String ZR_TASK_CLOUD_FUNCTION_THREADPOOL_NAME = AppResources.getProperty("zr.task.cloudfunction.threadpoolname");
	
	/**
	 * Filled by an instance initializer and wrapped as unmodifiable, so any put on it throws
	 * UnsupportedOperationException. Only the four pools with deprecated IDs appear here; pools
	 * from async export onwards have no ID entry.
	 */
	@Deprecated
	public static final Map<Integer, String> ZR_TASK_THREADPOOL_ID_VS_NAME_MAP = Collections.unmodifiableMap(new HashMap<Integer, String>() {
		{
			put(ZR_TASK_DEFAULT_THREADPOOL_ID, ZR_TASK_DEFAULT_THREADPOOL_NAME);
			put(ZR_TASK_INTEG_THREADPOOL_ID, ZR_TASK_INTEG_THREADPOOL_NAME);
			put(ZR_TASK_CONNECTOR_THREADPOOL_ID, ZR_TASK_CONNECTOR_THREADPOOL_NAME);
			put(ZR_TASK_ALERT_THREADPOOL_ID, ZR_TASK_ALERT_THREADPOOL_NAME);
			
		}
	});

	
}
