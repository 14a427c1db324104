package com.adventnet.zrop;

/*
*This class represents the table block and populates the column values of ZRCloudDBDataSource_ext table
*/
public final class ZRCLOUDDBDATASOURCE_EXT {
	/**
	 * The table name ends in lower-case "_ext"; the two columns sit at positions 1 and 2.
	 */
	public static final String  TABLE = "ZRCloudDBDataSource_ext";
	public static final String  CONNECTIONID = "CONNECTIONID";
	public static final int CONNECTIONID_IDX = 1;
	public static final String  AGENTID = "AGENTID";
	public static final int AGENTID_IDX = 2;
	 private ZRCLOUDDBDATASOURCE_EXT() {
		//This class is not instantiated
	}
}
