/*
 * Names a database table and its seventeen columns as string constants, each paired with an int
 * giving the column's position. Positions start at 1 and rise by one in declared order, so a
 * column can be addressed by name or by index.
 */
package com.adventnet.zrop;

public final class ZROPMAILCONFIG 
{
	/**
	 * The private constructor stops instances, since the class holds only static constants.
	 */
	private ZROPMAILCONFIG() {	}

	/**
	 * The table string is upper case but most column strings are camel case, so values differ in
	 * case from their constant names.
	 */
	public static final String TABLE = "ZROPMAILCONFIG";

	public static final String ID = "ID";
	public static final int ID_IDX = 1;

	public static final String HOST = "host";
	public static final int HOST_IDX = 2;

	public static final String PORT = "port";
	public static final int PORT_IDX = 3;

	public static final String TYPE = "type";
	public static final int TYPE_IDX = 4;

	public static final String ISSSL = "isSSL";
	public static final int ISSSL_IDX = 5;

	public static final String ISTLS = "isTLS";
	public static final int ISTLS_IDX = 6;

	public static final String AUTHREQUIRED = "authRequired";
	public static final int AUTHREQUIRED_IDX = 7;

	public static final String USERNAME = "username";
	public static final int USERNAME_IDX = 8;

	public static final String PASSWORD = "password";
	public static final int PASSWORD_IDX = 9;

	public static final String ADMINEMAIL = "adminEmail";
	public static final int ADMINEMAIL_IDX = 10;

	public static final String LASTMODIFIEDBY = "lastModifiedBy";
	public static final int LASTMODIFIEDBY_IDX = 11;

	public static final String LASTMODIFIEDTIME = "lastModifiedTime";
	public static final int LASTMODIFIEDTIME_IDX = 12;

	public static final String OAUTHINFOID = "oauthInfoId";
	public static final int OAUTHINFOID_IDX = 13;

	public static final String CONNECTIONURL = "connectionURL";
	public static final int CONNECTIONURL_IDX = 14;

	public static final String MODE = "mode";
	public static final int MODE_IDX = 15;

	public static final String AUTHTYPE = "authType";
	public static final int AUTHTYPE_IDX = 16;

	/**
	 * useUserEmail sits at index 17, which equals the column count, so a new column would take 18.
	 */
	public static final String USEUSEREMAIL = "useUserEmail";
	public static final int USEUSEREMAIL_IDX = 17;

}
