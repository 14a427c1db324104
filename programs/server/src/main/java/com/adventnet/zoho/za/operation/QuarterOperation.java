package com.adventnet.zoho.za.operation;

import com.adventnet.zoho.db.metadata.FiscalYear;
import com.adventnet.zoho.za.IndexHashList;

import java.util.Calendar;

/**
 * The quarter of the year of a date, 1 to 4, whatever the year.
 */
public class QuarterOperation extends AbstractDTFixedSymbol implements DisplayOperation
{
	private static final IndexHashList<String> SYMBOLS = symbols(new String[] { "Q1", "Q2", "Q3", "Q4" });
	private static final double[] MIN_MAX = { 1, 4 };

	public QuarterOperation(String operation)
	{
		super(operation);
	}

	public IndexHashList<String> getSymbolicValues()
	{
		return SYMBOLS;
	}

	public double[] getMinMax()
	{
		return MIN_MAX;
	}

	protected String getSymbolName(int idx)
	{
		return SYMBOLS.get(idx);
	}

	public String getLegendFilterVal(Object val)
	{
		return "Q " + val;
	}

	public String getDummyFilterOriginalValue()
	{
		return "Q 1,";
	}

	public void getMinMaxInterval(Object object, Calendar[] interval, Calendar[] reference, FiscalYear fYear, int weekStartDay, int weekMode)
	{
		int quarter = Integer.parseInt(String.valueOf(object).trim());
		int year = reference[0].get(Calendar.YEAR);
		interval[0].set(year, (quarter - 1) * 3, 1, 0, 0, 0);
		interval[0].set(Calendar.MILLISECOND, 0);
		interval[1].set(year, (quarter - 1) * 3 + 2, 1, 23, 59, 59);
		interval[1].set(Calendar.DATE, interval[1].getActualMaximum(Calendar.DATE));
		interval[1].set(Calendar.MILLISECOND, 999);
	}
}
