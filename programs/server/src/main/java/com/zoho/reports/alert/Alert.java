package com.zoho.reports.alert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.singularsys.jep.Jep;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * One data alert: the conditions it puts on the columns of a report and how they combine. A
 * condition on a column that the report aggregates (sum, average, count, ...) compares the
 * aggregate of the whole table with the value through the expression evaluator; a condition on
 * the plain column holds when some row of the table meets it.
 */
public class Alert implements AlertConstants
{
	private final long alertId;
	private final ZDBRequest req;
	private final Object[] alertRow;
	private final List<Object[]> criteria;
	private DataObject colInstances;

	public Alert(long alertId, ZDBRequest req) throws Exception
	{
		this.alertId = alertId;
		this.req = req;
		alertRow = SQLQueryAPI.getFirstResultAsArray(SQLQueryAPI.getSQLString("ZRGetAlert", new Object[][] {{"ALERTID", alertId}}), null);
		if (alertRow == null || alertRow.length == 0)
		{
			throw new ZDBException(AlertErrorCodes.ALERT_NOT_FOUND, new Object[] {alertId}, null);
		}
		criteria = SQLQueryAPI.getAsListOfArray(SQLQueryAPI.getSQLString("ZRGetAlertCriteria", new Object[][] {{"ALERTIDS", new Object[] {alertId}}}), null);
	}

	public long getAlertId()
	{
		return alertId;
	}

	public long getDBId()
	{
		return ((Number) alertRow[ALERT_DBID]).longValue();
	}

	public long getViewId()
	{
		return ((Number) alertRow[ALERT_VIEWID]).longValue();
	}

	public String getName()
	{
		return (String) alertRow[ALERT_NAME];
	}

	public long getOwnerZUID()
	{
		return ((Number) alertRow[ALERT_OWNER]).longValue();
	}

	public int getStatus()
	{
		return ((Number) alertRow[ALERT_STATUS]).intValue();
	}

	public boolean isMatchAll()
	{
		return !MATCH_ANY.equalsIgnoreCase((String) alertRow[ALERT_MATCHTYPE]);
	}

	private DataObject getColInstances() throws Exception
	{
		if (colInstances == null)
		{
			List<Object> ids = new ArrayList<>();
			for (Object[] c : criteria)
			{
				ids.add(c[CRITERIA_VCID]);
			}
			colInstances = ZDBPersistenceUtil.getPersistence().get("ZAViewColInst", new Criteria(new Column("ZAViewColInst", 1), ids.toArray(), 8));
		}
		return colInstances;
	}

	private Row getColInstance(Object vcId) throws Exception
	{
		Iterator<Row> rows = getColInstances().getRows("ZAViewColInst");
		while (rows.hasNext())
		{
			Row row = rows.next();
			if (vcId != null && ((Number) vcId).longValue() == ((Number) row.get(1)).longValue())
			{
				return row;
			}
		}
		throw new ZDBException(AlertErrorCodes.ALERT_COLUMN_NOT_FOUND, new Object[] {getName()}, null);
	}

	/** The aggregate the report takes of the column, or null when it shows the plain column. */
	private static String getAggregate(Row colInstance)
	{
		String operation = colInstance.get(4) == null ? "" : colInstance.get(4).toString().toLowerCase(Locale.ENGLISH);
		switch (operation)
		{
			case "sum":
			case "avg":
			case "min":
			case "max":
			case "count":
				return operation.toUpperCase(Locale.ENGLISH);
			case "average":
				return "AVG";
			case "distinctcount":
			case "countdistinct":
				return "COUNT(DISTINCT";
			default:
				return null;
		}
	}

	/** Whether some condition compares an aggregate, which the expression evaluator decides. */
	public boolean checkAlertJep() throws Exception
	{
		for (Object[] c : criteria)
		{
			if (getAggregate(getColInstance(c[CRITERIA_VCID])) != null)
			{
				return true;
			}
		}
		return false;
	}

	/** Evaluates every condition on the report's data now; returns whether the alert fires, with what each condition found. */
	public boolean evaluate(List<String> findings) throws Exception
	{
		ViewConfig vc = ZDBCacheAPI.getConfig(getViewId(), req);
		Boolean result = null;
		for (Object[] c : criteria)
		{
			Row colInstance = getColInstance(c[CRITERIA_VCID]);
			Long colId = ((Number) colInstance.get(3)).longValue();
			Long tableObjId = vc.colIdTabObjIdMap.containsKey(colId) ? vc.colIdTabObjIdMap.get(colId) : vc.getRelatedTableObjId();
			ViewConfig tableConfig = ZDBCacheAPI.getConfig(tableObjId, req);
			Object[] col = tableConfig.viewColsMap.get(colId);
			if (col == null)
			{
				throw new ZDBException(AlertErrorCodes.ALERT_COLUMN_NOT_FOUND, new Object[] {getName()}, null);
			}
			String operator = checkOperator((String) c[CRITERIA_OPERATOR]);
			String aggregate = getAggregate(colInstance);
			RptSQLAdapter adapter = new RptSQLAdapter(getDBId());
			boolean met;
			if (aggregate != null)
			{
				String expr = aggregate.endsWith("(DISTINCT") ? aggregate + " " + col[1] + ")" : aggregate + "(" + col[1] + ")";
				String sql = SQLQueryAPI.getSQLString("ZRAlertAggregateValue", new Object[][] {{"EXPR", expr}, {"TABLE", tableConfig.getTableName()}});
				Object value = SQLQueryAPI.getFirstValue(sql, adapter);
				met = value != null && compare(((Number) value).doubleValue(), operator, Double.parseDouble(c[CRITERIA_VALUE].toString()));
				findings.add(col[2] + " (" + aggregate.replace("(DISTINCT", " DISTINCT") + ") = " + value);
			}
			else
			{
				String sql = SQLQueryAPI.getSQLString("ZRAlertMatchingRowCount", new Object[][] {{"TABLE", tableConfig.getTableName()}, {"COLUMN", col[1]}, {"OPERATOR", operator}, {"VALUE", c[CRITERIA_VALUE]}});
				Number rows = SQLQueryAPI.getFirstValue(sql, adapter);
				met = rows != null && rows.longValue() > 0;
				findings.add(col[2] + " " + operator + " " + c[CRITERIA_VALUE] + ": " + (rows == null ? 0 : rows.longValue()) + " rows");
			}
			result = result == null ? met : isMatchAll() ? result && met : result || met;
		}
		return result != null && result;
	}

	private static String checkOperator(String operator)
	{
		for (String allowed : OPERATORS)
		{
			if (allowed.equals(operator))
			{
				return operator;
			}
		}
		throw new ZDBException(AlertErrorCodes.INVALID_ALERT_CRITERIA, new Object[] {operator}, null);
	}

	/** value OPERATOR threshold: the expression evaluator works out their difference, whose sign decides. */
	static boolean compare(double value, String operator, double threshold) throws Exception
	{
		Jep jep = new Jep();
		jep.addVariable("value", value);
		jep.addVariable("threshold", threshold);
		jep.parse("value - threshold");
		double diff = ((Number) jep.evaluate()).doubleValue();
		switch (operator)
		{
			case "=":
				return diff == 0;
			case "<>":
				return diff != 0;
			case ">":
				return diff > 0;
			case ">=":
				return diff >= 0;
			case "<":
				return diff < 0;
			default:
				return diff <= 0;
		}
	}
}
