/*
 * Names the ZDBDBAgent table and its five columns, with indexes 1 to 5. AGENT_ID, DBID and
 * APPLICATION_ID are separate columns of one row, and AGENT_ID keeps the index 2 it has in
 * ZDBAGENTSHAREINFO.
 */
package com.adventnet.zragent;

public final class ZDBDBAGENT
{


	private ZDBDBAGENT()
	{
		
	}

	//Table Name
	public static final String TABLE="ZDBDBAgent";
	
	//Index - 1
	public static final String ID="ID";
	public static final int ID_IDX=1;
	
	//Index - 2
	public static final String AGENT_ID="AGENT_ID";
	public static final int AGENT_ID_IDX=2;
	
	//Index - 3
	public static final String DBID="DBID";
	public static final int DBID_IDX=3;
	
	//Index - 4
	public static final String APPLICATION_ID="APPLICATION_ID";
	public static final int APPLICATION_ID_IDX=4;
	
	//Index - 5
	public static final String AGENT_STATUS="AGENT_STATUS";
	public static final int AGENT_STATUS_IDX=5;


}
