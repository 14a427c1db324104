package com.adventnet.zoho.db.framework.server.scheduler;

import java.util.Calendar;

/**
 * Reads a repetition name. The forms are, with the parts separated by "_":
 * <ul>
 * <li>{@code <n>_minutes}, {@code <n>_hours}: periodic, every n minutes or hours (any case; a
 * trailing "_REPSTARTTIME" counts the periods from the start time);</li>
 * <li>{@code <time>_daily[_<every n days>]}, {@code <time>_weekly_<day>[,<day>...]},
 * {@code <time>_monthly_<date>}: calendar. The time is minutes after midnight (545 is 09:05) or
 * "hours,minutes" (9,5). Days run from 1 (Sunday) to 7 (Saturday); date 31 or 99 is the last day
 * of the month;</li>
 * <li>{@code <epoch millis>_onetime}: once, at that instant.</li>
 * </ul>
 * The scheduler that runs the jobs supplies the repetition hooks and the thread pool.
 */
public abstract class AbstractRepInfo implements RepetitionInfo
{
	public static final String ONETIME_FREQ = "onetime";
	public static final int LAST_DAY_OF_MONTH = 99;

	private String repetitionName;
	private String jobType;
	private String repType;
	private String repFreq;
	private Long timeOfExecution;
	private int periodInSecs;
	private int minuteOfDay;
	private int[] daysOfWeek;
	private int[] datesOfMonth;
	private boolean reverseOrderForDate;
	private Integer skipFreq;

	/**
	 * Checks the name and returns its parts: [0] the amount, time of day or instant, [1] the unit
	 * or frequency as written, then the day, date or skip count if any. An invalid name throws
	 * IllegalArgumentException.
	 */
	@Override
	public String[] validateRefInfoStr(String repetitionName)
	{
		if(repetitionName == null)
		{
			throw new IllegalArgumentException("Repetition name is null");
		}
		String name = repetitionName.endsWith(PERIODIC_REP_BASED_ON_STARTTIME) ? repetitionName.substring(0, repetitionName.length() - PERIODIC_REP_BASED_ON_STARTTIME.length()) : repetitionName;
		String[] parts = name.split(JOBID_REPNAME_SEPARATOR);
		try
		{
			if(parts.length < 2)
			{
				throw new IllegalArgumentException("No frequency");
			}
			String freq = parts[1].toLowerCase();
			if(freq.equalsIgnoreCase(PERIODICREP_FREQ_MINUTES) || freq.equalsIgnoreCase(PERIODICREP_FREQ_HOURS))
			{
				if(Integer.parseInt(parts[0]) < 0 || parts.length != 2)
				{
					throw new IllegalArgumentException("Invalid period");
				}
			}
			else if(freq.equals(ONETIME_FREQ))
			{
				Long.parseLong(parts[0]);
			}
			else if(freq.equals(CALENDARREP_FREQ_DAILY))
			{
				getMinuteOfDay(parts[0]);
				if(parts.length > 2 && Integer.parseInt(parts[2]) < 1)
				{
					throw new IllegalArgumentException("Invalid day count");
				}
			}
			else if(freq.equals(CALENDARREP_FREQ_WEEKLY))
			{
				getMinuteOfDay(parts[0]);
				parseList(parts, 1, 7);
			}
			else if(freq.equals(CALENDARREP_FREQ_MONTHLY))
			{
				getMinuteOfDay(parts[0]);
				int date = parseList(parts, 1, LAST_DAY_OF_MONTH)[0];
				if(date > 31 && date != LAST_DAY_OF_MONTH)
				{
					throw new IllegalArgumentException("Invalid date");
				}
			}
			else
			{
				throw new IllegalArgumentException("Unknown frequency");
			}
		}
		catch(RuntimeException e)
		{
			throw new IllegalArgumentException("Invalid repetition name : " + repetitionName, e);
		}
		return parts;
	}

