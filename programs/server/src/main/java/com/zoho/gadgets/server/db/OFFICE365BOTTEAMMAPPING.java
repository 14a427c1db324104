/*
 * Names the Office365BotTeamMapping table and its columns as constants. TEAMID and TEAMDETAILS map
 * to ENC_ prefixed column strings.
 */
package com.zoho.gadgets.server.db;

public class OFFICE365BOTTEAMMAPPING {

	public static final String TABLE = "Office365BotTeamMapping";
	public static final String TOKENID = "TOKENID";
	public static final String ZUID = "ZUID";
	public static final String TEAMID = "ENC_TEAMID";
	public static final String ZSERVICE = "ZSERVICE";
	public static final String TEAMDETAILS = "ENC_TEAMDETAILS";
	public static final String LAST_USAGE_TIME = "LAST_USAGE_TIME";
	
}
