package com.adventnet.zoho.za.operation;

import com.adventnet.zoho.db.metadata.FiscalYear;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.za.ChartContext;

import java.util.Calendar;

/**
 * The quarter of a date on the time line, held as year * 10 + quarter (20142 for the second quarter
 * of 2014). With a fiscal year, the year and the quarters are the fiscal ones: the fiscal year is
 * named by the year it ends in.
 */
public class AbsQuarterOperation extends AbstractAbsDTOperation implements DisplayOperation, Timeline
{
	public AbsQuarterOperation(String operation)
	{
		super(operation);
	}

	protected ZAQueryCol getZASelCol(ZASelColIP ip) throws Exception
	{
		String dt = getDateCol(ip);
		FiscalYear fYear = ZDBCacheAPI.getDBConfig(ip.getDbId(), ip.getZDBRequest()).getFiscalYear();
		String functionCol = fYear == null ? "(YEAR(" + dt + ")*10+QUARTER(" + dt + "))"
				: "(ZR_fYearDt(" + fYear.getFiscalQuery(dt) + ")*10+QUARTER(" + fYear.getFiscalQuery(dt) + "))";
		ZAQueryCol col = new ZAQueryCol(functionCol);
		col.groupCols = new String[] { functionCol };
		col.orderCols = new String[] { functionCol };
		return col;
	}

	private static FiscalYear fiscalYear(ChartContext ctx)
	{
		if (ctx == null)
		{
			return null;
		}
		try
		{
			return ZDBCacheAPI.getDBConfig(ctx.getDBID(), ctx.getZDBRequest()).getFiscalYear();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/** 20142 as the first millisecond of the quarter. */
	public Object getConvertedValue(Object value, ChartContext ctx)
	{
		String val = String.valueOf(value).trim();
		if (!isAbsValue(val, 10))
		{
			return value;
		}
		Calendar[] cal = { Calendar.getInstance(), Calendar.getInstance() };
		getMinMaxInterval(val, cal, null, fiscalYear(ctx), 1, 1);
		return cal[0].getTimeInMillis();
	}

	public String getDisplayVal(Object originalVal, Object[] viewColDet, ChartContext ctx)
	{
		if (originalVal == null)
		{
			return null;
		}
		String val = String.valueOf(originalVal).trim();
		if ("--NULL--".equals(val) || !isAbsValue(val, 10))
		{
			return viewColDet != null && "--NULL--".equals(val) ? (String) viewColDet[71] : val;
		}
		int num = Integer.parseInt(val);
		FiscalYear fYear = fiscalYear(ctx);
		return "Q" + num % 10 + " " + (fYear == null ? String.valueOf(num / 10) : OperationUtil.formatFYear(num / 10, fYear, false));
	}

	/** "Q2 2014" back as 20142. */
	public Object getDrillCrValFromString(String value, ChartContext ctx) throws Exception
	{
		if (value == null)
		{
			return "--NULL--";
		}
		String[] parts = value.trim().split("\\s+");
		if (parts.length == 2 && parts[0].length() == 2 && Character.toUpperCase(parts[0].charAt(0)) == 'Q')
		{
			return String.valueOf(Integer.parseInt(parts[1]) * 10 + Integer.parseInt(parts[0].substring(1)));
		}
		return value;
	}

	public String getDummyFilterOriginalValue()
	{
		return "20141,";
	}

	public Long getNthTime(int n, long today, FiscalYear fiscalYear, int weekStartDay, int weekMode)
	{
		return fromIndex(toIndex(today, 10, 4) + n, 10, 4);
	}

	public long getDifference(long start, long end, FiscalYear fiscalYear, int weekStartDay, int weekMode)
	{
		return Math.abs(toIndex(end, 10, 4) - toIndex(start, 10, 4));
	}

	public void getMinMaxInterval(Object object, Calendar[] interval, Calendar[] reference, FiscalYear fYear, int weekStartDay, int weekMode)
	{
		int num = Integer.parseInt(String.valueOf(object).trim());
		int year = num / 10;
		int month = (num % 10 - 1) * 3;
		if (fYear != null && fYear.getFiscalMonth() > 1)
		{
			year = year - 1;
			month = month + fYear.getFiscalMonth() - 1;
		}
		interval[0].set(year, month, 1, 0, 0, 0);
		interval[0].set(Calendar.MILLISECOND, 0);
		interval[1].set(interval[0].get(Calendar.YEAR), interval[0].get(Calendar.MONTH) + 2, 1, 23, 59, 59);
		interval[1].set(Calendar.DATE, interval[1].getActualMaximum(Calendar.DATE));
		interval[1].set(Calendar.MILLISECOND, 999);
	}
}
