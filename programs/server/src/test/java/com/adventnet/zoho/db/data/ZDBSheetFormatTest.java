package com.adventnet.zoho.db.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The display format of a currency column. */
public class ZDBSheetFormatTest
{
	/** A currency column whose thousand separator is set to none shows its amounts without one. */
	@Test
	public void currencyWithoutThousandSeparatorShowsNone() throws Exception
	{
		assertEquals("$1234.50", ZDBSheetFormat.getCurrencyFormatByCountry("en;US;", ZDBSheetFormat.THOUSAND_SEP_SYMBOL[0], '.', false, 2, false).format(1234.5));
	}
}
