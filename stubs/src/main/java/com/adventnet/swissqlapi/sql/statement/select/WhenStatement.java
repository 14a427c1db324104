// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.sql.statement.select;

/**
 * WHEN condition THEN result, inside a CASE.
 */
public class WhenStatement
{
	private WhereExpression whenCondition;
	private SelectColumn thenStatement;

	public WhereExpression getWhenCondition()
	{
		return whenCondition;
	}

	public void setWhenCondition(WhereExpression whenCondition)
	{
		this.whenCondition = whenCondition;
	}

	public SelectColumn getThenStatement()
	{
		return thenStatement;
	}

	public void setThenStatement(SelectColumn thenStatement)
	{
		this.thenStatement = thenStatement;
	}

	@Override
	public String toString()
	{
		return "WHEN " + whenCondition + " THEN " + thenStatement;
	}
}
