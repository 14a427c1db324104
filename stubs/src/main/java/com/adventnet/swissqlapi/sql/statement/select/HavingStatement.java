// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

/**
 * HAVING and its condition (one WhereExpression).
 */
public class HavingStatement
{
	private Vector havingItems = new Vector();

	public Vector getHavingItems()
	{
		return havingItems;
	}

	@Override
	public String toString()
	{
		return "HAVING " + SQLText.join(havingItems);
	}
}
