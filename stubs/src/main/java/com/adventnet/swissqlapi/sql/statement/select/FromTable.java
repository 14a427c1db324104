// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

/**
 * One item of FROM: a table name (as written, with its quotes), a subquery
 * (SelectQueryStatement) or a bracketed FromClause, with its alias; a joined item also has its
 * join keywords and its ON condition (one WhereExpression) or USING column list.
 */
public class FromTable
{
	private Object tableName;
	private String aliasName;
	private boolean isAS;
	private String joinClause;
	private Vector joinExpression;
	private String usingClause;

	public Object getTableName()
	{
		return tableName;
	}

	public void setTableName(Object tableName)
	{
		this.tableName = tableName;
	}

	public String getAliasName()
	{
		return aliasName;
	}

	public void setAliasName(String aliasName)
	{
		this.aliasName = aliasName;
	}

	public void setIsAS(boolean isAS)
	{
		this.isAS = isAS;
	}

	public String getJoinClause()
	{
		return joinClause;
	}

	public void setJoinClause(String joinClause)
	{
		this.joinClause = joinClause;
	}

	public Vector getJoinExpression()
	{
		return joinExpression;
	}

	public void setJoinExpression(Vector joinExpression)
	{
		this.joinExpression = joinExpression;
	}

	public void setUsingClause(String usingClause)
	{
		this.usingClause = usingClause;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		if (joinClause != null)
		{
			sb.append(joinClause).append(' ');
		}
		sb.append(tableName instanceof SelectQueryStatement ? "(" + tableName + ")" : String.valueOf(tableName));
		if (aliasName != null)
		{
			sb.append(isAS ? " AS " : " ").append(aliasName);
		}
		if (joinExpression != null && !joinExpression.isEmpty())
		{
			sb.append(" ON ");
			for (Object e : joinExpression)
			{
				sb.append(e);
			}
		}
		if (usingClause != null)
		{
			sb.append(" USING ").append(usingClause);
		}
		return sb.toString();
	}
}
