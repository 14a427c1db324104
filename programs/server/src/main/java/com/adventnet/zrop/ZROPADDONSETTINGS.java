package com.adventnet.zrop;

/*
*This class represents the table block and populates the column values of ZROPADDONSETTINGS table
*/
public final class ZROPADDONSETTINGS {
	/**
	 * Same layout as ZROPADVANCEDSETTINGS: ID, KEY and VAL at positions 1 to 3.
	 */
	public static final String  TABLE = "ZROPADDONSETTINGS";
	public static final String  ID = "ID";
	public static final int ID_IDX = 1;
	public static final String  KEY = "KEY";
	public static final int KEY_IDX = 2;
	public static final String  VAL = "VAL";
	public static final int VAL_IDX = 3;
	 private ZROPADDONSETTINGS() {
		//This class is not instantiated
	}
}
