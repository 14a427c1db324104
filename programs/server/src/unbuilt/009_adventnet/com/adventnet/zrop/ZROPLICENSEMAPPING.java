package com.adventnet.zrop;

/*
*This class represents the table block and populates the column values of ZROPLicenseMapping table
*/
public final class ZROPLICENSEMAPPING {
	/**
	 * Four columns, 1-based. COMPONENTVALUE has no underscore, while COMPONENT_ID has one.
	 */
	public static final String  TABLE = "ZROPLicenseMapping";
	public static final String  ID = "ID";
	public static final int ID_IDX = 1;
	public static final String  LICENSE_ID = "LICENSE_ID";
	public static final int LICENSE_ID_IDX = 2;
	public static final String  COMPONENT_ID = "COMPONENT_ID";
	public static final int COMPONENT_ID_IDX = 3;
	public static final String  COMPONENTVALUE = "COMPONENTVALUE";
	public static final int COMPONENTVALUE_IDX = 4;
	 private ZROPLICENSEMAPPING() {
		//This class is not instantiated
	}
}
