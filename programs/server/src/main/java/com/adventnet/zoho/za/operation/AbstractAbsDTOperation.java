package com.adventnet.zoho.za.operation;

import com.adventnet.zoho.db.data.ZDBDataValidator;

/**
 * A date on a time line by one unit (the month of a year, the quarter of a year, the week of a
 * year), held as year * factor + the unit's number: 201404 for April 2014, 20142 for the second
 * quarter of 2014.
 */
public abstract class AbstractAbsDTOperation extends BaseDTOperation
{
	protected AbstractAbsDTOperation(String operation)
	{
		super(operation);
	}

	public boolean isDateAxis()
	{
		return true;
	}

	public String getSubType(boolean dateAsStr)
	{
		return "PLAIN";
	}

	/** A value as the count of units since year 0; units of a year are numbered from 1. */
	static long toIndex(long value, int factor, int unitsPerYear)
	{
		return (value / factor) * unitsPerYear + (value % factor) - 1;
	}

	static long fromIndex(long index, int factor, int unitsPerYear)
	{
		return Math.floorDiv(index, unitsPerYear) * factor + Math.floorMod(index, unitsPerYear) + 1;
	}

	/** Whether a value has the form year * factor + unit, such as "201404". */
	static boolean isAbsValue(String val, int factor)
	{
		return ZDBDataValidator.isNumber(val) && val.length() == 4 + String.valueOf(factor).length() - 1;
	}
}
