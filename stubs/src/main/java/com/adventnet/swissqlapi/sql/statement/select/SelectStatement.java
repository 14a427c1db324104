// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

/**
 * SELECT [DISTINCT] and its items (SelectColumn).
 */
public class SelectStatement
{
	private String selectQualifier;
	private Vector selectItemList = new Vector();

	public String getSelectQualifier()
	{
		return selectQualifier;
	}

	public void setSelectQualifier(String selectQualifier)
	{
		this.selectQualifier = selectQualifier;
	}

	public Vector getSelectItemList()
	{
		return selectItemList;
	}

	public void setSelectItemList(Vector selectItemList)
	{
		this.selectItemList = selectItemList;
	}

	@Override
	public String toString()
	{
		return "SELECT " + (selectQualifier != null ? selectQualifier + " " : "") + SQLText.list(selectItemList);
	}
}
