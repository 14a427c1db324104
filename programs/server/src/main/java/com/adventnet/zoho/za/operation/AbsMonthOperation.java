package com.adventnet.zoho.za.operation;

import com.adventnet.zoho.db.metadata.FiscalYear;
import com.adventnet.zoho.za.ChartContext;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The month of a date on the time line, held as year * 100 + month (201404 for April 2014).
 */
public class AbsMonthOperation extends AbstractAbsDTOperation implements DisplayOperation, Timeline
{
	public AbsMonthOperation(String operation)
	{
		super(operation);
	}

	protected ZAQueryCol getZASelCol(ZASelColIP ip) throws Exception
	{
		String dt = getDateCol(ip);
		String functionCol = "(YEAR(" + dt + ")*100+MONTH(" + dt + "))";
		ZAQueryCol col = new ZAQueryCol(functionCol);
		col.groupCols = new String[] { functionCol };
		col.orderCols = new String[] { functionCol };
		return col;
	}

	public String getSearchCol(String colname, ChartContext ctx, boolean dateIsNotMillisecond) throws Exception
	{
		return "date_format(" + com.adventnet.zoho.db.util.ZDBGeneralUtil.getFromUnixTimeSQL(colname, dateIsNotMillisecond) + ",'%b %Y')";
	}

	/** 201404 as the first millisecond of April 2014. */
	public Object getConvertedValue(Object value, ChartContext ctx)
	{
		String val = String.valueOf(value).trim();
		if (!isAbsValue(val, 100))
		{
			return value;
		}
		int num = Integer.parseInt(val);
		return new GregorianCalendar(num / 100, num % 100 - 1, 1).getTimeInMillis();
	}

	public String getDisplayVal(Object originalVal, Object[] viewColDet, ChartContext ctx)
	{
		if (originalVal == null)
		{
			return null;
		}
		String val = String.valueOf(originalVal).trim();
		if ("--NULL--".equals(val) || !isAbsValue(val, 100))
		{
			return viewColDet != null && "--NULL--".equals(val) ? (String) viewColDet[71] : val;
		}
		int num = Integer.parseInt(val);
		return MonthOperation.getNum_Vs_Month().get(num % 100) + " " + num / 100;
	}

	/** "Apr 2014" back as 201404. */
	public Object getDrillCrValFromString(String value, ChartContext ctx) throws Exception
	{
		if (value == null)
		{
			return "--NULL--";
		}
		String[] parts = value.trim().split("\\s+");
		if (parts.length == 2)
		{
			for (int month = 1; month <= 12; month++)
			{
				if (MonthOperation.getNum_Vs_Month().get(month).equalsIgnoreCase(parts[0]))
				{
					return String.valueOf(Integer.parseInt(parts[1]) * 100 + month);
				}
			}
		}
		return value;
	}

	public String getDummyFilterOriginalValue()
	{
		return "201401,";
	}

	public Long getNthTime(int n, long today, FiscalYear fiscalYear, int weekStartDay, int weekMode)
	{
		return fromIndex(toIndex(today, 100, 12) + n, 100, 12);
	}

	public long getDifference(long start, long end, FiscalYear fiscalYear, int weekStartDay, int weekMode)
	{
		return Math.abs(toIndex(end, 100, 12) - toIndex(start, 100, 12));
	}

	public void getMinMaxInterval(Object object, Calendar[] interval, Calendar[] reference, FiscalYear fYear, int weekStartDay, int weekMode)
	{
		int num = Integer.parseInt(String.valueOf(object).trim());
		interval[0].set(num / 100, num % 100 - 1, 1, 0, 0, 0);
		interval[0].set(Calendar.MILLISECOND, 0);
		interval[1].set(num / 100, num % 100 - 1, interval[0].getActualMaximum(Calendar.DATE), 23, 59, 59);
		interval[1].set(Calendar.MILLISECOND, 999);
	}
}
