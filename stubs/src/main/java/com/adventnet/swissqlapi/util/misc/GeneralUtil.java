// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.util.misc;

/**
 * Helpers for names in SQL text.
 */
public class GeneralUtil
{
	/**
	 * The quote that can enclose the name: '1' when either kind can, the back-tick when the name
	 * holds a double quote, the double quote when it holds a back-tick, and '[' when it holds both.
	 */
	public static char quoteToBe(String name)
	{
		boolean dq = name.indexOf('"') >= 0;
		boolean bt = name.indexOf('`') >= 0;
		if (dq && bt)
		{
			return '[';
		}
		if (dq)
		{
			return '`';
		}
		return bt ? '"' : '1';
	}
}
