package com.adventnet.zoho.za.operation;

import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAConstants;
import com.adventnet.zoho.za.ZAUIUtil;
import com.adventnet.zoho.za.rel.model.internal.TableModelValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * What every operation shares: its SQL name, the name it is stored under (whose hash is its code),
 * the query column it builds, and the plain forms of its values for labels and filters. The kinds
 * of operation (aggregates, groupings, parts of a date) override what differs.
 */
public abstract class AbstractZAOperation implements ZAOperation, ZAConstants
{
	protected final String operation;
	protected final String persistedOperation;

	protected AbstractZAOperation(String operation, String persistedOperation)
	{
		this.operation = operation;
		this.persistedOperation = persistedOperation;
	}

	protected AbstractZAOperation(String operation)
	{
		this(operation, operation);
	}

	public int getOpCode()
	{
		return getPersistedOperation().hashCode();
	}

	public String getOperation()
	{
		return operation;
	}

	public String getPersistedOperation()
	{
		return persistedOperation;
	}

	public int getAddOnType()
	{
		return CATEGORICAL;
	}

	public boolean isAggregate()
	{
		return false;
	}

	public boolean isDtAggregate()
	{
		return false;
	}

	public boolean isNumeric()
	{
		return false;
	}

	public boolean isValDate()
	{
		return false;
	}

	public boolean isDateAxis()
	{
		return false;
	}

	public boolean isXYSymbol()
	{
		return false;
	}

	public boolean isGeoCol()
	{
		return false;
	}

	public boolean isExprCol()
	{
		return false;
	}

	public boolean isString(int graphType, int addOnType)
	{
		return true;
	}

	public int getDateType()
	{
		return 0;
	}

	public int getClrType()
	{
		return 1;
	}

	/** The sub type the values take; null where they keep the column's own. */
	public String getSubType(boolean dateAsStr)
	{
		return null;
	}

	public Object getConvertedValue(Object value, ChartContext ctx)
	{
		return value;
	}

	public Object getDispVal(Object value, int grpType)
	{
		return value;
	}

	public String getLegendFilterVal(Object value)
	{
		return String.valueOf(value);
	}

	/** The text a legend filter writes is the value itself. */
	public Object getOrigValFromString(String value, int opCode) throws Exception
	{
		return value;
	}

	/** Columns whose values are of one kind (numbers, dates, categories) share an axis. */
	public String getMultiYMergeKey()
	{
		return String.valueOf(getAddOnType());
	}

	public ZACompUtil.ZAComparator getComparator()
	{
		return new ZACompUtil.NumberComparator();
	}

	public Comparator getComparator(int sortContext)
	{
		return getComparator();
	}

	/** The select, group and order expressions of the column. */
	public ZAQueryCol getQueryCol(ZAQueryIP ip) throws Exception
	{
		return getZASelCol(ip);
	}

	/** Aggregates wrap the column in their function; other operations select and group it as it is. */
	protected ZAQueryCol getZASelCol(ZASelColIP ip) throws Exception
	{
		return OperationUtil.getOpCol(ip, isAggregate());
	}

	/** The tick labels of the values, through the format of the column at idx[0]. */
	public List formatTickLbl(List modelList, ChartContext ctx, int[] idx) throws Exception
	{
		List displayList = new ArrayList(modelList.size());
		for (Object val : modelList)
		{
			displayList.add(val == null ? ctx.getNullValueForData() : ZAUIUtil.formatByType(val, ctx, idx[0]));
		}
		return displayList;
	}

	/** The expression a search on the column's shown values compares with. */
	public String getSearchCol(String colname, ChartContext ctx, boolean dateIsNotMillisecond) throws Exception
	{
		return colname;
	}

	/** The expression that yields the column's values in the form this operation shows. */
	public String getFormatSelCol(String colname, ChartContext ctx, Object dataTypeName) throws Exception
	{
		return colname;
	}

	public Object getDrillFilterVal(Object val, ChartContext ctx) throws Exception
	{
		return val == null ? "--NULL--" : getLegendFilterVal(val);
	}

	public Object getTableFilterVal(Object val, ChartContext ctx) throws Exception
	{
		return getDrillFilterVal(val, ctx);
	}

	/** A shown value (from a drill or a link) back as the value the criteria use. */
	public Object getDrillCrValFromString(String value, ChartContext ctx) throws Exception
	{
		return value == null ? "--NULL--" : value;
	}

	/** A filter value that stands for no real value, as a filter of this operation writes it. */
	public String getDummyFilterOriginalValue()
	{
		return ",";
	}

	public String getFilterCriteria(Object val)
	{
		return getLegendFilterVal(val);
	}

	/** The criteria that a user's value restriction on this column gives. */
	public String getVUDAbsCriteria(int oprID, String fnCol, ChartContext ctx, String val) throws Exception
	{
		return "(" + fnCol + " = " + quote(val) + ")";
	}

	public String getVUDRangeCriteria(int oprID, String fnCol, String selCol, ChartContext ctx, String startVal, String endVal) throws Exception
	{
		return "(" + fnCol + " >= " + quote(startVal) + " and " + fnCol + " <= " + quote(endVal) + ")";
	}

	static String quote(String val)
	{
		return val == null ? "NULL" : "'" + val.replace("\\", "\\\\").replace("'", "''") + "'";
	}

	/** How the table model holds this operation's values; null keeps them as they are read. */
	public TableModelValue getTableModelvalueInst(boolean remCastAsBinary, boolean isVectorWise)
	{
		return null;
	}

	public String toString()
	{
		return persistedOperation;
	}
}
