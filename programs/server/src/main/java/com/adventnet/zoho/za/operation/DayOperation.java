package com.adventnet.zoho.za.operation;

import com.adventnet.zoho.db.metadata.FiscalYear;
import com.adventnet.zoho.za.IndexHashList;

import java.util.Calendar;

/**
 * The day of the month of a date, 1 to 31, whatever the month.
 */
public class DayOperation extends AbstractDTFixedSymbol
{
	private static final IndexHashList<String> SYMBOLS = new IndexHashList<String>();
	static
	{
		for (int i = 1; i <= 31; i++)
		{
			SYMBOLS.add(String.valueOf(i));
		}
	}
	private static final double[] MIN_MAX = { 1, 31 };

	public DayOperation(String operation)
	{
		super(operation);
	}

	protected ZAQueryCol getZASelCol(ZASelColIP ip) throws Exception
	{
		return new ZAQueryCol("DAYOFMONTH(" + getDateCol(ip) + ")");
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
		return "D " + val;
	}

	public String getDummyFilterOriginalValue()
	{
		return "D 1,";
	}

	public void getMinMaxInterval(Object object, Calendar[] interval, Calendar[] reference, FiscalYear fYear, int weekStartDay, int weekMode)
	{
		int day = Integer.parseInt(String.valueOf(object).trim());
		int year = reference[0].get(Calendar.YEAR);
		int month = reference[0].get(Calendar.MONTH);
		interval[0].set(year, month, day, 0, 0, 0);
		interval[0].set(Calendar.MILLISECOND, 0);
		interval[1].set(year, month, day, 23, 59, 59);
		interval[1].set(Calendar.MILLISECOND, 999);
	}
}
