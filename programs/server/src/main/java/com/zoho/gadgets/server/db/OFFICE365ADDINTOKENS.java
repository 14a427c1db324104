/*
 * Names the Office365AddinTokens table and its columns as string constants, with no state or
 * behavior. MSUSERID, REFRESHTOKEN and ACCESSTOKEN map to ENC_ prefixed column strings, while
 * EMAIL_ID, SSO_USER and IDP_EMAIL keep plain names equal to their fields.
 */
package com.zoho.gadgets.server.db;

public class OFFICE365ADDINTOKENS {
	
	public static final String TABLE = "Office365AddinTokens";
	public static final String TOKENID = "TOKENID";
	public static final String ZUID = "ZUID";
	public static final String ZSERVICE = "ZSERVICE";
	public static final String MSUSERID = "ENC_MSUSERID";
	public static final String REFRESHTOKEN = "ENC_REFRESHTOKEN";
	public static final String ACCESSTOKEN = "ENC_ACCESSTOKEN";
	public static final String FIRSTACCESSTIME = "FIRSTACCESSTIME";
	public static final String LASTACCESSTIME = "LASTACCESSTIME";
	public static final String IPADDRESS = "IPADDRESS";
	public static final String ADDINTYPE = "ADDINTYPE";
	public static final String DETAILS = "DETAILS";
	public static final String RESTURL = "RESTURL";
	public static final String EMAIL_ID = "EMAIL_ID";
	public static final String SSO_USER = "SSO_USER";
	public static final String IDP_EMAIL = "IDP_EMAIL";
	

}
