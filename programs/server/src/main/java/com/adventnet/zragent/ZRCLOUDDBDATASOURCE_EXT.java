/*
 * Names the two-column ZRCloudDBDataSource_ext table. Its AGENTID column is spelled without the
 * underscore that AGENT_ID has in the other agent tables.
 */
package com.adventnet.zragent;

public final class ZRCLOUDDBDATASOURCE_EXT
{


	private ZRCLOUDDBDATASOURCE_EXT()
	{
		
	}

	//Table Name
	public static final String TABLE="ZRCloudDBDataSource_ext";

	//Index - 1
	public static final String CONNECTIONID="CONNECTIONID";
	public static final int CONNECTIONID_IDX=1;

	//Index - 2
	public static final String AGENTID="AGENTID";
	public static final int AGENTID_IDX=2;

}
