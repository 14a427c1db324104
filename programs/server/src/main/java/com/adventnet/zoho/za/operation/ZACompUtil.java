package com.adventnet.zoho.za.operation;

import java.util.Comparator;

/**
 * Comparators for the values of an operation. Empty values (null or the view's null text) sort
 * last; sort type 1 reverses the order of the others.
 */
public class ZACompUtil
{
	public static abstract class ZAComparator implements Comparator<Object>
	{
		protected String nullVal = null;
		protected int sortType = 0;

		public void setNullStrForComp(String nullVal)
		{
			this.nullVal = nullVal;
		}

		/** 0 ascending, 1 descending, 2 custom order (handled by a wrapping comparator). */
		public void setSortType(int sortType)
		{
			this.sortType = sortType;
		}

		private boolean isNull(Object val)
		{
			return val == null || (nullVal != null && nullVal.equals(val)) || "--NULL--".equals(val);
		}

		public int compare(Object o1, Object o2)
		{
			boolean null1 = isNull(o1);
			boolean null2 = isNull(o2);
			if (null1 || null2)
			{
				return null1 == null2 ? 0 : (null1 ? 1 : -1);
			}
			int result = zaCompare(o1, o2, o1.toString(), o2.toString());
			return sortType == 1 ? -result : result;
		}

		/** Compares two values that are both present. */
		protected abstract int zaCompare(Object o1, Object o2, String o1Str, String o2Str);
	}

	static Double toNumber(Object val, String str)
	{
		if (val instanceof Number)
		{
			return ((Number) val).doubleValue();
		}
		try
		{
			return Double.valueOf(str.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/** Numbers by value; a value that is no number sorts after the numbers, by its text. */
	public static class NumberComparator extends ZAComparator
	{
		@Override
		protected int zaCompare(Object o1, Object o2, String o1Str, String o2Str)
		{
			Double n1 = toNumber(o1, o1Str);
			Double n2 = toNumber(o2, o2Str);
			if (n1 != null && n2 != null)
			{
				return Double.compare(n1, n2);
			}
			if (n1 == null && n2 == null)
			{
				return o1Str.compareTo(o2Str);
			}
			return n1 == null ? 1 : -1;
		}
	}

	/**
	 * Weeks of a year held as year*100+week (202414), or as text that carries the week before the
	 * year ("W14 2014"): by year, then by week.
	 */
	public static class AbsWeekComparator extends NumberComparator
	{
		private static long toYearWeek(Object val, String str)
		{
			Double num = toNumber(val, str);
			if (num != null)
			{
				return num.longValue();
			}
			String[] parts = str.replaceAll("[^0-9]+", " ").trim().split(" ");
			if (parts.length >= 2)
			{
				return Long.parseLong(parts[parts.length - 1]) * 100 + Long.parseLong(parts[0]);
			}
			return Long.MAX_VALUE;
		}

		@Override
		protected int zaCompare(Object o1, Object o2, String o1Str, String o2Str)
		{
			return Long.compare(toYearWeek(o1, o1Str), toYearWeek(o2, o2Str));
		}
	}
}
