/*
 * Names the Office365UserDetails table and its columns as string constants.
 */
package com.zoho.gadgets.server.db;

public final class OFFICE365USERDETAILS
{
	/**
	 * Public and empty, so unlike the other final constant holders with private constructors, this
	 * one can be instantiated, though an instance carries no state.
	 */
	public OFFICE365USERDETAILS()
	{
		
	}
	public static final String TABLE="Office365UserDetails";
	public static final String RECORDID="RECORDID";
	public static final String DOMAINNAME="ENC_DOMAINNAME";
	public static final String ADMINEMAIL="ENC_ADMINEMAIL";
	public static final String USERZUID="USERZUID";
	public static final String LASTLOGINTIME="LASTLOGINTIME";
	public static final String USERCOUNT="USERCOUNT";
	public static final String ZSERVICE="ZSERVICE";
	public static final String STATE="STATE";
	public static final String STATETIME="STATETIME";
	public static final String INSTALLATIONTIME="INSTALLATIONTIME";
	public static final String LOGINSOURCE="LOGINSOURCE";
	/**
	 * FS_USERZUID and FS_USERCOUNT name columns separate from USERZUID and USERCOUNT.
	 */
	public static final String FS_USERZUID = "FS_USERZUID";
	public static final String FS_USERCOUNT = "FS_USERCOUNT";
}
