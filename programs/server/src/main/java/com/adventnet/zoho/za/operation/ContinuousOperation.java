package com.adventnet.zoho.za.operation;

/**
 * A number column used as a dimension on a linear scale: rows group on their values, which are
 * placed by size along the axis.
 */
public class ContinuousOperation extends NumericOperation
{
	public ContinuousOperation(String operation)
	{
		super(operation);
	}

	public ZAQueryCol getQueryCol(ZAQueryIP ip) throws Exception
	{
		return OperationUtil.getGroupCol(ip, false);
	}

	/** The value n steps of one from the value today. */
	public static Long getNthValue(int n, long today)
	{
		return today + n;
	}
}
