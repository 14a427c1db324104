package com.adventnet.zoho.za.operation;

import com.adventnet.zoho.db.metadata.FiscalYear;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * An operation on a date column: a part of the date (month, weekday, hour…) or the date on a
 * time line (year, month of a year…). Values are numbers that step by one unit of the operation.
 */
public abstract class BaseDTOperation extends AbstractZAOperation
{
	protected BaseDTOperation(String operation, String persistedOperation)
	{
		super(operation, persistedOperation);
	}

	protected BaseDTOperation(String operation)
	{
		super(operation);
	}

	public int getAddOnType()
	{
		return ABSDATECATEGORICAL;
	}

	public int getDateType()
	{
		return 1;
	}

	public String getSubType(boolean dateAsStr)
	{
		return "PLAIN";
	}

	/** The date column as a SQL date: columns of epoch milliseconds go through from-unix-time. */
	protected static String getDateCol(ZASelColIP ip) throws Exception
	{
		boolean isRemoteDB = RemoteDBAPI.isRemoteDB(ip.getDbId(), ip.getZDBRequest());
		boolean dateAsDate = "DATE_AS_DATE".equals(ip.fieldIns.getColMetaList().get(0)[10]);
		return ZDBGeneralUtil.getFromUnixTimeSQL(ip.getFirstSelCol(), isRemoteDB || dateAsDate);
	}

	/** The operation's SQL function over the date: YEAR(date), MONTH(date)… */
	protected ZAQueryCol getZASelCol(ZASelColIP ip) throws Exception
	{
		return new ZAQueryCol(ip.operation.trim() + "(" + getDateCol(ip) + ")");
	}

	/** Every value from min to max, each of the number type of dataTypeRefVal; null first when asked. */
	public List<Number> getMissingValueList(Long min, Long max, boolean insertNull, Object dataTypeRefVal, FiscalYear fYear, int weekStartDay, int weekMode)
	{
		List<Number> missList = new ArrayList<Number>();
		if (insertNull)
		{
			missList.add(null);
		}
		for (long val = min; val <= max; val = getNthTime(1, val, fYear, weekStartDay, weekMode))
		{
			missList.add(castLike(val, dataTypeRefVal));
		}
		return missList;
	}

	/** The value n units after (or before, for a negative n) the value today. */
	public Long getNthTime(int n, long today, FiscalYear fiscalYear, int weekStartDay, int weekMode)
	{
		return today + n;
	}

	/** The number of units between two values. */
	public long getDifference(long start, long end, FiscalYear fiscalYear, int weekStartDay, int weekMode)
	{
		return Math.abs(end - start);
	}

	/**
	 * Sets interval[0] and interval[1] to the first and the last millisecond that the value stands
	 * for; reference[0] gives the date that a part of a day (an hour) belongs to.
	 */
	public abstract void getMinMaxInterval(Object object, Calendar[] interval, Calendar[] reference, FiscalYear fYear, int weekStartDay, int weekMode);

	/** A value as the number type of the reference value. */
	static Number castLike(long val, Object ref)
	{
		if (ref instanceof Integer)
		{
			return (int) val;
		}
		if (ref instanceof Double)
		{
			return (double) val;
		}
		if (ref instanceof Float)
		{
			return (float) val;
		}
		if (ref instanceof BigDecimal)
		{
			return BigDecimal.valueOf(val);
		}
		return val;
	}
}
