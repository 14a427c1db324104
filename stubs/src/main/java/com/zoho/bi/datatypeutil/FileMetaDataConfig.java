// Stand-in for the maker's analytics back-end libraries.
package com.zoho.bi.datatypeutil;

import java.util.Currency;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Locales for number and currency formats in files. LOCALE_INSTANCES caches locales by their
 * format key (filled as keys are met); LOCALE_SYMBOL_MAP gives, for each currency symbol, a locale
 * that writes it.
 */
public final class FileMetaDataConfig
{
	public static final Map<String, Locale> LOCALE_INSTANCES = new ConcurrentHashMap<>();
	public static final Map<String, Locale> LOCALE_SYMBOL_MAP = new ConcurrentHashMap<>();

	static
	{
		for (Locale locale : Locale.getAvailableLocales())
		{
			if (locale.getCountry().isEmpty() || !locale.getVariant().isEmpty())
			{
				continue;
			}
			try
			{
				String symbol = Currency.getInstance(locale).getSymbol(locale);
				Locale known = LOCALE_SYMBOL_MAP.get(symbol);
				if (known == null || locale.toString().compareTo(known.toString()) < 0)
				{
					LOCALE_SYMBOL_MAP.put(symbol, locale);
				}
			}
			catch (IllegalArgumentException e)
			{
				// a country without a currency
			}
		}
	}

	private FileMetaDataConfig()
	{
	}
}
