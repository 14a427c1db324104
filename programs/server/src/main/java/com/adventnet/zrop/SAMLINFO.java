/*
 * Names one table and sixteen of its columns, each column as a string equal to its field name
 * alongside a position from 1 to 16 that follows declaration order. Every value is a compile-time
 * constant, so Java inlines it into the classes that read it, and a changed name or position takes
 * effect there only after they are recompiled. The table name keeps the same upper-case spelling
 * as the class.
 */
package com.adventnet.zrop;

/*
*This class represents the table block and populates the column values of SAMLINFO table
*/
public final class SAMLINFO {
	public static final String  TABLE = "SAMLINFO";
	public static final String  ID = "ID";
	public static final int ID_IDX = 1;
	/**
	 * Positions are consecutive, so a new column placed between two others would push each later
	 * index up by one.
	 */
	public static final String  PROD_ID = "PROD_ID";
	public static final int PROD_ID_IDX = 2;
	public static final String  ENABLE_SSO = "ENABLE_SSO";
	public static final int ENABLE_SSO_IDX = 3;
	public static final String  LOGIN_URL = "LOGIN_URL";
	public static final int LOGIN_URL_IDX = 4;
	public static final String  LOGOUT_URL = "LOGOUT_URL";
	public static final int LOGOUT_URL_IDX = 5;
	public static final String  CHNG_PASSWORD_URL = "CHNG_PASSWORD_URL";
	public static final int CHNG_PASSWORD_URL_IDX = 6;
	public static final String  ORG_ID = "ORG_ID";
	public static final int ORG_ID_IDX = 7;
	public static final String  ORG_NAME = "ORG_NAME";
	public static final int ORG_NAME_IDX = 8;
	public static final String  DOMAIN_NAME = "DOMAIN_NAME";
	public static final int DOMAIN_NAME_IDX = 9;
	public static final String  USER_EMAIL = "USER_EMAIL";
	public static final int USER_EMAIL_IDX = 10;
	public static final String  USER_PASSWORD = "USER_PASSWORD";
	public static final int USER_PASSWORD_IDX = 11;
	public static final String  ALGORITHM = "ALGORITHM";
	public static final int ALGORITHM_IDX = 12;
	public static final String  IMAGE_PATH = "IMAGE_PATH";
	public static final int IMAGE_PATH_IDX = 13;
	public static final String  PKEY_NAME = "PKEY_NAME";
	public static final int PKEY_NAME_IDX = 14;
	public static final String  INSTANCE_ID = "INSTANCE_ID";
	public static final int INSTANCE_ID_IDX = 15;
	/**
	 * IS_ACTIVE holds the last position, 16, which matches the number of columns listed.
	 */
	public static final String  IS_ACTIVE = "IS_ACTIVE";
	public static final int IS_ACTIVE_IDX = 16;
	 private SAMLINFO() {
		//This class is not instantiated
	}
}
