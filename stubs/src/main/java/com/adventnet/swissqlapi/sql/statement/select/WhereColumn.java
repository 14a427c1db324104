// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

/**
 * One side of a condition: its parts in order, as in SelectColumn.
 */
public class WhereColumn
{
	private Vector columnExpression = new Vector();
	private String openBrace;
	private String closeBrace;

	public Vector getColumnExpression()
	{
		return columnExpression;
	}

	public void setColumnExpression(Vector columnExpression)
	{
		this.columnExpression = columnExpression;
	}

	public String getOpenBrace()
	{
		return openBrace;
	}

	public void setOpenBrace(String openBrace)
	{
		this.openBrace = openBrace;
	}

	public String getCloseBrace()
	{
		return closeBrace;
	}

	public void setCloseBrace(String closeBrace)
	{
		this.closeBrace = closeBrace;
	}

	@Override
	public String toString()
	{
		return SQLText.braced(openBrace, SQLText.join(columnExpression), closeBrace);
	}
}
