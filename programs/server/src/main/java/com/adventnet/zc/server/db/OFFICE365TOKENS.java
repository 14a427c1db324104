/*
 * Names the Office365Tokens table and its columns as string constants for query code. The class is
 * final and has a private constructor, so it can be neither subclassed nor instantiated from
 * outside.
 */
package com.adventnet.zc.server.db;

public final class OFFICE365TOKENS { 

public static final String TABLE = "Office365Tokens";
public static final String TOKENID = "TOKENID";
public static final String ZUID = "ZUID";
public static final String ENC_REFRESHTOKEN = "ENC_REFRESHTOKEN";
public static final String REFRESHTOKENTIME = "REFRESHTOKENTIME";
public static final String IPADDRESS = "IPADDRESS";
public static final String ZSERVICE = "ZSERVICE";
public static final String ENC_EMAIL_ADDRESS = "ENC_EMAIL_ADDRESS";
/**
 * The Graph and Outlook access tokens each have their own value column and time column, apart from
 * the refresh token's time column.
 */
public static final String GRAPH_ACCESSTOKEN = "GRAPH_ACCESSTOKEN";
public static final String OUTLOOK_ACCESSTOKEN = "OUTLOOK_ACCESSTOKEN";
public static final String GRAPH_ACCESSTOKEN_TIME = "GRAPH_ACCESSTOKEN_TIME";
public static final String OUTLOOK_ACCESSTOKEN_TIME = "OUTLOOK_ACCESSTOKEN_TIME";
public static final String LAST_ACCESS_TIME = "LAST_ACCESS_TIME";
public static final String AAD_ID = "AAD_ID";

private OFFICE365TOKENS() 
{
      /// Avoid object creation
  }
}
