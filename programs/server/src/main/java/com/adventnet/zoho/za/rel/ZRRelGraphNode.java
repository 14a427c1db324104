package com.adventnet.zoho.za.rel;

/**
 * A table in the graph of a database's relations, with its distance (level) from the tables a walk
 * started from.
 */
public class ZRRelGraphNode
{
	private final Long tableId;
	private final Long objId;
	private final String tableName;
	private final int level;

	public ZRRelGraphNode(Long tableId, Long objId, String tableName, int level)
	{
		this.tableId = tableId;
		this.objId = objId;
		this.tableName = tableName;
		this.level = level;
	}

	public Long getTableId()
	{
		return tableId;
	}

	/** The object id of the table. */
	public Long getObjId()
	{
		return objId;
	}

	public String getTableName()
	{
		return tableName;
	}

	public int getLevel()
	{
		return level;
	}
}
