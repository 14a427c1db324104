package com.adventnet.zoho.db.data;

public class SlowQueryConstants {
    public static final String READ_MAXTIME = "READ_MAXTIME";
}
