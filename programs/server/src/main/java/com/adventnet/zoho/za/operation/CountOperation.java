package com.adventnet.zoho.za.operation;

/**
 * The number of values in each group: a positive whole number whatever the column holds.
 */
public class CountOperation extends AggregateOperation
{
	public CountOperation(String operation)
	{
		super(operation);
	}

	public int getDataType()
	{
		return WHOLE_NUMBER;
	}

	public String getSubType(boolean dateAsStr)
	{
		return "POSITIVE_NUMBER";
	}
}
