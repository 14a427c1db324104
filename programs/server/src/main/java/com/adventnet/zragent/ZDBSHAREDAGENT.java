/*
 * Names the ZDBSharedAgent table and its five columns, with indexes 1 to 5. Here AGENT_ID is index
 * 1 and OWNER_ZUID is index 3, against 2 and 4 in ZDBAGENTSHAREINFO, so indexes from one class
 * cannot be used for another.
 */
package com.adventnet.zragent;

public final class ZDBSHAREDAGENT
{


	private ZDBSHAREDAGENT()
	{
		
	}

	//Table Name
	public static final String TABLE="ZDBSharedAgent";
	
	//Index 1
	public static final String AGENT_ID="AGENT_ID";
	public static final int AGENT_ID_IDX=1;
	
	//Index 2
	public static final String AGENT_DISPLAY_NAME="AGENT_DISPLAY_NAME";
	public static final int AGENT_DISPLAY_NAME_IDX=2;
	
	//Index 3
	public static final String OWNER_ZUID="OWNER_ZUID";
	public static final int OWNER_ZUID_IDX=3;
	
	//Index 4
	public static final String IS_PUBLIC="IS_PUBLIC";
	public static final int IS_PUBLIC_IDX=4;
	
	//Index 5
	public static final String AGENT_STATUS="AGENT_STATUS";
	public static final int AGENT_STATUS_IDX=5;

}
