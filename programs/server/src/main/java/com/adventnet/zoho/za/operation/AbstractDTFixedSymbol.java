package com.adventnet.zoho.za.operation;

import com.adventnet.zoho.db.data.ZDBDataValidator;
import com.adventnet.zoho.db.metadata.FiscalYear;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.IndexHashList;

import java.util.ArrayList;
import java.util.List;

/**
 * A part of a date that recurs (month of the year, day of the week…): a fixed list of symbols, each
 * for one number from getMinMax()[0] up. The list may start at another number than the least
 * (a fiscal year that starts in April lists April first).
 */
public abstract class AbstractDTFixedSymbol extends BaseDTOperation implements NumericFixedXYSymbol
{
	protected AbstractDTFixedSymbol(String operation, String persistedOperation)
	{
		super(operation, persistedOperation);
	}

	protected AbstractDTFixedSymbol(String operation)
	{
		super(operation);
	}

	public int getAddOnType()
	{
		return CATEGORICAL;
	}

	public boolean isXYSymbol()
	{
		return true;
	}

	/** The number the symbol list starts with. */
	protected int getStartValue()
	{
		return (int) getMinMax()[0];
	}

	public int getSymbolCount()
	{
		return getSymbolicValues().size();
	}

	/** The position of a value in the symbol list. */
	public Number getSymNumberValue(Object value)
	{
		int val = ((Number) getConvertedValue(value, null)).intValue();
		int count = getSymbolCount();
		return ((val - getStartValue()) % count + count) % count;
	}

	public Number getRevSymNumberValue(Object value)
	{
		return getSymbolCount() - getSymNumberValue(value).intValue() - 1;
	}

	/** A number held as text ("4") as the number. */
	public Object getConvertedValue(Object value, ChartContext ctx)
	{
		if (value instanceof Number || value == null)
		{
			return value;
		}
		String val = value.toString().trim();
		return ZDBDataValidator.isNumber(val) && val.length() <= 4 ? (Object) Integer.valueOf(val) : value;
	}

	public ZACompUtil.ZAComparator getComparator()
	{
		return new ZACompUtil.ZAComparator()
		{
			protected int zaCompare(Object o1, Object o2, String o1Str, String o2Str)
			{
				Object v1 = getConvertedValue(o1, null);
				Object v2 = getConvertedValue(o2, null);
				if (v1 instanceof Number && v2 instanceof Number)
				{
					return Integer.compare(getSymNumberValue(v1).intValue(), getSymNumberValue(v2).intValue());
				}
				return o1Str.compareTo(o2Str);
			}
		};
	}

	/** All the numbers of the list, in its order. */
	public List<Number> getMissingValueList(Long min, Long max, boolean insertNull, Object dataTypeRefVal, FiscalYear fYear, int weekStartDay, int weekMode)
	{
		List<Number> missList = new ArrayList<Number>();
		if (insertNull)
		{
			missList.add(null);
		}
		double[] minMax = getMinMax();
		int count = getSymbolCount();
		for (int i = 0; i < count; i++)
		{
			long val = (long) minMax[0] + ((getStartValue() - (long) minMax[0] + i) % count);
			missList.add(castLike(val, dataTypeRefVal));
		}
		return missList;
	}

	/** The position of the value for a filter of symbols. */
	public String getLegendFilterVal(Object val)
	{
		return String.valueOf(val);
	}

	/** The symbols of the numbers min to max. */
	static IndexHashList<String> symbols(String[] names)
	{
		IndexHashList<String> list = new IndexHashList<String>();
		for (String name : names)
		{
			list.add(name);
		}
		return list;
	}

	/** The symbol shown for a value, or the value itself when it is no number of the list. */
	public String getDisplayVal(Object originalVal, Object[] viewColDet, ChartContext ctx)
	{
		if (originalVal == null)
		{
			return null;
		}
		String defNullVal = viewColDet == null ? null : (String) viewColDet[71];
		if ("--NULL--".equals(originalVal) || originalVal.equals(defNullVal))
		{
			return defNullVal;
		}
		Object val = getConvertedValue(originalVal, ctx);
		if (val instanceof Number)
		{
			int idx = ((Number) val).intValue() - (int) getMinMax()[0];
			if (idx >= 0 && idx < getSymbolCount())
			{
				return getSymbolName(idx);
			}
		}
		return originalVal.toString();
	}

	/** The name of the idx-th number from the least; by default the symbol of that position. */
	protected String getSymbolName(int idx)
	{
		return String.valueOf((int) getMinMax()[0] + idx);
	}
}
