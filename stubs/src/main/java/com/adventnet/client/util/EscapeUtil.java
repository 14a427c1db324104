// Stand-in for the maker's client view framework.
package com.adventnet.client.util;

/** Escapes text for the place it is written into; null stays null. */
public final class EscapeUtil
{
	private EscapeUtil()
	{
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

	public static String escSplCharsAsXML(Object value)
	{
		return escSplCharsAsHTML(value);
	}

	/** Text to put between single quotes in SQL. */
	public static String escSplCharsAsSQL(Object value)
	{
		return value == null ? null : value.toString().replace("'", "''");
	}

	/** Text to put between single quotes in a LIKE pattern: its %, _ and \ match themselves. */
	public static String escSplCharsAsSQLForLike(String value)
	{
		return value == null ? null : value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace("'", "''");
	}

	/** Text to put in a JavaScript string literal. */
	public static String escSplCharsAsJS(Object value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : value.toString().toCharArray())
		{
			switch (c)
			{
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '<': sb.append("\\x3C"); break;
				case '>': sb.append("\\x3E"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Text to put in a JSON string, without the quotes. */
	public static String escSplCharsAsJSON(Object value)
	{
		if (value == null)
		{
			return null;
		}
		String quoted = org.json.JSONObject.quote(value.toString());
		return quoted.substring(1, quoted.length() - 1);
	}

	/** Text that a regular expression, or a replacement, takes as it is. */
	public static String escRegExCharAsJavaString(String value)
	{
		return value == null ? null : value.replaceAll("([\\\\^$.|?*+()\\[\\]{}])", "\\\\$1");
	}
}
