/*
 * Gives a table name and ten columns, each a name string matching its field name with a position
 * from 1 to 10 in declaration order. These compile-time constants are copied into their callers at
 * compile time, so altering one requires those callers to be rebuilt.
 */
package com.adventnet.zrop;

/*
*This class represents the table block and populates the column values of ZDBSESSIONDETAILS table
*/
public final class ZDBSESSIONDETAILS {
	public static final String  TABLE = "ZDBSESSIONDETAILS";
	public static final String  SESSIONID = "SESSIONID";
	public static final int SESSIONID_IDX = 1;
	/**
	 * The same CREATEDTIME spelling is used in the KMS_PAYLOAD tables, but there it sits at 8 or 9
	 * rather than 2, so the index must come from this class.
	 */
	public static final String  CREATEDTIME = "CREATEDTIME";
	public static final int CREATEDTIME_IDX = 2;
	public static final String  IP = "IP";
	public static final int IP_IDX = 3;
	public static final String  OS = "OS";
	public static final int OS_IDX = 4;
	public static final String  OSCSS = "OSCSS";
	public static final int OSCSS_IDX = 5;
	public static final String  BROWSER = "BROWSER";
	public static final int BROWSER_IDX = 6;
	public static final String  BROWSERCSS = "BROWSERCSS";
	public static final int BROWSERCSS_IDX = 7;
	public static final String  PLATFORM = "PLATFORM";
	public static final int PLATFORM_IDX = 8;
	public static final String  PLATFORMCSS = "PLATFORMCSS";
	public static final int PLATFORMCSS_IDX = 9;
	public static final String  AUTHTOKEN = "AUTHTOKEN";
	public static final int AUTHTOKEN_IDX = 10;
	 private ZDBSESSIONDETAILS() {
		//This class is not instantiated
	}
}
