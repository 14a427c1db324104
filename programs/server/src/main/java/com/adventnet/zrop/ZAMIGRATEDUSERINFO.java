package com.adventnet.zrop;

/*
*This class represents the table block and populates the column values of ZAMigratedUserInfo table
*/
public final class ZAMIGRATEDUSERINFO {
	/**
	 * Two columns only: ZUID at position 1 and STATUS at 2.
	 */
	public static final String  TABLE = "ZAMigratedUserInfo";
	public static final String  ZUID = "ZUID";
	public static final int ZUID_IDX = 1;
	public static final String  STATUS = "STATUS";
	public static final int STATUS_IDX = 2;
	 private ZAMIGRATEDUSERINFO() {
		//This class is not instantiated
	}
}
