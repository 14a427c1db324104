// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

/**
 * Conditions (WhereItem or nested WhereExpression) joined by the operators AND and OR: operator
 * i stands between item i and item i+1; NOT may stand before the whole.
 */
public class WhereExpression
{
	private Vector whereItems = new Vector();
	private Vector operator = new Vector();
	private String openBrace;
	private String closeBrace;
	private boolean not;

	public Vector getWhereItems()
	{
		return whereItems;
	}

	public Vector getWhereItem()
	{
		return whereItems;
	}

	public void setWhereItem(Vector whereItems)
	{
		this.whereItems = whereItems;
	}

	public Vector getOperator()
	{
		return operator;
	}

	public void setOperator(Vector operator)
	{
		this.operator = operator;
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

	public void setNot(boolean not)
	{
		this.not = not;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < whereItems.size(); i++)
		{
			if (i > 0)
			{
				sb.append(' ').append(i - 1 < operator.size() ? operator.get(i - 1) : "AND").append(' ');
			}
			sb.append(whereItems.get(i));
		}
		return (not ? "NOT " : "") + SQLText.braced(openBrace, sb.toString(), closeBrace);
	}
}
