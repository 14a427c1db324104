package com.adventnet.zoho.za.operation;

/**
 * The names of the measures of a chart as one more category, so that several measures can be
 * coloured or split like the values of a column.
 */
public class MeaCategoryOperation extends GroupByOperation
{
	public MeaCategoryOperation(String operation)
	{
		super(operation);
	}

	/** The measures' names are the values; the column's own value is selected as it is. */
	public ZAQueryCol getQueryCol(ZAQueryIP ip) throws Exception
	{
		return new ZAQueryCol(ip.getFirstSelCol());
	}
}
