// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

/**
 * FROM and its items (FromTable), in order; a nested clause stands in brackets as a table.
 */
public class FromClause
{
	private Vector fromItemList = new Vector();
	private boolean nested;

	public Vector getFromItemList()
	{
		return fromItemList;
	}

	public void setFromItemList(Vector fromItemList)
	{
		this.fromItemList = fromItemList;
	}

	/** A clause that stands in brackets as one table of another. */
	public static FromClause nested()
	{
		FromClause fc = new FromClause();
		fc.nested = true;
		return fc;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fromItemList.size(); i++)
		{
			Object item = fromItemList.get(i);
			if (i > 0)
			{
				sb.append(item instanceof FromTable && ((FromTable) item).getJoinClause() != null ? " " : ", ");
			}
			sb.append(item);
		}
		return nested ? "(" + sb + ")" : "FROM " + sb;
	}
}
