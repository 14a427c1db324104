package com.adventnet.zoho.za.operation;

/**
 * The least or the greatest of a column's values in each group.
 */
public class MinMaxOperation extends AggregateOperation
{
	public MinMaxOperation(String operation)
	{
		super(operation);
	}
}
