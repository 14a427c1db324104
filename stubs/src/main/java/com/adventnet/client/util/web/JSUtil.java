// Stand-in for the maker's client view framework.
package com.adventnet.client.util.web;

import com.adventnet.client.util.EscapeUtil;

/** Builds the arguments of a JavaScript call in the page. */
public final class JSUtil
{
	private JSUtil()
	{
	}

	/**
	 * Appends value as an argument: after a comma unless position is 0 (the first), in single quotes
	 * when quote is set (null stays a bare null), escaped for a JavaScript string when escape is set.
	 */
	public static void genArg(StringBuilder sb, Object value, int position, boolean quote, boolean escape)
	{
		if (position != 0)
		{
			sb.append(',');
		}
		if (value == null)
		{
			sb.append("null");
			return;
		}
		String text = escape ? EscapeUtil.escSplCharsAsJS(value) : value.toString();
		sb.append(quote ? "'" + text + "'" : text);
	}

	/** The text escaped for a single-quoted JavaScript string. */
	public static String getEscapedString(String value)
	{
		return EscapeUtil.escSplCharsAsJS(value);
	}
}
