package com.adventnet.zoho.za.operation;

/**
 * The earliest (MIN) or the latest (MAX) date of each group; stored as MI_DATE or MX_DATE.
 */
public class MinMaxDateOpr extends DateAggregateOperation
{
	public MinMaxDateOpr(String operation)
	{
		super(operation, "MIN".equals(operation) ? "MI_DATE" : "MX_DATE");
	}
}
