/*
 * Names a second table and its nine columns as string constants with 1-based positions, in the
 * same name-plus-index layout as the mail configuration constants.
 */
package com.adventnet.zrop;

public final class ZROPMAILOAUTHINFO
{
	private ZROPMAILOAUTHINFO() {	}
	
	/**
	 * The table string is mixed case, while every column string here is upper case and equals its
	 * constant's name.
	 */
	public static final String TABLE = "ZROPMailOAuthInfo";
	
	public static final String ID = "ID";
	public static final int ID_IDX = 1;
	
	public static final String CLIENTID = "CLIENTID";
	public static final int CLIENTID_IDX = 2;
	
	public static final String CLIENTSECRET = "CLIENTSECRET";
	public static final int CLIENTSECRET_IDX = 3;
	
	public static final String AUTHURL = "AUTHURL";
	public static final int AUTHURL_IDX = 4;
	
	public static final String TOKENURL = "TOKENURL";
	public static final int TOKENURL_IDX = 5;
	
	public static final String SCOPE = "SCOPE";
	public static final int SCOPE_IDX = 6;
	
	public static final String REFRESHTOKEN = "REFRESHTOKEN";
	public static final int REFRESHTOKEN_IDX = 7;

	public static final String ACCESSTOKEN = "ACCESSTOKEN";
	public static final int ACCESSTOKEN_IDX = 8;
	
	/**
	 * Index 9 is the last, so the indices run 1 to 9 with no gaps.
	 */
	public static final String ACCESSTOKENEXPIRY = "ACCESSTOKENEXPIRY";
	public static final int ACCESSTOKENEXPIRY_IDX = 9;
}
