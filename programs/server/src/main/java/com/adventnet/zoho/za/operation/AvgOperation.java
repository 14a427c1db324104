package com.adventnet.zoho.za.operation;

/**
 * The mean of a column's values in each group; it has decimals whatever the column holds.
 */
public class AvgOperation extends AggregateOperation
{
	public AvgOperation(String operation)
	{
		super(operation);
	}

	public int getDataType()
	{
		return DECIMAL;
	}
}
