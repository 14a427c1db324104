/*
 * Names one table and eight columns, pairing each name string, equal to its field name, with a
 * position from 1 to 8 in declaration order. As compile-time constants these values are inlined
 * into their readers, which must be recompiled after any change.
 */
package com.adventnet.zrop;

/*
*This class represents the table block and populates the column values of ZROPLicenseList table
*/
public final class ZROPLICENSELIST {
	public static final String  TABLE = "ZROPLicenseList";
	public static final String  ID = "ID";
	public static final int ID_IDX = 1;
	public static final String  LICENSE_TYPE = "LICENSE_TYPE";
	public static final int LICENSE_TYPE_IDX = 2;
	public static final String  LICENSE_EDITION = "LICENSE_EDITION";
	public static final int LICENSE_EDITION_IDX = 3;
	public static final String  VALIDITY_DAYS = "VALIDITY_DAYS";
	public static final int VALIDITY_DAYS_IDX = 4;
	public static final String  AMS_VALIDITY = "AMS_VALIDITY";
	public static final int AMS_VALIDITY_IDX = 5;
	public static final String  LICENSE_VALIDITY = "LICENSE_VALIDITY";
	public static final int LICENSE_VALIDITY_IDX = 6;
	/**
	 * APPLIED_AT and APPLIED_BY take the last two positions, 7 and 8.
	 */
	public static final String  APPLIED_AT = "APPLIED_AT";
	public static final int APPLIED_AT_IDX = 7;
	public static final String  APPLIED_BY = "APPLIED_BY";
	public static final int APPLIED_BY_IDX = 8;
	 private ZROPLICENSELIST() {
		//This class is not instantiated
	}
}
