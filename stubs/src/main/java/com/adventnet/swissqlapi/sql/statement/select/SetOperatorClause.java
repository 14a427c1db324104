// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.sql.statement.select;

/**
 * UNION [ALL], INTERSECT or EXCEPT and the query after it (which may carry the next one).
 */
public class SetOperatorClause
{
	private String setClause;
	private SelectQueryStatement selectQueryStatement;

	public String getSetClause()
	{
		return setClause;
	}

	public void setSetClause(String setClause)
	{
		this.setClause = setClause;
	}

	public SelectQueryStatement getSelectQueryStatement()
	{
		return selectQueryStatement;
	}

	public void setSelectQueryStatement(SelectQueryStatement selectQueryStatement)
	{
		this.selectQueryStatement = selectQueryStatement;
	}

	@Override
	public String toString()
	{
		return setClause + " " + selectQueryStatement;
	}
}
