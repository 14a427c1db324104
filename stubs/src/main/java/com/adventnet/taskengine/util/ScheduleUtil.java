// Stand-in for the maker's task engine.
package com.adventnet.taskengine.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig.ScheduleType;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Works out when a schedule fires next, from its Periodic row (START_DATE, END_DATE, TIME_PERIOD,
 * UNIT_OF_TIME) or its Calendar row (REPEAT_FREQUENCY, TIME_OF_DAY, UNIT_OF_TIME, SKIP_FREQUENCY).
 */
public class ScheduleUtil
{
	/**
	 * The next run after previousTime (or after now when previousTime is -1 or fromNow is true),
	 * at least leadSeconds ahead of now; -1 when the schedule has no further run.
	 */
	public static long calculateNextScheduleTime(DataObject schedule, long previousTime, boolean fromNow, int leadSeconds) throws DataAccessException
	{
		long now = System.currentTimeMillis();
		long after = Math.max(previousTime < 0 || fromNow ? now : previousTime, now + leadSeconds * 1000L - 1);
		Row periodic = schedule.containsTable("Periodic") ? schedule.getRow("Periodic") : null;
		if (periodic != null)
		{
			return nextPeriodic(periodic, after);
		}
		Row calendar = schedule.containsTable("Calendar") ? schedule.getRow("Calendar") : null;
		if (calendar != null)
		{
			return nextCalendar(calendar, after);
		}
		return -1;
	}

	private static long nextPeriodic(Row periodic, long after)
	{
		long period = toMillis(periodic.getLong("TIME_PERIOD"), periodic.getString("UNIT_OF_TIME"));
		long start = periodic.get("START_DATE") != null ? ((Date) periodic.get("START_DATE")).getTime() : after;
		long next = start;
		if (next <= after)
		{
			next = period <= 0 ? -1 : start + ((after - start) / period + 1) * period;
		}
		Date end = (Date) periodic.get("END_DATE");
		return end != null && next > end.getTime() ? -1 : next;
	}

	private static long nextCalendar(Row calendar, long after)
	{
		String frequency = calendar.getString("REPEAT_FREQUENCY");
		ScheduleType type = frequency == null ? ScheduleType.DAILY : ScheduleType.valueOf(frequency.toUpperCase(Locale.ENGLISH));
		Number skip = (Number) calendar.get("SKIP_FREQUENCY");
		long periods = 1 + (skip == null ? 0 : skip.longValue());
		Number timeOfDay = (Number) calendar.get("TIME_OF_DAY");
		long offset = timeOfDay == null ? 0 : toMillis(timeOfDay.longValue(), calendar.getString("UNIT_OF_TIME"));
		ZoneId zone = ZoneId.systemDefault();
		ZonedDateTime time = Instant.ofEpochMilli(after).atZone(zone).toLocalDate().atStartOfDay(zone).plusNanos(TimeUnit.MILLISECONDS.toNanos(offset));
		if (time.toInstant().toEpochMilli() <= after)
		{
			time = type.add(time, periods);
		}
		return time.toInstant().toEpochMilli();
	}

	private static long toMillis(Long amount, String unit)
	{
		if (amount == null)
		{
			return 0;
		}
		String u = unit == null ? "seconds" : unit.toLowerCase(Locale.ENGLISH);
		if (u.startsWith("min"))
		{
			return TimeUnit.MINUTES.toMillis(amount);
		}
		if (u.startsWith("hour"))
		{
			return TimeUnit.HOURS.toMillis(amount);
		}
		if (u.startsWith("day"))
		{
			return TimeUnit.DAYS.toMillis(amount);
		}
		if (u.startsWith("milli"))
		{
			return amount;
		}
		return TimeUnit.SECONDS.toMillis(amount);
	}
}
