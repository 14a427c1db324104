package com.adventnet.zoho.za.operation;

/**
 * The SQL an operation gives for one column: the selected expression, and the expressions to group
 * and to order by when they differ from it.
 */
public class ZAQueryCol
{
	private String functionCol;
	public String[] groupCols = null;
	public String[] orderCols = null;
	public boolean groupByBaseId = false;

	public ZAQueryCol(String functionCol)
	{
		this.functionCol = functionCol;
	}

	public String getFunctionCol()
	{
		return functionCol;
	}
}
