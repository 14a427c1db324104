// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.sql.statement.select;

/**
 * A column reference [owner.][table.]column; each part keeps its quotes as written.
 */
public class TableColumn
{
	private String ownerName;
	private String tableName;
	private String columnName;

	public String getOwnerName()
	{
		return ownerName;
	}

	public void setOwnerName(String ownerName)
	{
		this.ownerName = ownerName;
	}

	public String getTableName()
	{
		return tableName;
	}

	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public void setColumnName(String columnName)
	{
		this.columnName = columnName;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		if (ownerName != null)
		{
			sb.append(ownerName).append('.');
		}
		if (tableName != null)
		{
			sb.append(tableName).append('.');
		}
		return sb.append(columnName).toString();
	}
}
