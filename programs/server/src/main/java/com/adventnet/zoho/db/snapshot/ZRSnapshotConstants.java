/*
 * Shared constants for scheduled snapshots: storage directories, run and lifecycle status codes,
 * user actions, column indexes into snapshot rows, scheduler task details, date formats and mail
 * kinds. ZRSnapshotCreationSchTask and ZRSnapshotExecutionSchTask implement it to read the
 * schedule variable names.
 */
package com.adventnet.zoho.db.snapshot;

import com.zoho.sas.container.AppResources;

public interface ZRSnapshotConstants
{
	/**
	 * Both directories are resolved once, when the interface is initialised, from the
	 * service.startPath property.
	 */
	String SNAPSHOT_FILE_DIR    = AppResources.getProperty("service.startPath") + "/snapshotdata/";
	String SNAPSHOT_ZIP_DIR     = AppResources.getProperty("service.startPath") + "/snapshotzip/";
	
	int SNAPSHOT_NEW          = 0;
	int SNAPSHOT_SUCCESS      = 1;
	int SNAPSHOT_FAILURE      = 2;
	int SNAPSHOT_RUNNOW       = 3;
	int SNAPSHOT_RUNNING      = 4;
	
	int SNAPSHOT_DELETE_ACTION   = 0;
	int SNAPSHOT_ACTIVATE_ACTION = 1;
	int SNAPSHOT_PAUSE_ACTION    = 2;
	
	String SNAPSHOT_ID_COL     = "Snapshot ID";
	String SNAPSHOT_DATE_COL   = "Snapshot Date";
	
	long SNAPSHOT_DEF_INITIAL_ID = 0l;
	
	/**
	 * Positions of fields within a snapshot row array, running from 0 to 19 without gaps.
	 */
	int SNAPSHOT_ID            = 0;
	int SNAPSHOT_DISPLAYNAME   = 1;
	int SNAPSHOT_DESCRIPTION   = 2;
	int SNAPSHOT_DBID          = 3;
	int SNAPSHOT_SOURCEOBJID   = 4;
	int SNAPSHOT_TARGETOBJID   = 5;
	int SNAPSHOT_STATUS        = 6;
	int SNAPSHOT_RUNSTATUS     = 7;
	int SNAPSHOT_SCHTIME       = 8;
	int SNAPSHOT_SNAPSHOTSTORETAIN    = 9;
	int SNAPSHOT_ADDNEWCOLUMN         = 10;
	int SNAPSHOT_DELETEMISSINGCOLUMN  = 11;
	int SNAPSHOT_CREATEDTIME	      = 12;
	int SNAPSHOT_LASTMODIFIEDTIME     = 13;
	int SNAPSHOT_LASTEXECUTEDTIME      = 14;
	int SNAPSHOT_MODIFIEDBYZUID       = 15;
	int SNAPSHOT_OBJ_OWNERZUID        = 16;
	int SNAPSHOT_DB_OWNERZUID         = 17;
	int SNAPSHOT_FAILURECOUNT         = 18;
	int SNAPSHOT_RETENTIONOPTION      = 19;
	
	
	int SNAPSHOT_DELETED       = 0;
	int SNAPSHOT_LIVE          = 1;
	int SNAPSHOT_PAUSED        = 2;
	int SNAPSHOT_DB_DELETED    = 3;
	int SNAPSHOT_DISCONNECTED  = 4;
	
	
	/**
	 * Names of the schedule variables that carry the snapshot ID to the scheduled tasks.
	 */
	String SNAPSHOT_CREATE_VAR_NAME         = "CREATESCHSNAPSHOTID";
	String SNAPSHOT_SCH_VAR_NAME            = "EXESCHSNAPSHOTID";
	String SNAPSHOT_RUNNOW_SCH_VAR_NAME     = "RUNNOWSCHSNAPSHOTID";
	
	/**
	 * Each array holds a task name, the class that runs it, and the variable carrying the snapshot
	 * ID. Run-now and regular execution share one class and differ only in the variable.
	 */
	String SNAPSHOT_CREATE_SCH_DETAILS[]  = { "SnapshotCreationSchTask","com.adventnet.zoho.db.snapshot.ZRSnapshotCreationSchTask",SNAPSHOT_CREATE_VAR_NAME};
	String SNAPSHOT_EXE_SCH_DETAILS[]     = { "SnapshotExeSchTask","com.adventnet.zoho.db.snapshot.ZRSnapshotExecutionSchTask",SNAPSHOT_SCH_VAR_NAME};
	String SNAPSHOT_RUNNOW_SCH_DETAILS[]  = { "SnapshotRunNowSchTask","com.adventnet.zoho.db.snapshot.ZRSnapshotExecutionSchTask",SNAPSHOT_RUNNOW_SCH_VAR_NAME};
	
	/**
	 * Patterns in java.text.SimpleDateFormat syntax; the time pattern uses a 12-hour clock with an
	 * AM/PM marker.
	 */
	String SNAPSHOT_DATEFORMAT             = "dd MMM yyyy";
	String SNAPSHOT_DATETIMEFORMAT         = "dd MMM yyyy HH:mm:ss";
	String SNAPSHOT_TIMEFORMAT             = "hh:mm:ss a";
	String SNAPSHOT_SUCCESS_MAIL            =   "SNAPSHOT_SUCCESS_MAIL";
	String SNAPSHOT_EXE_FAILURE_MAIL        =   "SNAPSHOT_EXE_FAILURE_MAIL";
	String SNAPSHOT_ROWCOUNT_EXCEEDED_MAIL  =   "SNAPSHOT_ROWCOUNT_EXCEEDED_MAIL";
	String SNAPSHOT_EXPORT_FAILURE_MAIL     =   "SNAPSHOT_EXPORT_FAILURE_MAIL";
	String SNAPSHOT_VIEW_NOT_PRESENT_MAIL   =   "SNAPSHOT_VIEW_NOT_PRESENT_MAIL";
	
	
}
