package com.adventnet.zoho.db.metadata;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The import's conversion of a cell into the column's stored form. */
public class ZDBUserDefinedTypeAPITest
{
	/** A date column reads a date in its own format, and a whole number as the milliseconds that a workspace's backup holds its dates in. */
	@Test
	public void dateColumnReadsItsFormatOrMilliseconds() throws Exception
	{
		for (String value : new String[] {"2024-01-05", "1704412800000"})
		{
			String[] error = new String[1];
			assertEquals(value, "1704412800000", ZDBUserDefinedTypeAPI.convertForImport(ZDBUserDefinedTypeAPI.DATE, 0, value, "yyyy-MM-dd", null, error, null, true, "UTC", null, false, true, null, true));
			assertEquals("NONE", error[0]);
		}
	}

	/** A decimal with a leading plus sign, under separators with the comma as decimal point, keeps its value. */
	@Test
	public void decimalWithPlusSignKeepsItsValueUnderDecimalComma() throws Exception
	{
		String[] error = new String[1];
		assertEquals("12", ZDBUserDefinedTypeAPI.convertForImport(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER, 0, "+12", null, null, error, null, false, null, new Character[] {'.', ','}, false, true, null, true));
		assertEquals("NONE", error[0]);
	}
}
