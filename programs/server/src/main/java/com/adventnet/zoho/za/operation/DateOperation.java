package com.adventnet.zoho.za.operation;

import com.adventnet.zoho.db.metadata.FiscalYear;
import com.adventnet.zoho.za.ChartContext;

import java.util.Calendar;
import java.util.Date;

/**
 * The day of a date on the time line; values are dates.
 */
public class DateOperation extends BaseDTOperation
{
	private static final long DAY = 24L * 60 * 60 * 1000;

	public DateOperation(String operation)
	{
		super(operation);
	}

	public boolean isValDate()
	{
		return true;
	}

	public boolean isDateAxis()
	{
		return true;
	}

	public String getSubType(boolean dateAsStr)
	{
		return dateAsStr ? "PLAIN" : null;
	}

	/** A date as its milliseconds, the form the chart's time axis uses. */
	public Object getConvertedValue(Object value, ChartContext ctx)
	{
		return value instanceof Date ? (Object) ((Date) value).getTime() : value;
	}

	public String getLegendFilterVal(Object val)
	{
		return String.valueOf(val instanceof Date ? ((Date) val).getTime() : val);
	}

	/** Values n days after the date (in milliseconds). */
	public Long getNthTime(int n, long today, FiscalYear fiscalYear, int weekStartDay, int weekMode)
	{
		return today + n * getUnit();
	}

	public long getDifference(long start, long end, FiscalYear fiscalYear, int weekStartDay, int weekMode)
	{
		return Math.abs(end - start) / getUnit();
	}

	/** The length of one step of the time line in milliseconds. */
	protected long getUnit()
	{
		return DAY;
	}

	public void getMinMaxInterval(Object object, Calendar[] interval, Calendar[] reference, FiscalYear fYear, int weekStartDay, int weekMode)
	{
		long time = object instanceof Date ? ((Date) object).getTime() : Long.parseLong(String.valueOf(object).trim());
		interval[0].setTimeInMillis(time);
		interval[0].set(interval[0].get(Calendar.YEAR), interval[0].get(Calendar.MONTH), interval[0].get(Calendar.DATE), 0, 0, 0);
		interval[0].set(Calendar.MILLISECOND, 0);
		interval[1].set(interval[0].get(Calendar.YEAR), interval[0].get(Calendar.MONTH), interval[0].get(Calendar.DATE), 23, 59, 59);
		interval[1].set(Calendar.MILLISECOND, 999);
	}
}
