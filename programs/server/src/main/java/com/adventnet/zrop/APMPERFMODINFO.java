/*
 * Names the APMPerfModInfo table and its four columns, with indexes 1 to 4. Its first column is
 * CONNMODINFOID, a different name from the CONNDBINFOID at index 1 in APMDBINFO and OPMDBINFO.
 */
package com.adventnet.zrop;

public final class APMPERFMODINFO
{


	private APMPERFMODINFO()
	{
		
	}

	//Table Name
	public static final String TABLE = "APMPerfModInfo";
	
	//Index - 1
	public static final String CONNMODINFOID = "CONNMODINFOID";
	public static final int CONNMODINFOID_IDX = 1;
	
	//Index - 2
	public static final String CYCLESTARTTIME = "CYCLESTARTTIME";
	public static final int CYCLESTARTTIME_IDX = 2;
	
	//Index - 3
	public static final String STARTINGRESID = "STARTINGRESID";
	public static final int STARTINGRESID_IDX = 3;
	
	//Index - 4
	public static final String CYCLECOMPSTATUS = "CYCLECOMPSTATUS";
	public static final int CYCLECOMPSTATUS_IDX = 4;
	
}
