package com.zoho.reports.framework.conversion;

import java.util.regex.Matcher;

/**
 * Escapes text for the place it is written into: SQL string literals, LIKE patterns, HTML, XML,
 * JavaScript and JSON strings, and regular expression replacements. A null value gives null.
 */
public class EscapeUtil
{
	/** For a single-quoted SQL literal: quotes doubled. */
	public static String escSplCharsAsSQL(Object value)
	{
		return value == null ? null : com.zoho.bi.serverframework.db.query.EscapeUtil.escSplCharsAsSQL(value.toString());
	}

	/** For a LIKE pattern in a single-quoted literal: \, % and _ matched as themselves (backslash is the escape). */
	public static String escSplCharsAsSQLForLike(String value)
	{
		return value == null ? null : escSplCharsAsSQL(value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_"));
	}

	public static String escSplCharsAsHTML(Object value)
	{
		return com.zoho.bi.serverframework.db.query.EscapeUtil.escSplCharsAsHTML(value);
	}

	public static String escSplCharsAsXML(Object value)
	{
		return value == null ? null : escSplCharsAsHTML(value).replace("&#39;", "&apos;");
	}

	/** For a JavaScript string in single or double quotes. */
	public static String escSplCharsAsJS(Object value)
	{
		if (value == null)
		{
			return null;
		}
		String s = value.toString();
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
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

	/** For a JSON string: quote, backslash and control characters escaped. */
	public static String escSplCharsAsJSON(Object value)
	{
		if (value == null)
		{
			return null;
		}
		String s = value.toString();
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				default:
					if (c < 0x20)
					{
						sb.append(String.format("\\u%04x", (int) c));
					}
					else
					{
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	/** For the replacement text of String.replaceAll: $ and \ taken as themselves. */
	public static String escRegExCharAsJavaString(String value)
	{
		return value == null ? null : Matcher.quoteReplacement(value);
	}
}
