package com.adventnet.zoho.db.util;

/** The time taken and the count of calls of a thread, one slot for each type of ZRStatsUtil.TYPE_ARRAY. */
public class ZRStatsThread {
    public long[] timetaken = new long[ZRStatsUtil.TYPE_ARRAY.length];

    public long[] count = new long[ZRStatsUtil.TYPE_ARRAY.length];
}
