/*
 * Names the ZDBAgent table and its fourteen columns, each column-name string paired with an index
 * from 1 to 14 in declaration order. Several of these column names recur in the other agent tables
 * of this package at different indexes. An index is therefore tied to this class's TABLE and
 * cannot be reused for another table.
 */
package com.adventnet.zragent;

public final class ZDBAGENT
{


	private ZDBAGENT()
	{
		
	}

	//Table Name
	public static final String TABLE="ZDBAgent";
	
	//Index - 1
	public static final String ID="ID";
	public static final int ID_IDX=1;
	
	//Index - 2
	public static final String AGENT_KEY="AGENT_KEY";
	public static final int AGENT_KEY_IDX=2;
	
	//Index - 3
	public static final String HOST_NAME="HOST_NAME";
	public static final int HOST_NAME_IDX=3;
	
	//Index - 4
	public static final String DISPLAY_NAME="DISPLAY_NAME";
	public static final int DISPLAY_NAME_IDX=4;
	
	//Index - 5
	public static final String AGENT_STATUS="AGENT_STATUS";
	public static final int AGENT_STATUS_IDX=5;
	
	//Index - 6
	public static final String OWNER_ZUID="OWNER_ZUID";
	/**
	 * OWNER_ZUID sits at 6 here, but at 4 in ZDBAGENTSHAREINFO and at 3 in ZDBSHAREDAGENT.
	 */
	public static final int OWNER_ZUID_IDX=6;
	
	//Index - 7
	public static final String CREATED_TIME="CREATED_TIME";
	public static final int CREATED_TIME_IDX=7;
	
	//Index - 8
	public static final String IS_PUBLIC="IS_PUBLIC";
	public static final int IS_PUBLIC_IDX=8;
	
	//Index - 9
	public static final String CATEGORY="CATEGORY";
	public static final int CATEGORY_IDX=9;
	
	//Index - 10
	public static final String VERSION="VERSION";
	public static final int VERSION_IDX=10;
	
	//Index - 11
	public static final String DESCRIPTION="DESCRIPTION";
	public static final int DESCRIPTION_IDX=11;

	//Index - 12
	public static final String UPDATED_TIME="UPDATED_TIME";
	public static final int UPDATED_TIME_IDX=12;

	//Index - 13
	public static final String TIMEZONE="TIMEZONE";
	public static final int TIMEZONE_IDX=13;

	//Index - 14
	public static final String AUTOUPGRADE="AUTOUPGRADE";
	/**
	 * This is the highest index, so a new column would take 15.
	 */
	public static final int AUTOUPGRADE_IDX=14;

}
