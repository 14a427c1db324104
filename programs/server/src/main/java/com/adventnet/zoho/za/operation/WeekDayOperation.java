package com.adventnet.zoho.za.operation;

import com.adventnet.zoho.db.metadata.FiscalYear;
import com.adventnet.zoho.za.IndexHashList;

import java.util.Calendar;

/**
 * The day of the week of a date, 1 (Sunday) to 7 (Saturday), as SQL DAYOFWEEK gives it. The list of
 * days starts at the operation's first day of the week (WEEKDAY on Sunday, WEEKDAY_2 on Monday…).
 */
public class WeekDayOperation extends AbstractDTFixedSymbol implements DisplayOperation
{
	private static final String[] DAYS = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
	private static final double[] MIN_MAX = { 1, 7 };

	private final int startDay;
	private final IndexHashList<String> symbols = new IndexHashList<String>();

	public WeekDayOperation(String operation, int startDay)
	{
		super("DAYOFWEEK", startDay == 1 ? operation : operation + "_" + startDay);
		this.startDay = startDay;
		for (int i = 0; i < 7; i++)
		{
			symbols.add(DAYS[(startDay - 1 + i) % 7]);
		}
	}

	protected ZAQueryCol getZASelCol(ZASelColIP ip) throws Exception
	{
		return new ZAQueryCol("DAYOFWEEK(" + getDateCol(ip) + ")");
	}

	protected int getStartValue()
	{
		return startDay;
	}

	public IndexHashList<String> getSymbolicValues()
	{
		return symbols;
	}

	public double[] getMinMax()
	{
		return MIN_MAX;
	}

	protected String getSymbolName(int idx)
	{
		return DAYS[idx];
	}

	public String getLegendFilterVal(Object val)
	{
		return "WD " + val;
	}

	public String getDummyFilterOriginalValue()
	{
		return "WD 1,";
	}

	/** The first such weekday on or after the reference date. */
	public void getMinMaxInterval(Object object, Calendar[] interval, Calendar[] reference, FiscalYear fYear, int weekStartDay, int weekMode)
	{
		int day = Integer.parseInt(String.valueOf(object).trim());
		interval[0].setTimeInMillis(reference[0].getTimeInMillis());
		interval[0].add(Calendar.DATE, (day - reference[0].get(Calendar.DAY_OF_WEEK) + 7) % 7);
		interval[0].set(interval[0].get(Calendar.YEAR), interval[0].get(Calendar.MONTH), interval[0].get(Calendar.DATE), 0, 0, 0);
		interval[0].set(Calendar.MILLISECOND, 0);
		interval[1].set(interval[0].get(Calendar.YEAR), interval[0].get(Calendar.MONTH), interval[0].get(Calendar.DATE), 23, 59, 59);
		interval[1].set(Calendar.MILLISECOND, 999);
	}
}
