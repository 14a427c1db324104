package com.adventnet.zrop;

/*
*This class represents the table block and populates the column values of ImportSSL_History table
*/
public final class IMPORTSSL_HISTORY {
	/**
	 * TABLE keeps the mixed-case table name while the column names are upper case; positions run
	 * from 1 to 5.
	 */
	public static final String  TABLE = "ImportSSL_History";
	public static final String  ID = "ID";
	public static final int ID_IDX = 1;
	public static final String  IMPORT_TIME = "IMPORT_TIME";
	public static final int IMPORT_TIME_IDX = 2;
	public static final String  IMPORT_DESCRIPTION = "IMPORT_DESCRIPTION";
	public static final int IMPORT_DESCRIPTION_IDX = 3;
	public static final String  IMPORT_BY = "IMPORT_BY";
	public static final int IMPORT_BY_IDX = 4;
	public static final String  IS_IMPORT_SUCCESS = "IS_IMPORT_SUCCESS";
	public static final int IS_IMPORT_SUCCESS_IDX = 5;
	 private IMPORTSSL_HISTORY() {
		//This class is not instantiated
	}
}
