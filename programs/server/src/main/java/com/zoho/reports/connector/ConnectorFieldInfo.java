package com.zoho.reports.connector;

/**
 * One field of a connector module as the service describes it, and the column it becomes: the
 * connector reads its description (colInfo) into the column's name, type and formats.
 */
public abstract class ConnectorFieldInfo
{
	protected Object colInfo;
	protected String connUniqueName;
	protected String zrDisplayName;
	protected Long zrColumnType;
	protected boolean isDateColumn;
	protected String csvDateFormat;
	protected String displayDateFormat;
	protected String[] currencyFormat;

	public ConnectorFieldInfo(Object colInfo) throws Exception
	{
		this.colInfo = colInfo;
		processFieldInfo();
	}

	/** Reads colInfo into the column's settings. */
	public abstract void processFieldInfo() throws Exception;
}
