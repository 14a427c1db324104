package com.adventnet.zrop;

/*
*This class represents the table block and populates the column values of DBServerContentCache table
*/
public final class DBSERVERCONTENTCACHE {
	/**
	 * Column name strings must match the table definition exactly; the _IDX values are 1-based
	 * positions, running from 1 to 7 here.
	 */
	public static final String  TABLE = "DBServerContentCache";
	public static final String  CACHE_ID = "CACHE_ID";
	public static final int CACHE_ID_IDX = 1;
	public static final String  KEY = "KEY";
	public static final int KEY_IDX = 2;
	public static final String  VALUE = "VALUE";
	public static final int VALUE_IDX = 3;
	public static final String  CACHEGENTIME = "CACHEGENTIME";
	public static final int CACHEGENTIME_IDX = 4;
	public static final String  LASTACCESSTIME = "LASTACCESSTIME";
	public static final int LASTACCESSTIME_IDX = 5;
	public static final String  IS_TEMP = "IS_TEMP";
	public static final int IS_TEMP_IDX = 6;
	public static final String  KEEP_ALIVE_TIME = "KEEP_ALIVE_TIME";
	public static final int KEEP_ALIVE_TIME_IDX = 7;
	 private DBSERVERCONTENTCACHE() {
		//This class is not instantiated
	}
}
