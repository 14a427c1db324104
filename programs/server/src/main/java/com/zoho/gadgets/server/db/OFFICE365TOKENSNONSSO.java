/*
 * Names the Office365TokensNonSSO table and its columns as constants. The class is final with a
 * private constructor, so it is never instantiated or extended.
 */
package com.zoho.gadgets.server.db;

public final class OFFICE365TOKENSNONSSO
{
	
	private OFFICE365TOKENSNONSSO(){}

	public static final String TABLE="Office365TokensNonSSO";
	public static final String TOKENID="TOKENID";
	public static final String ZUID="ZUID";
	public static final String ENC_REFRESHTOKEN="ENC_REFRESHTOKEN";
	public static final String IPADDRESS="IPADDRESS";
	public static final String GRANTEDSCOPES="GRANTEDSCOPES";
	public static final String REQUESTEDSCOPES="REQUESTEDSCOPES";
	public static final String ZSERVICE="ZSERVICE";
	public static final String ENC_EMAIL_ADDRESS="ENC_EMAIL_ADDRESS";
	public static final String REFRESHTOKENTIME = "REFRESHTOKENTIME";
	/**
	 * The Graph and Outlook access tokens each have their own token column and time column, while
	 * the table has a single refresh token column with one REFRESHTOKENTIME.
	 */
	public static final String GRAPH_ACCESSTOKEN="GRAPH_ACCESSTOKEN";
	public static final String OUTLOOK_ACCESSTOKEN="OUTLOOK_ACCESSTOKEN";
	public static final String GRAPH_ACCESSTOKEN_TIME="GRAPH_ACCESSTOKEN_TIME";
	public static final String OUTLOOK_ACCESSTOKEN_TIME="OUTLOOK_ACCESSTOKEN_TIME";
	public static final String LAST_ACCESS_TIME="LAST_ACCESS_TIME";
	public static final String AAD_ID="AAD_ID";
	

}
