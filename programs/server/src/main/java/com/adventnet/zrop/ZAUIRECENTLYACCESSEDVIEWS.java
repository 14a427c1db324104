package com.adventnet.zrop;

/*
*This class represents the table block and populates the column values of ZAUIRecentlyAccessedViews table
*/
public final class ZAUIRECENTLYACCESSEDVIEWS {
	/**
	 * Same two columns as the first two of ZAUIViewAccessTime, at the same 1-based positions.
	 */
	public static final String  TABLE = "ZAUIRecentlyAccessedViews";
	public static final String  OBJID = "OBJID";
	public static final int OBJID_IDX = 1;
	public static final String  LAST_ACCESS_TIME = "LAST_ACCESS_TIME";
	public static final int LAST_ACCESS_TIME_IDX = 2;
	 private ZAUIRECENTLYACCESSEDVIEWS() {
		//This class is not instantiated
	}
}
