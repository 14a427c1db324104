package com.adventnet.zoho.za.rel.model;

/**
 * A table that a view uses, by name; two of them are equal when their names are.
 */
public class ZRTable
{
	private final String tableName;

	public ZRTable(String tableName)
	{
		this.tableName = tableName;
	}

	public String getTableName()
	{
		return tableName;
	}

	public boolean equals(Object o)
	{
		return o instanceof ZRTable && tableName.equals(((ZRTable) o).tableName);
	}

	public int hashCode()
	{
		return tableName.hashCode();
	}

	public String toString()
	{
		return tableName;
	}
}
