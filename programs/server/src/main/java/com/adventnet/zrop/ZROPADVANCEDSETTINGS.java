package com.adventnet.zrop;

/*
*This class represents the table block and populates the column values of ZROPADVANCEDSETTINGS table
*/
public final class ZROPADVANCEDSETTINGS {
	/**
	 * Same ID, KEY, VAL layout as ZROPADDONSETTINGS; the value column is VAL, not VALUE.
	 */
	public static final String  TABLE = "ZROPADVANCEDSETTINGS";
	public static final String  ID = "ID";
	public static final int ID_IDX = 1;
	public static final String  KEY = "KEY";
	public static final int KEY_IDX = 2;
	public static final String  VAL = "VAL";
	public static final int VAL_IDX = 3;
	 private ZROPADVANCEDSETTINGS() {
		//This class is not instantiated
	}
}
