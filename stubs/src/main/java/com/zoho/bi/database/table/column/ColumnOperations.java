// Stand-in for the maker's analytics back-end libraries.
package com.zoho.bi.database.table.column;

/** An operation on a table's columns (add, change, delete), in its steps. */
public abstract class ColumnOperations
{
	public abstract void performPreChecks() throws Exception;

	public abstract void prepareMeta() throws Exception;

	public abstract String assembleQuery() throws Exception;

	public abstract void performPostChecks() throws Exception;

	/** Runs the operation for the kind of call that asks for it. */
	public abstract void process(String callType) throws Exception;
}
