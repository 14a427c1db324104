// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

/**
 * CASE [operand] WHEN ... THEN ... [ELSE ...] END; the operand of a simple CASE is held as a
 * condition of one item with no operator.
 */
public class CaseStatement
{
	private WhereExpression caseCondition;
	private Vector whenClauseList = new Vector();
	private SelectColumn elseStatement;

	public WhereExpression getCaseCondition()
	{
		return caseCondition;
	}

	public void setCaseCondition(WhereExpression caseCondition)
	{
		this.caseCondition = caseCondition;
	}

	public Vector getWhenClauseList()
	{
		return whenClauseList;
	}

	public void setWhenClauseList(Vector whenClauseList)
	{
		this.whenClauseList = whenClauseList;
	}

	public SelectColumn getElseStatement()
	{
		return elseStatement;
	}

	public void setElseStatement(SelectColumn elseStatement)
	{
		this.elseStatement = elseStatement;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("CASE");
		if (caseCondition != null)
		{
			sb.append(' ').append(caseCondition);
		}
		for (Object when : whenClauseList)
		{
			sb.append(' ').append(when);
		}
		if (elseStatement != null)
		{
			sb.append(" ELSE ").append(elseStatement);
		}
		return sb.append(" END").toString();
	}
}
