/*
 * Names the Office365ServiceAppTokens table and its columns as constants. ZSERVICE and SERVICE are
 * two distinct columns, and DOMAINGUID maps to ENC_DOMAIN_GUID and AUTHSTATE to AUTH_STATE, so
 * field and column spellings differ.
 */
package com.zoho.gadgets.server.db;

public class OFFICE365SERVICEAPPTOKENS {
	
	public static final String TABLE = "Office365ServiceAppTokens"; 
	public static final String TOKENID = "TOKENID"; 
	public static final String DOMAINNAME = "ENC_DOMAINNAME"; 
	public static final String DOMAINGUID = "ENC_DOMAIN_GUID"; 
	public static final String ADMINZUID = "ADMINZUID"; 
	public static final String ADMINEMAIL = "ENC_ADMINEMAIL"; 
	public static final String ZSERVICE = "ZSERVICE";
	public static final String SERVICE = "SERVICE";
	public static final String ACCESSTOKEN = "ENC_ACCESSTOKEN";
	public static final String ACCESSTOKENTIME = "ACCESSTOKENTIME";
	public static final String IPADDRESS = "IPADDRESS";
	public static final String AUTHSTATE = "AUTH_STATE";
	

}
