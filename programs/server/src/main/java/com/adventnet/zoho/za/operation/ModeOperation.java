package com.adventnet.zoho.za.operation;

/**
 * The most frequent of a column's values in each group. The value is one of the column's own, so
 * it keeps the column's type.
 */
public class ModeOperation extends AggregateOperation
{
	public ModeOperation(String operation)
	{
		super(operation, "STATS_MODE");
	}
}
