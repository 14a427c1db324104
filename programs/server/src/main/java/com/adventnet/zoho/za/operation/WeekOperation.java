package com.adventnet.zoho.za.operation;

import com.adventnet.zoho.db.metadata.FiscalYear;
import com.adventnet.zoho.za.IndexHashList;

import java.util.Calendar;

/**
 * The week of the year of a date, 1 to 53, whatever the year. Week mode 1 (WEEK) counts the first
 * week that has four days of the year as week 1; week mode 2 (WEEK_2) the week that holds 1 January.
 */
public class WeekOperation extends AbstractDTFixedSymbol
{
	private static final IndexHashList<String> SYMBOLS = new IndexHashList<String>();
	static
	{
		for (int i = 1; i <= 53; i++)
		{
			SYMBOLS.add(String.valueOf(i));
		}
	}
	private static final double[] MIN_MAX = { 1, 53 };

	private final int weekMode;

	public WeekOperation(String operation, int weekMode)
	{
		super(operation, weekMode == 1 ? operation : operation + "_" + weekMode);
		this.weekMode = weekMode;
	}

	protected ZAQueryCol getZASelCol(ZASelColIP ip) throws Exception
	{
		String dt = getDateCol(ip);
		if (weekMode == 2)
		{
			return new ZAQueryCol("(FLOOR((DAYOFYEAR(" + dt + ")-1+DAYOFWEEK(MAKEDATE(YEAR(" + dt + "),1))-1)/7)+1)");
		}
		return new ZAQueryCol("WEEK(" + dt + ",3)");
	}

	public IndexHashList<String> getSymbolicValues()
	{
		return SYMBOLS;
	}

	public double[] getMinMax()
	{
		return MIN_MAX;
	}

	public String getSubType(boolean dateAsStr)
	{
		return "POSITIVE_NUMBER";
	}

	public String getLegendFilterVal(Object val)
	{
		return "W " + val;
	}

	public String getDummyFilterOriginalValue()
	{
		return "W 1,";
	}

	public void getMinMaxInterval(Object object, Calendar[] interval, Calendar[] reference, FiscalYear fYear, int weekStartDay, int weekMode)
	{
		int week = Integer.parseInt(String.valueOf(object).trim());
		interval[0].setFirstDayOfWeek(weekStartDay);
		interval[0].setMinimalDaysInFirstWeek(this.weekMode == 2 ? 1 : 4);
		interval[0].setWeekDate(reference[0].get(Calendar.YEAR), week, weekStartDay);
		interval[0].set(interval[0].get(Calendar.YEAR), interval[0].get(Calendar.MONTH), interval[0].get(Calendar.DATE), 0, 0, 0);
		interval[0].set(Calendar.MILLISECOND, 0);
		interval[1].set(interval[0].get(Calendar.YEAR), interval[0].get(Calendar.MONTH), interval[0].get(Calendar.DATE) + 6, 23, 59, 59);
		interval[1].set(Calendar.MILLISECOND, 999);
	}
}