	/**
	 * Reads the name into this object and returns it.
	 */
	@Override
	public RepetitionInfo getRepInfoObj(String repetitionName)
	{
		String[] parts = validateRefInfoStr(repetitionName);
		String freq = parts[1].toLowerCase();
		this.repetitionName = repetitionName;
		this.timeOfExecution = null;
		this.daysOfWeek = null;
		this.datesOfMonth = null;
		this.reverseOrderForDate = false;
		this.skipFreq = null;
		if(freq.equals(ONETIME_FREQ))
		{
			jobType = ONETIME_JOB;
			repType = null;
			repFreq = ONETIME_FREQ_NONE;
			timeOfExecution = Long.parseLong(parts[0]);
		}
		else if(freq.equalsIgnoreCase(PERIODICREP_FREQ_MINUTES) || freq.equalsIgnoreCase(PERIODICREP_FREQ_HOURS))
		{
			jobType = REPETITIVE_JOB;
			repType = PERIODICREPETITION;
			repFreq = freq.toUpperCase();
			periodInSecs = Integer.parseInt(parts[0]) * (repFreq.equals(PERIODICREP_FREQ_HOURS) ? 3600 : 60);
			timeOfExecution = System.currentTimeMillis() + periodInSecs * 1000L;
		}
		else
		{
			jobType = REPETITIVE_JOB;
			repType = CALENDARREPETITION;
			repFreq = freq;
			minuteOfDay = getMinuteOfDay(parts[0]);
			if(freq.equals(CALENDARREP_FREQ_DAILY))
			{
				skipFreq = parts.length > 2 ? Integer.valueOf(parts[2]) : null;
			}
			else if(freq.equals(CALENDARREP_FREQ_WEEKLY))
			{
				daysOfWeek = parseList(parts, 1, 7);
			}
			else
			{
				int date = parseList(parts, 1, LAST_DAY_OF_MONTH)[0];
				// The last day is the first date counted from the month's end.
				reverseOrderForDate = date == 31 || date == LAST_DAY_OF_MONTH;
				datesOfMonth = new int[]{reverseOrderForDate ? 1 : date};
			}
		}
		return this;
	}

	/**
	 * A one-time job has no repetition (null). A calendar job with its own time zone gets a
	 * repetition of its own, named after the instance; the others share the named one.
	 */
	@Override
	public String createRepetionAndReturnRepName(Long instanceId, OptCalendarProps optionalCalendarProps) throws Exception
	{
		if(ONETIME_JOB.equals(jobType))
		{
			return null;
		}
		if(PERIODICREPETITION.equals(repType))
		{
			createPeriodicRepetition(repetitionName, false);
			return repetitionName;
		}
		if(optionalCalendarProps != null && optionalCalendarProps.getTimeZone() != null)
		{
			String repName = instanceId + JOBID_REPNAME_SEPARATOR + repetitionName;
			createCalendarRepetition(repName, optionalCalendarProps);
			return repName;
		}
		createCalendarRepetition(repetitionName, null);
		return repetitionName;
	}

	/**
	 * Minutes after midnight from "545" or "9,5".
	 */
	public static int getMinuteOfDay(String time)
	{
		int minutes;
		if(time.contains(","))
		{
			String[] hm = time.split(",");
			int hour = Integer.parseInt(hm[0].trim());
			int minute = Integer.parseInt(hm[1].trim());
			if(hour < 0 || hour > 23 || minute < 0 || minute > 59)
			{
				throw new IllegalArgumentException("Invalid time of day : " + time);
			}
			minutes = hour * 60 + minute;
		}
		else
		{
			minutes = Integer.parseInt(time.trim());
		}
		if(minutes < 0 || minutes >= 24 * 60)
		{
			throw new IllegalArgumentException("Invalid time of day : " + time);
		}
		return minutes;
	}

	private static int[] parseList(String[] parts, int min, int max)
	{
		if(parts.length != 3)
		{
			throw new IllegalArgumentException("Missing day");
		}
		String[] items = parts[2].split(",");
		int[] values = new int[items.length];
		for(int i = 0; i < items.length; i++)
		{
			values[i] = Integer.parseInt(items[i].trim());
			if(values[i] < min || values[i] > max)
			{
				throw new IllegalArgumentException("Invalid day : " + values[i]);
			}
		}
		return values;
	}

	@Override
	public String getJobType()
	{
		return jobType;
	}

	@Override
	public String getRepType()
	{
		return repType;
	}

	/**
	 * daily, weekly or monthly for a calendar job, MINUTES or HOURS for a periodic one, NONE for a
	 * one-time job.
	 */
	@Override
	public String getRepFreq()
	{
		return repFreq;
	}

	/**
	 * The instant of a one-time job, and the first run of a periodic one (one period from now).
	 */
	@Override
	public Long getTimeOfExecution()
	{
		return timeOfExecution;
	}

	@Override
	public int getPeriodic_timePeriodInSecs()
	{
		return periodInSecs;
	}

	/**
	 * Today at the calendar time of day, in the server's time zone.
	 */
	@Override
	public Long getCalendar_execTime()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
		calendar.set(Calendar.MINUTE, minuteOfDay % 60);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	@Override
	public int[] getCalendar_daysOfWeek()
	{
		return daysOfWeek;
	}

	/**
	 * Every week of the month.
	 */
	@Override
	public int[] getCalendar_weeksOfMonth()
	{
		return null;
	}

	@Override
	public int[] getCalendar_datesOfMonth()
	{
		return datesOfMonth;
	}

	/**
	 * Every month.
	 */
	@Override
	public int[] getCalendar_monthsOfYear()
	{
		return null;
	}

	@Override
	public boolean getReverseOrderForDate()
	{
		return reverseOrderForDate;
	}

	/**
	 * The n of a daily repetition every n days, else null.
	 */
	@Override
	public Integer getCalendar_skipFreq()
	{
		return skipFreq;
	}
}
