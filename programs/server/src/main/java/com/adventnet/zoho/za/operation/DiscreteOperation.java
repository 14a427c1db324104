package com.adventnet.zoho.za.operation;

/**
 * A number column used as a dimension: each distinct number is a category of its own.
 */
public class DiscreteOperation extends NumericOperation
{
	public DiscreteOperation(String operation)
	{
		super(operation);
	}

	public boolean isNumericScale()
	{
		return false;
	}

	public int getClrType()
	{
		return 1;
	}

	public ZAQueryCol getQueryCol(ZAQueryIP ip) throws Exception
	{
		return OperationUtil.getGroupCol(ip, false);
	}
}
