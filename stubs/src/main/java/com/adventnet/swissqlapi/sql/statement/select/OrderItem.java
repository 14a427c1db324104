// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.sql.statement.select;

/**
 * One ORDER BY item: its expression (a SelectColumn), ASC or DESC, and NULLS FIRST or LAST.
 */
public class OrderItem
{
	private Object orderSpecifier;
	private String order;
	private String nullsOrder;

	public Object getOrderSpecifier()
	{
		return orderSpecifier;
	}

	public void setOrderSpecifier(Object orderSpecifier)
	{
		this.orderSpecifier = orderSpecifier;
	}

	public void setOrder(String order)
	{
		this.order = order;
	}

	public void setNullsOrder(String nullsOrder)
	{
		this.nullsOrder = nullsOrder;
	}

	@Override
	public String toString()
	{
		return orderSpecifier + (order != null ? " " + order : "") + (nullsOrder != null ? " " + nullsOrder : "");
	}
}
