// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.sql.statement.create;

/**
 * A data type as in CAST(x AS type): its name and optional bracketed size.
 */
public class Datatype
{
	private String datatypeName;
	private String openBrace;
	private String size;
	private String closedBrace;

	public Datatype(String datatypeName, String size)
	{
		this.datatypeName = datatypeName;
		if (size != null)
		{
			this.openBrace = "(";
			this.size = size;
			this.closedBrace = ")";
		}
	}

	public String getDatatypeName()
	{
		return datatypeName;
	}

	public void setDatatypeName(String datatypeName)
	{
		this.datatypeName = datatypeName;
	}

	public String getOpenBrace()
	{
		return openBrace;
	}

	public String getClosedBrace()
	{
		return closedBrace;
	}

	@Override
	public String toString()
	{
		return datatypeName + (size != null ? openBrace + size + closedBrace : "");
	}
}
