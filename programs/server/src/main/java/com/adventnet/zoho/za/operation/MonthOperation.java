package com.adventnet.zoho.za.operation;

import com.adventnet.zoho.db.metadata.FiscalYear;
import com.adventnet.zoho.za.IndexHashList;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The month of a date, 1 (January) to 12, whatever the year. The list of months starts at the
 * operation's start month (MONTH starts in January, MONTH_4 in April).
 */
public class MonthOperation extends AbstractDTFixedSymbol implements DisplayOperation
{
	private static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

	private static final Map<Integer, String> NUM_VS_MONTH;
	static
	{
		Map<Integer, String> map = new HashMap<Integer, String>();
		for (int i = 0; i < MONTHS.length; i++)
		{
			map.put(i + 1, MONTHS[i]);
		}
		NUM_VS_MONTH = Collections.unmodifiableMap(map);
	}

	private final int startMonth;
	private final IndexHashList<String> symbols = new IndexHashList<String>();
	private static final double[] MIN_MAX = { 1, 12 };

	public MonthOperation(String operation, int startMonth)
	{
		super(operation, startMonth == 1 ? operation : operation + "_" + startMonth);
		this.startMonth = startMonth;
		for (int i = 0; i < 12; i++)
		{
			symbols.add(MONTHS[(startMonth - 1 + i) % 12]);
		}
	}

	/** The short names of the months by their number, 1 "Jan" to 12 "Dec". */
	public static Map<Integer, String> getNum_Vs_Month()
	{
		return NUM_VS_MONTH;
	}

	protected int getStartValue()
	{
		return startMonth;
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
		return MONTHS[idx];
	}

	public String getLegendFilterVal(Object val)
	{
		return "M " + val;
	}

	public String getDummyFilterOriginalValue()
	{
		return "M 1,";
	}

	public void getMinMaxInterval(Object object, Calendar[] interval, Calendar[] reference, FiscalYear fYear, int weekStartDay, int weekMode)
	{
		int month = Integer.parseInt(String.valueOf(object).trim()) - 1;
		int year = reference[0].get(Calendar.YEAR);
		interval[0].set(year, month, 1, 0, 0, 0);
		interval[0].set(Calendar.MILLISECOND, 0);
		interval[1].set(year, month, interval[0].getActualMaximum(Calendar.DATE), 23, 59, 59);
		interval[1].set(Calendar.MILLISECOND, 999);
	}
}
