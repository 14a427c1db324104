// Stand-in for the maker's analytics back-end libraries.
package com.zoho.bi.database.table.column;

/** A change to one property of a column: checked, applied to the metadata, then given as SQL. */
public abstract class ColumnProperties
{
	public abstract void performPreChecks() throws Exception;

	public abstract void prepareMeta() throws Exception;

	public abstract String assembleQuery() throws Exception;

	/** Runs the change and gives the SQL that alters the table for it. */
	public String process() throws Exception
	{
		performPreChecks();
		prepareMeta();
		return assembleQuery();
	}
}
