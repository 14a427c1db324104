// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.List;

/**
 * Joins the parts of an expression back into SQL text.
 */
final class SQLText
{
	private SQLText()
	{
	}

	static String join(List<?> parts)
	{
		StringBuilder sb = new StringBuilder();
		if (parts == null)
		{
			return "";
		}
		for (Object part : parts)
		{
			String s = String.valueOf(part);
			if (sb.length() > 0 && !s.startsWith(".") && !s.equals(",") && !s.equals(")") && sb.charAt(sb.length() - 1) != '(')
			{
				sb.append(' ');
			}
			sb.append(s);
		}
		return sb.toString();
	}

	static String braced(String open, String body, String close)
	{
		return (open == null ? "" : open) + body + (close == null ? "" : close);
	}

	static String list(List<?> items)
	{
		StringBuilder sb = new StringBuilder();
		for (Object item : items)
		{
			if (sb.length() > 0)
			{
				sb.append(", ");
			}
			sb.append(item);
		}
		return sb.toString();
	}
}
