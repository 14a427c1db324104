// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.translation.translator.date.util;

import java.util.logging.Logger;

/** Week helpers of the date translator; its log. */
public final class WeekUtil
{
	public static final Logger logger = Logger.getLogger(WeekUtil.class.getName());

	private WeekUtil()
	{
	}
}
