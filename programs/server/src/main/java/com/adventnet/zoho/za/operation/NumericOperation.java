package com.adventnet.zoho.za.operation;

/**
 * An operation whose values are numbers: the aggregates and the numeric views of a column.
 */
public abstract class NumericOperation extends AbstractZAOperation
{
	/** The values keep the column's number type. */
	public static final int SAME_AS_COLUMN = 0;
	/** The values have decimals whatever the column holds (averages, deviations). */
	public static final int DECIMAL = 1;
	/** The values are whole numbers whatever the column holds (counts). */
	public static final int WHOLE_NUMBER = 2;

	protected NumericOperation(String operation, String persistedOperation)
	{
		super(operation, persistedOperation);
	}

	protected NumericOperation(String operation)
	{
		super(operation);
	}

	/** SAME_AS_COLUMN, DECIMAL or WHOLE_NUMBER. */
	public int getDataType()
	{
		return SAME_AS_COLUMN;
	}

	/** Whether the values are drawn on a linear number scale. */
	public boolean isNumericScale()
	{
		return true;
	}

	public boolean isNumeric()
	{
		return true;
	}

	public int getAddOnType()
	{
		return NUMBER;
	}

	public boolean isString(int graphType, int addOnType)
	{
		return false;
	}

	/** Numbers colour a chart on a continuous scale. */
	public int getClrType()
	{
		return 2;
	}
}
