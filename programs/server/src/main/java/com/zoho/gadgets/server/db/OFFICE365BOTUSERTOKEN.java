/*
 * Names the Office365BotUserTokens table and its columns as constants. The table string is plural
 * while the class name is singular, and ACCESSTOKEN, REFRESHTOKEN and DETAILS map to ENC_ prefixed
 * columns.
 */
package com.zoho.gadgets.server.db;

public class OFFICE365BOTUSERTOKEN {
	
	public static final String TABLE = "Office365BotUserTokens";
	public static final String TOKENID = "TOKENID";
	public static final String AAD_ID = "AAD_ID";
	public static final String FIRSTACCESSTIME = "FIRSTACCESSTIME";
	public static final String ZUID = "ZUID";
	public static final String ACCESSTOKEN = "ENC_ACCESSTOKEN";
	public static final String REFRESHTOKEN = "ENC_REFRESHTOKEN";
	public static final String LASTACCESSTIME = "LASTACCESSTIME";
	public static final String ZSERVICE = "ZSERVICE";
	public static final String DETAILS = "ENC_DETAILS";
	

}
