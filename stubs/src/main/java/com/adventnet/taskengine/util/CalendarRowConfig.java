// Stand-in for the maker's task engine.
package com.adventnet.taskengine.util;

import java.time.ZonedDateTime;

/**
 * How a Calendar schedule repeats: its REPEAT_FREQUENCY column holds the type's name in lower case.
 */
public class CalendarRowConfig
{
	public enum ScheduleType
	{
		DAILY, WEEKLY, MONTHLY, YEARLY;

		/** The time the given number of periods after the given one. */
		public ZonedDateTime add(ZonedDateTime time, long periods)
		{
			switch (this)
			{
				case WEEKLY:
					return time.plusWeeks(periods);
				case MONTHLY:
					return time.plusMonths(periods);
				case YEARLY:
					return time.plusYears(periods);
				default:
					return time.plusDays(periods);
			}
		}
	}
}
