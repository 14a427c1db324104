// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

/**
 * ORDER BY and its items (OrderItem).
 */
public class OrderByStatement
{
	private Vector orderItemList = new Vector();

	public Vector getOrderItemList()
	{
		return orderItemList;
	}

	@Override
	public String toString()
	{
		return "ORDER BY " + SQLText.list(orderItemList);
	}
}
