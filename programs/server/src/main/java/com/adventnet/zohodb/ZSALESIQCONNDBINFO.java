/*
 * Names a three-column table and pairs each column-name string with an index from 1 to 3.
 * CONNDBINFOID holds index 1 here, as it does in APMDBINFO and OPMDBINFO.
 */
package com.adventnet.zohodb;

public final class ZSALESIQCONNDBINFO
{


	private ZSALESIQCONNDBINFO()
	{
		
	}

	//Table Name
	public static final String TABLE = "ZSalesIQConnDBInfo";
	
	//Index - 1
	public static final String CONNDBINFOID = "CONNDBINFOID";
	public static final int CONNDBINFOID_IDX = 1;
	
	//Index - 2
	public static final String SCREENNAME = "SCREENNAME";
	public static final int SCREENNAME_IDX = 2;
	
	//Index - 3
	public static final String REFRESHTOKEN = "REFRESHTOKEN";
	public static final int REFRESHTOKEN_IDX = 3;
	
	
}
