// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.datamodel.meta;

/** A table as a question names it: its display name and table name, ids and priority. */
public class TableDetails
{
	private final String displayName;
	private final String tableName;
	private final Long clusterID;
	private final Long tableID;
	private final int priority;

	public TableDetails(String displayName, String tableName, Long clusterID, Long tableID, int priority)
	{
		this.displayName = displayName;
		this.tableName = tableName;
		this.clusterID = clusterID;
		this.tableID = tableID;
		this.priority = priority;
	}
}
