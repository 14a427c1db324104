/*
 * Names the ZDBAgentShareInfo table and its five columns, with indexes 1 to 5. AGENT_STATUS is at
 * index 5 in all four agent tables, while AGENT_ID and OWNER_ZUID change position from table to
 * table.
 */
package com.adventnet.zragent;

public final class ZDBAGENTSHAREINFO
{


	private ZDBAGENTSHAREINFO()
	{
		
	}

	//Table Name
	public static final String TABLE="ZDBAgentShareInfo";
	
	//Index - 1
	public static final String ID="ID";
	public static final int ID_IDX=1;
	
	//Index - 2
	public static final String AGENT_ID="AGENT_ID";
	public static final int AGENT_ID_IDX=2;
	
	//Index - 3
	public static final String SHARED_TO_ZUID="SHARED_TO_ZUID";
	public static final int SHARED_TO_ZUID_IDX=3;
	
	//Index - 4
	public static final String OWNER_ZUID="OWNER_ZUID";
	public static final int OWNER_ZUID_IDX=4;

	//Index - 5
	public static final String AGENT_STATUS="AGENT_STATUS";
	public static final int AGENT_STATUS_IDX=5;

}
