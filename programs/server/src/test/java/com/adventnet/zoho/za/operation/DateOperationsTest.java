package com.adventnet.zoho.za.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;

import org.junit.Test;

/** The year and hour groupings of a date column. */
public class DateOperationsTest
{
	/** A year's range for a filter ends at the last second of 31 December, not at its noon. */
	@Test
	public void yearRangeEndsAtTheEndOfTheLastDay()
	{
		Calendar[] interval = {Calendar.getInstance(), Calendar.getInstance()};
		new YearOperation("YEAR").getMinMaxInterval("2014", interval, null, null, 1, 1);
		assertEquals(23, interval[1].get(Calendar.HOUR_OF_DAY));
	}

	/** An empty hour shows as empty. */
	@Test
	public void emptyHourShowsEmpty()
	{
		assertNull(new HourOperation("HOUR").getDisplayVal(null, new Object[72], null));
	}
}
