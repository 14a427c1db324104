package com.adventnet.zrop;

/*
*This class represents the table block and populates the column values of ZROPJOB table
*/
public final class ZROPJOB {
	/**
	 * Four columns, 1-based. INSTANCEID comes first, and this class defines no ID column.
	 */
	public static final String  TABLE = "ZROPJOB";
	public static final String  INSTANCEID = "INSTANCEID";
	public static final int INSTANCEID_IDX = 1;
	public static final String  TASK_ID = "TASK_ID";
	public static final int TASK_ID_IDX = 2;
	public static final String  SCHEDULE_ID = "SCHEDULE_ID";
	public static final int SCHEDULE_ID_IDX = 3;
	public static final String  REPTYPE = "REPTYPE";
	public static final int REPTYPE_IDX = 4;
	 private ZROPJOB() {
		//This class is not instantiated
	}
}
