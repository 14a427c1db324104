package com.adventnet.zoho.za.rel.model;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;

import java.util.Collection;

/**
 * Helpers of the forecasts' messages.
 */
public class MLUtils
{
	/** The message for the measures named, with their names in it; empty for none. */
	public static String getErrorMsg(Collection<String> measureNames, String i18nKey, ZDBRequest req) throws Exception
	{
		if (measureNames == null || measureNames.isEmpty())
		{
			return "";
		}
		return I18NAPI.get(req).f(i18nKey, String.join(", ", measureNames)) + " ";
	}
}
