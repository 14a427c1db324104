package com.adventnet.zoho.za.operation;

/**
 * An aggregate of a column's values over each group, such as SUM(col) or MEDIAN(col).
 */
public class AggregateOperation extends NumericOperation
{
	public AggregateOperation(String operation, String persistedOperation)
	{
		super(operation, persistedOperation);
	}

	public AggregateOperation(String operation)
	{
		super(operation);
	}

	public boolean isAggregate()
	{
		return true;
	}

	public ZAQueryCol getQueryCol(ZAQueryIP ip) throws Exception
	{
		return OperationUtil.getAggreagteCol(ip);
	}
}
