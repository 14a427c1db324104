// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.sql.statement.select;

/**
 * One condition: left operator right, where the right side may be a subquery (with ANY, ALL or
 * SOME before it); EXISTS has no left side, IS NULL and IS NOT NULL no right side.
 */
public class WhereItem
{
	private WhereColumn leftWhereExp;
	private String operator;
	private WhereColumn rightWhereExp;
	private SelectQueryStatement rightWhereSubQuery;
	private String rightWhereSubQueryExp;
	private String openBrace;
	private String closeBrace;

	public WhereColumn getLeftWhereExp()
	{
		return leftWhereExp;
	}

	public void setLeftWhereExp(WhereColumn leftWhereExp)
	{
		this.leftWhereExp = leftWhereExp;
	}

	public String getOperator()
	{
		return operator;
	}

	public void setOperator(String operator)
	{
		this.operator = operator;
	}

	public WhereColumn getRightWhereExp()
	{
		return rightWhereExp;
	}

	public void setRightWhereExp(WhereColumn rightWhereExp)
	{
		this.rightWhereExp = rightWhereExp;
	}

	public SelectQueryStatement getRightWhereSubQuery()
	{
		return rightWhereSubQuery;
	}

	public void setRightWhereSubQuery(SelectQueryStatement rightWhereSubQuery)
	{
		this.rightWhereSubQuery = rightWhereSubQuery;
	}

	public String getRightWhereSubQueryExp()
	{
		return rightWhereSubQueryExp;
	}

	public void setRightWhereSubQueryExp(String rightWhereSubQueryExp)
	{
		this.rightWhereSubQueryExp = rightWhereSubQueryExp;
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
		StringBuilder sb = new StringBuilder();
		if (leftWhereExp != null)
		{
			sb.append(leftWhereExp);
		}
		if (operator != null)
		{
			sb.append(sb.length() > 0 ? " " : "").append(operator);
		}
		if (rightWhereSubQuery != null)
		{
			if (rightWhereSubQueryExp != null)
			{
				sb.append(' ').append(rightWhereSubQueryExp);
			}
			sb.append(" (").append(rightWhereSubQuery).append(')');
		}
		else if (rightWhereExp != null)
		{
			sb.append(' ').append(rightWhereExp);
		}
		return SQLText.braced(openBrace, sb.toString(), closeBrace);
	}
}
