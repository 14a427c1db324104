/*
 * Gives one table's name and its nine columns, each with a name string matching the field name and
 * a position from 1 to 9 in declaration order. Being static final literals, the values are inlined
 * wherever they are used, so editing one means recompiling the code that reads it.
 */
package com.adventnet.zrop;

/*
*This class represents the table block and populates the column values of KMS_KeyStore table
*/
public final class KMS_KEYSTORE {
	public static final String  TABLE = "KMS_KeyStore";
	public static final String  KEY_TOKEN = "KEY_TOKEN";
	/**
	 * The positions run without gaps, so a column inserted here would shift the index of every
	 * column after it.
	 */
	public static final int KEY_TOKEN_IDX = 1;
	public static final String  ENCRYPTED_KEY = "ENCRYPTED_KEY";
	public static final int ENCRYPTED_KEY_IDX = 2;
	public static final String  ENCRYPTED_IV = "ENCRYPTED_IV";
	public static final int ENCRYPTED_IV_IDX = 3;
	public static final String  KEY_HASH = "KEY_HASH";
	public static final int KEY_HASH_IDX = 4;
	public static final String  IV_HASH = "IV_HASH";
	public static final int IV_HASH_IDX = 5;
	public static final String  CREATED_TIME = "CREATED_TIME";
	public static final int CREATED_TIME_IDX = 6;
	public static final String  VERSION = "VERSION";
	public static final int VERSION_IDX = 7;
	public static final String  MASTER_ID = "MASTER_ID";
	public static final int MASTER_ID_IDX = 8;
	public static final String  ALGORITHM = "ALGORITHM";
	public static final int ALGORITHM_IDX = 9;
	 private KMS_KEYSTORE() {
		//This class is not instantiated
	}
}
