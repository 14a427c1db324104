package com.adventnet.zrop;

/*
*This class represents the table block and populates the column values of ZROPIntegRuntimeProps table
*/
public final class ZROPINTEGRUNTIMEPROPS {
	/**
	 * There is no ID column; CONNDBINFOID comes first, then PROP and VALUE, at positions 1 to 3.
	 */
	public static final String  TABLE = "ZROPIntegRuntimeProps";
	public static final String  CONNDBINFOID = "CONNDBINFOID";
	public static final int CONNDBINFOID_IDX = 1;
	public static final String  PROP = "PROP";
	public static final int PROP_IDX = 2;
	public static final String  VALUE = "VALUE";
	public static final int VALUE_IDX = 3;
	 private ZROPINTEGRUNTIMEPROPS() {
		//This class is not instantiated
	}
}
