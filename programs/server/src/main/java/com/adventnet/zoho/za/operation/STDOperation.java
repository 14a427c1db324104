package com.adventnet.zoho.za.operation;

/**
 * The standard deviation of a column's values in each group.
 */
public class STDOperation extends AggregateOperation
{
	public STDOperation(String operation)
	{
		super(operation);
	}

	public int getDataType()
	{
		return DECIMAL;
	}
}
