// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

/**
 * GROUP BY and its items (SelectColumn).
 */
public class GroupByStatement
{
	private Vector groupByItemList = new Vector();

	public Vector getGroupByItemList()
	{
		return groupByItemList;
	}

	@Override
	public String toString()
	{
		return "GROUP BY " + SQLText.list(groupByItemList);
	}
}
