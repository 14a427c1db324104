package com.adventnet.zoho.za.operation;

/**
 * An aggregate of a date column whose value is itself a date, such as the earliest date of each
 * group. Its values are dates, so they are not drawn on a number scale.
 */
public abstract class DateAggregateOperation extends AggregateOperation
{
	protected DateAggregateOperation(String operation, String persistedOperation)
	{
		super(operation, persistedOperation);
	}

	public boolean isDtAggregate()
	{
		return true;
	}

	public boolean isValDate()
	{
		return true;
	}

	public boolean isNumericScale()
	{
		return false;
	}

	public int getAddOnType()
	{
		return ABSDATECATEGORICAL;
	}

	public int getDateType()
	{
		return 1;
	}
}
