// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.matchfinder.idholder.dbmeta;

import java.io.Serializable;
import java.util.Objects;

/** Names a column of the data model by its cluster, table and column ids; the column id is null for a whole table. */
public class IDHolder implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Long clusterID;
	private final Long tableID;
	private final Long columnID;

	public IDHolder(Long clusterID, Long tableID, Long columnID)
	{
		this.clusterID = clusterID;
		this.tableID = tableID;
		this.columnID = columnID;
	}

	public Long getTableID()
	{
		return tableID;
	}

	public Long getColumnID()
	{
		return columnID;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof IDHolder))
		{
			return false;
		}
		IDHolder other = (IDHolder) o;
		return Objects.equals(clusterID, other.clusterID) && Objects.equals(tableID, other.tableID) && Objects.equals(columnID, other.columnID);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(clusterID, tableID, columnID);
	}
}
