package com.adventnet.zrop;

/*
*This class represents the table block and populates the column values of ZAUIViewAccessTime table
*/
public final class ZAUIVIEWACCESSTIME {
	/**
	 * Shares OBJID and LAST_ACCESS_TIME at positions 1 and 2 with ZAUIRecentlyAccessedViews, and
	 * adds IS_EXCLUDED at 3.
	 */
	public static final String  TABLE = "ZAUIViewAccessTime";
	public static final String  OBJID = "OBJID";
	public static final int OBJID_IDX = 1;
	public static final String  LAST_ACCESS_TIME = "LAST_ACCESS_TIME";
	public static final int LAST_ACCESS_TIME_IDX = 2;
	public static final String  IS_EXCLUDED = "IS_EXCLUDED";
	public static final int IS_EXCLUDED_IDX = 3;
	 private ZAUIVIEWACCESSTIME() {
		//This class is not instantiated
	}
}
