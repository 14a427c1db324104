package com.adventnet.zoho.db.data;

public class SlowQueryConstants {
    public static final long READ_MAXTIME = com.adventnet.zoho.db.qa.MonitorSlowQueries.READ_MAXTIME;
}
