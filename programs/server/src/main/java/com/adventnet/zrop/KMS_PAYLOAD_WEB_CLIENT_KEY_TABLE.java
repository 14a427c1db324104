/*
 * Pairs a table name with ten columns, each given a name string equal to its field name and a
 * position from 1 to 10 in declaration order. The values are compile-time constants that callers
 * receive inlined, so a change needs those callers rebuilt.
 */
package com.adventnet.zrop;

/*
*This class represents the table block and populates the column values of KMS_PAYLOAD_Web_Client_Key_Table table
*/
public final class KMS_PAYLOAD_WEB_CLIENT_KEY_TABLE {
	public static final String  TABLE = "KMS_PAYLOAD_Web_Client_Key_Table";
	public static final String  ID = "ID";
	public static final int ID_IDX = 1;
	public static final String  KEY_LABEL = "KEY_LABEL";
	public static final int KEY_LABEL_IDX = 2;
	public static final String  ENC_PUBLICKEY = "ENC_PUBLICKEY";
	public static final int ENC_PUBLICKEY_IDX = 3;
	public static final String  EXPIRY = "EXPIRY";
	public static final int EXPIRY_IDX = 4;
	public static final String  EXPIRED_TIME = "EXPIRED_TIME";
	public static final int EXPIRED_TIME_IDX = 5;
	/**
	 * Here ALGORITHM (6) comes before MASTER_ID (7), while KMS_PAYLOAD_KEYPAIRSTORE has MASTER_ID
	 * at 5 and ALGORITHM at 6, so the shared column names do not share positions.
	 */
	public static final String  ALGORITHM = "ALGORITHM";
	public static final int ALGORITHM_IDX = 6;
	public static final String  MASTER_ID = "MASTER_ID";
	public static final int MASTER_ID_IDX = 7;
	/**
	 * KEY_SIZE is 8 here but 7 in KMS_PAYLOAD_KEYPAIRSTORE.
	 */
	public static final String  KEY_SIZE = "KEY_SIZE";
	public static final int KEY_SIZE_IDX = 8;
	public static final String  CREATEDTIME = "CREATEDTIME";
	public static final int CREATEDTIME_IDX = 9;
	public static final String  LASTMODIFIEDTIME = "LASTMODIFIEDTIME";
	public static final int LASTMODIFIEDTIME_IDX = 10;
	 private KMS_PAYLOAD_WEB_CLIENT_KEY_TABLE() {
		//This class is not instantiated
	}
}
