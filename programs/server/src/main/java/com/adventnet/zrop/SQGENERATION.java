package com.adventnet.zrop;

/*
*This class represents the table block and populates the column values of SQGeneration table
*/
public final class SQGENERATION {
	/**
	 * ID is at position 1, and the columns from STARTID to BATCHSIZE follow at 2 to 6; all _IDX
	 * values are 1-based.
	 */
	public static final String  TABLE = "SQGeneration";
	public static final String  ID = "ID";
	public static final int ID_IDX = 1;
	public static final String  STARTID = "STARTID";
	public static final int STARTID_IDX = 2;
	public static final String  ENDID = "ENDID";
	public static final int ENDID_IDX = 3;
	public static final String  CURRENTID = "CURRENTID";
	public static final int CURRENTID_IDX = 4;
	public static final String  BATCHNUMBER = "BATCHNUMBER";
	public static final int BATCHNUMBER_IDX = 5;
	public static final String  BATCHSIZE = "BATCHSIZE";
	public static final int BATCHSIZE_IDX = 6;
	 private SQGENERATION() {
		//This class is not instantiated
	}
}
