package com.adventnet.zrop;

/**
 * Mapping class for table ZAOPPregenQueue
 **/

public final class ZAOPPREGENQUEUE
{
    /**
     * The table name of this class
     **/
    public static final String TABLE = "ZAOPPregenQueue";

    /**
     * Each column name is paired with its 1-based position in the _IDX constant. Keep them in step
     * with the table's column order.
     */
    public static final String ID = "ID";

    /**
     * The index position of the column ID in the table.
     **/
    public static final int ID_IDX = 1;

    public static final String CLUSTER_ID = "CLUSTER_ID";

    /**
     * The index position of the column CLUSTER_ID in the table.
     **/
    public static final int CLUSTER_ID_IDX = 2;

    public static final String QUEUE_TYPE = "QUEUE_TYPE";

    /**
     * The index position of the column QUEUE_TYPE in the table.
     **/
    public static final int QUEUE_TYPE_IDX = 3;

    public static final String JOB_KEY = "JOB_KEY";

    /**
     * The index position of the column JOB_KEY in the table.
     **/
    public static final int JOB_KEY_IDX = 4;

    public static final String JOB_HASH = "JOB_HASH";

    /**
     * The index position of the column JOB_HASH in the table.
     **/
    public static final int JOB_HASH_IDX = 5;

    public static final String JOB = "JOB";

    /**
     * The index position of the column JOB in the table.
     **/
    public static final int JOB_IDX = 6;

    public static final String SCHEDULED_TIME = "SCHEDULED_TIME";

    /**
     * The index position of the column SCHEDULED_TIME in the table.
     **/
    public static final int SCHEDULED_TIME_IDX = 7;

    public static final String EXPIRY_TIME = "EXPIRY_TIME";

    /**
     * The index position of the column EXPIRY_TIME in the table.
     **/
    public static final int EXPIRY_TIME_IDX = 8;


/**
 * Holds constants only and cannot be instantiated.
 */
private ZAOPPREGENQUEUE(){}
}
