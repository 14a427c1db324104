/*
 * Names the APMDBInfo table and its ten columns, with indexes 1 to 10 in declaration order.
 * Columns 1 to 7, from CONNDBINFOID through BUILDNUMBER, have the same names and indexes as in
 * OPMDBINFO.
 */
package com.adventnet.zrop;

public final class APMDBINFO
{


	private APMDBINFO()
	{
		
	}

	//Table Name
	public static final String TABLE = "APMDBInfo";
	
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
	public static final String PREAPMBUILDNUMBER = "PREAPMBUILDNUMBER";
	/**
	 * PREAPMBUILDNUMBER and PREAPLUSBUILDNUMBER take indexes 8 and 9. This pushes INITIALSYNCFROM
	 * to 10 here, against 8 in OPMDBINFO, so its index must come from the class of the table being
	 * read.
	 */
	public static final int PREAPMBUILDNUMBER_IDX = 8;
	
	//Index - 9
	public static final String PREAPLUSBUILDNUMBER = "PREAPLUSBUILDNUMBER";
	public static final int PREAPLUSBUILDNUMBER_IDX = 9;
	
	//Index - 10
	public static final String INITIALSYNCFROM = "INITIALSYNCFROM";
	public static final int INITIALSYNCFROM_IDX = 10;
	
	
	
}
