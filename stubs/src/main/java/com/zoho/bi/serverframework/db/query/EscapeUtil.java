// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.db.query;

/** Escapes text for the place it is written into. */
public final class EscapeUtil
{
	private EscapeUtil()
	{
	}

	/** Text to put between single quotes in SQL. */
	public static String escSplCharsAsSQL(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

	public static String escSplCharsAsHTML(Object value)
	{
		return value == null ? null : escSplCharsAsHTML(value.toString());
	}

	public static String escSplCharsAsHTML(String value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (char c : value.toCharArray())
		{
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
