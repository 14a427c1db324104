// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.sql.statement.select;

/**
 * LIMIT count [OFFSET skip], or the form LIMIT skip, count.
 */
public class LimitClause
{
	private String limitValue;
	private String offsetValue;
	private boolean commaForm;

	public LimitClause(String limitValue, String offsetValue, boolean commaForm)
	{
		this.limitValue = limitValue;
		this.offsetValue = offsetValue;
		this.commaForm = commaForm;
	}

	/** Writes the offset with OFFSET, as PostgreSQL needs. */
	public void setCommaForm(boolean commaForm)
	{
		this.commaForm = commaForm;
	}

	@Override
	public String toString()
	{
		if (offsetValue == null)
		{
			return "LIMIT " + limitValue;
		}
		return commaForm ? "LIMIT " + offsetValue + ", " + limitValue : "LIMIT " + limitValue + " OFFSET " + offsetValue;
	}
}
