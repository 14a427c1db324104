/*
 * Lists one table's name and nine columns, each as a name string matching its field name plus a
 * position from 1 to 9 in declaration order. All are compile-time constants, which Java inlines
 * into the classes that use them.
 */
package com.adventnet.zrop;

/*
*This class represents the tableblock and populates the column values of KMS_PAYLOAD_KeypairStore table
*/
public final class KMS_PAYLOAD_KEYPAIRSTORE {
	public static final String  TABLE = "KMS_PAYLOAD_KeypairStore";
	public static final String  ID = "ID";
	public static final int ID_IDX = 1;
	public static final String  KEY_LABEL = "KEY_LABEL";
	public static final int KEY_LABEL_IDX = 2;
	public static final String  ENC_PRIVATEKEY = "ENC_PRIVATEKEY";
	public static final int ENC_PRIVATEKEY_IDX = 3;
	public static final String  ENC_PUBLICKEY = "ENC_PUBLICKEY";
	public static final int ENC_PUBLICKEY_IDX = 4;
	/**
	 * MASTER_ID sits at position 5 here but at 8 in KMS_KEYSTORE, so an index constant only fits
	 * the TABLE of its own class.
	 */
	public static final String  MASTER_ID = "MASTER_ID";
	public static final int MASTER_ID_IDX = 5;
	public static final String  ALGORITHM = "ALGORITHM";
	public static final int ALGORITHM_IDX = 6;
	public static final String  KEY_SIZE = "KEY_SIZE";
	public static final int KEY_SIZE_IDX = 7;
	public static final String  CREATEDTIME = "CREATEDTIME";
	public static final int CREATEDTIME_IDX = 8;
	public static final String  LASTMODIFIEDTIME = "LASTMODIFIEDTIME";
	public static final int LASTMODIFIEDTIME_IDX = 9;
	 private KMS_PAYLOAD_KEYPAIRSTORE() {
		//This class is not instantiated
	}
}
