/*
 * Names the Google_Business table and its columns as string constants, and the private constructor
 * blocks instances. EMAIL, REFRESHTOKEN and ACCESSTOKEN map to ENC_ prefixed column strings, so
 * those field names are not the stored names.
 */
package com.zoho.gadgets.server.db;

public class GOOGLEBUSINESS
{
	private GOOGLEBUSINESS(){}

	public static final String TABLE="Google_Business";
	public static final String TOKENID="TOKENID";
	public static final String ZUID="ZUID";
	public static final String ZSERVICE="ZSERVICE";
	public static final String EMAIL="ENC_EMAIL";
	public static final String SCOPES="SCOPES";
	public static final String REFRESHTOKEN="ENC_REFRESHTOKEN";
	public static final String REFTOKENTIME="REFTOKENTIME";
	public static final String ACCESSTOKEN="ENC_ACCESSTOKEN";
	public static final String ACCTOKENTIME="ACCTOKENTIME";
	public static final String IPADDRESS="IPADDRESS";
	public static final String DETAILS="DETAILS";
	
}
