package com.adventnet.zrop;

/*
*This class represents the table block and populates the column values of ZROPLicenseComponents table
*/
public final class ZROPLICENSECOMPONENTS {
	/**
	 * Two columns, ID at 1 and COMPONENTSNAME at 2, with the plural spelling kept as the column
	 * name.
	 */
	public static final String  TABLE = "ZROPLicenseComponents";
	public static final String  ID = "ID";
	public static final int ID_IDX = 1;
	public static final String  COMPONENTSNAME = "COMPONENTSNAME";
	public static final int COMPONENTSNAME_IDX = 2;
	 private ZROPLICENSECOMPONENTS() {
		//This class is not instantiated
	}
}
