package com.adventnet.zrop;

/*
*This class represents the table block and populates the column values of PRODUCTINFO table
*/
public final class PRODUCTINFO {
	/**
	 * Three columns at 1-based positions 1 to 3; the class name equals the table name.
	 */
	public static final String  TABLE = "PRODUCTINFO";
	public static final String  ID = "ID";
	public static final int ID_IDX = 1;
	public static final String  NAME = "NAME";
	public static final int NAME_IDX = 2;
	public static final String  IS_ME = "IS_ME";
	public static final int IS_ME_IDX = 3;
	 private PRODUCTINFO() {
		//This class is not instantiated
	}
}
