/*
 * Names the OPMDBInfo table and its eight columns, with indexes 1 to 8 in declaration order. It
 * has APMDBINFO's first seven columns at the same indexes but lacks the two earlier-build-number
 * columns, so INITIALSYNCFROM falls at 8.
 */
package com.adventnet.zrop;

public final class OPMDBINFO
{


	private OPMDBINFO()
	{
		
	}

	//Table Name
	public static final String TABLE = "OPMDBInfo";
	
	//Index - 1
	public static final String CONNDBINFOID = "CONNDBINFOID";
	public static final int CONNDBINFOID_IDX = 1;
	
	//Index - 2
	public static final String HOST = "HOST";
	public static final int HOST_IDX = 2;
	
	//Index - 3
	public static final String PROTOCOL = "PROTOCOL";
	public static final int PROTOCOL_IDX = 3;
	
	//Index - 4
	public static final String PORT = "PORT";
	public static final int PORT_IDX = 4;
	
	//Index - 5
	public static final String APIKEY = "APIKEY";
	public static final int APIKEY_IDX = 5;

	//Index - 6
	public static final String LASTSUCCESSFULTIME = "LASTSUCCESSFULTIME";
	public static final int LASTSUCCESSFULTIME_IDX = 6;
	
	//Index - 7
	public static final String BUILDNUMBER = "BUILDNUMBER";
	public static final int BUILDNUMBER_IDX = 7;
	
	//Index - 8
	public static final String INITIALSYNCFROM = "INITIALSYNCFROM";
	/**
	 * This index is 8, while APMDBINFO.INITIALSYNCFROM_IDX is 10.
	 */
	public static final int INITIALSYNCFROM_IDX = 8;

	

}
