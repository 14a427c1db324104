package com.adventnet.zrop;

/*
*This class represents the table block and populates the column values of ZDBUSERSESSIONMAP table
*/
public final class ZDBUSERSESSIONMAP {
	/**
	 * Four columns at 1-based positions; SESSIONID is third here, unlike its position 1 in
	 * ZDBSESSIONDETAILS.
	 */
	public static final String  TABLE = "ZDBUSERSESSIONMAP";
	public static final String  USERID = "USERID";
	public static final int USERID_IDX = 1;
	public static final String  TICKET = "TICKET";
	public static final int TICKET_IDX = 2;
	public static final String  SESSIONID = "SESSIONID";
	public static final int SESSIONID_IDX = 3;
	public static final String  ISVALID = "ISVALID";
	public static final int ISVALID_IDX = 4;
	 private ZDBUSERSESSIONMAP() {
		//This class is not instantiated
	}
}
