/*
 * Holds column names shared by several tables, plus the CiscoTokens and GadgetsTrash table names,
 * as string constants.
 */
package com.zoho.gadgets.server.db;

public class TableConstants {

	public static final String RECORDID = "RECORDID";
	public static final String ZUID = "ZUID";
	public static final String ZSERVICE = "ZSERVICE";
	public static final String REFRESHTOKEN = "REFRESHTOKEN";
	public static final String REFRESHTOKEN_TIME = "REFRESHTOKEN_TIME";
	public static final String ACCESSTOKEN = "ACCESSTOKEN";
	public static final String ACCESSTOKEN_TIME = "ACCESSTOKEN_TIME";
	public static final String TOKEN_EXPIRY_TIME = "TOKEN_EXPIRY_TIME";
	
	/**
	 * Table names here carry a TABLE_ prefix, unlike the per-table classes. TABLE_NAME holds the
	 * string TABLE_NAME itself rather than a table's name.
	 */
	public static final String TABLE_CISCOTOKENS="CiscoTokens";
	public static final String TABLE_GADGETSTRASH="GadgetsTrash";
	public static final String CISCO_ID = "CISCO_ID";
	public static final String PRIMARY_IDENTIFIER = "PRIMARY_IDENTIFIER";
	public static final String TABLE_NAME = "TABLE_NAME";
	public static final String DATA = "DATA";
	public static final String RECORD_TIME = "RECORD_TIME";
	public static final String LASTACCESSTIME = "LASTACCESSTIME";

	public static final String DETAILS = "DETAILS";
	public static final String AUTH_STATE = "AUTH_STATE";
	
}
