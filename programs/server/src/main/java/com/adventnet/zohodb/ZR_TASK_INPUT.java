/*
 * Names the ZR_Task_Input table and its fifteen columns. Each column-name string is paired with an
 * int index. The indexes run from 1 to 15 in declaration order with no gaps, so a new column would
 * take 16 while the existing ones keep their numbers.
 */
package com.adventnet.zohodb;

public final class ZR_TASK_INPUT
{

    /**
     * Private and empty, so no code outside the class can create an instance; only the static
     * constants are meant to be read.
     */
    private ZR_TASK_INPUT()
    {

    }

    /**
     * The table name is in mixed case, unlike the class name, so code that needs the table's name
     * should read this value rather than derive it from the class.
     */
    public static final String TABLE = "ZR_Task_Input";

    public static final String INSTANCE_ID = "INSTANCE_ID";
    public static final int INSTANCE_ID_IDX = 1;

    public static final String TASK_NAME = "TASK_NAME";
    public static final int TASK_NAME_IDX = 2;

    public static final String TASK_CLASS_NAME = "TASK_CLASS_NAME";
    public static final int TASK_CLASS_NAME_IDX = 3;

    public static final String REPETITION_NAME = "REPETITION_NAME";
    public static final int REPETITION_NAME_IDX = 4;

    public static final String JOBTYPE = "JOBTYPE";
    public static final int JOBTYPE_IDX = 5;

    public static final String REPETITIVE_TYPE = "REPETITIVE_TYPE";
    public static final int REPETITIVE_TYPE_IDX = 6;

    public static final String REPETITIVE_FREQ = "REPETITIVE_FREQ";
    public static final int REPETITIVE_FREQ_IDX = 7;

    public static final String ONETIME_TIMEOFEXEC = "ONETIME_TIMEOFEXEC";
    public static final int ONETIME_TIMEOFEXEC_IDX = 8;

    public static final String REPNAME_IN_SCHEDULER_GRID = "REPNAME_IN_SCHEDULER_GRID";
    public static final int REPNAME_IN_SCHEDULER_GRID_IDX = 9;

    public static final String ISENABLED = "ISENABLED";
    public static final int ISENABLED_IDX = 10;

    public static final String AUDIT_FLAG = "AUDIT_FLAG";
    public static final int AUDIT_FLAG_IDX = 11;

    public static final String TRANSACTION_TIME = "TRANSACTION_TIME";
    public static final int TRANSACTION_TIME_IDX = 12;

    public static final String TIMEZONE = "TIMEZONE";
    public static final int TIMEZONE_IDX = 13;

    /**
     * Spelled without the underscore that OWNER_ZUID has in the agent tables.
     */
    public static final String OWNERZUID = "OWNERZUID";
    public static final int OWNERZUID_IDX = 14;

    public static final String THREAD_POOL_NAME = "THREAD_POOL_NAME";
    public static final int THREAD_POOL_NAME_IDX = 15;

}
