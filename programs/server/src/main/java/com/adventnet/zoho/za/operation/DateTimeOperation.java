package com.adventnet.zoho.za.operation;

import com.adventnet.zoho.db.metadata.FiscalYear;

import java.util.Calendar;
import java.util.Date;

/**
 * The date and time as they are, on the time line by the second.
 */
public class DateTimeOperation extends DateOperation
{
	public DateTimeOperation(String operation)
	{
		super(operation);
	}

	protected ZAQueryCol getZASelCol(ZASelColIP ip) throws Exception
	{
		return new ZAQueryCol(getDateCol(ip));
	}

	public int getDateType()
	{
		return 2;
	}

	protected long getUnit()
	{
		return 1000L;
	}

	public void getMinMaxInterval(Object object, Calendar[] interval, Calendar[] reference, FiscalYear fYear, int weekStartDay, int weekMode)
	{
		long time = object instanceof Date ? ((Date) object).getTime() : Long.parseLong(String.valueOf(object).trim());
		interval[0].setTimeInMillis(time - Math.floorMod(time, 1000L));
		interval[1].setTimeInMillis(interval[0].getTimeInMillis() + 999);
	}
}
