package com.adventnet.zoho.db.util;

public class ZRStatsThread {
    public Object[] timetaken;

    public Object[] count;
}
