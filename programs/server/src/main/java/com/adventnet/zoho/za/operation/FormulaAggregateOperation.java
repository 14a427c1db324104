package com.adventnet.zoho.za.operation;

/**
 * An aggregate formula of the report: the formula's expression already holds its aggregates, so the
 * column is selected as it is.
 */
public class FormulaAggregateOperation extends AggregateOperation
{
	public FormulaAggregateOperation()
	{
		super("AGG_FORMULA");
	}

	public ZAQueryCol getQueryCol(ZAQueryIP ip) throws Exception
	{
		return new ZAQueryCol(ip.getFirstSelCol());
	}

	public boolean isExprCol()
	{
		return true;
	}
}
