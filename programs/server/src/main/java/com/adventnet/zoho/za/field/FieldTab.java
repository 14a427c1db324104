package com.adventnet.zoho.za.field;

import java.util.List;

/** A table of the field list: its details {table name, table id, display name, object id} and its columns' view details. */
public class FieldTab
{
	private final Object[] tblInfo;
	private final List<Object[]> columns;

	FieldTab(Object[] tblInfo, List<Object[]> columns)
	{
		this.tblInfo = tblInfo;
		this.columns = columns;
	}

	public Object[] getTblInfo()
	{
		return tblInfo;
	}

	public List<Object[]> getColumns()
	{
		return columns;
	}
}
