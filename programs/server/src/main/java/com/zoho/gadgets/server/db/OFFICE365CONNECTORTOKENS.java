/*
 * Names the Office365ConnectorTokens table and its columns as constants. It declares no id column,
 * and EMAIL, USEROBJID and both token constants map to ENC_ prefixed strings.
 */
package com.zoho.gadgets.server.db;

public class OFFICE365CONNECTORTOKENS {

	public static final String TABLE="Office365ConnectorTokens";
	public static final String EMAIL="ENC_EMAIL";
	public static final String USEROBJID="ENC_USEROBJID";
	public static final String REFRESHTOKEN="ENC_REFRESHTOKEN";
	public static final String FIRSTACCESSTIME="FIRSTACCESSTIME";
	public static final String ZUID="ZUID";
	public static final String ACCESSTOKEN="ENC_ACCESSTOKEN";
	public static final String LASTACCESSTIME="LASTACCESSTIME";
	public static final String ZSERVICE="ZSERVICE";

}
