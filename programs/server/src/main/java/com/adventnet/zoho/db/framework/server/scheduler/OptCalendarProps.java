package com.adventnet.zoho.db.framework.server.scheduler;

/**
 * Optional settings of a calendar schedule: the time zone its times of day are read in.
 */
public class OptCalendarProps
{
	private String timeZone;

	public String getTimeZone()
	{
		return timeZone;
	}

	public void setTimeZone(String timeZone)
	{
		this.timeZone = timeZone;
	}
}
