package com.zoho.reports.analytics.query.model;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAFieldInstance;
import com.adventnet.zoho.za.ZAFilterUtil;
import com.adventnet.zoho.za.operation.AbstractZAOperation;
import com.adventnet.zoho.za.operation.ZAOperation;
import com.adventnet.zoho.za.operation.ZAQueryCol;
import com.adventnet.zoho.za.operation.ZAQueryIP;
import com.zoho.reports.analytics.formula.ZAFormulaFieldInstance;
import com.zoho.reports.integ.RptSQLAdapter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds and runs the query of a chart's config (ChartContext): one result column per column
 * instance (ZAViewColInst) in config order, the aggregated ones applied by their operation over
 * the groups of the others, filtered by the config's criteria (ZACriteria) and by the criteria of
 * report as filter. The columns are read from the table of the first instance; an expression
 * column (neither column nor formula) is left null in the rows, and a criteria on an aggregate is
 * not applied. The query's values go to the database as parameters.
 */
public class ZAQueryProcessor
{
	private static final String ALIAS = "zt";

	private final ChartContext ctx;
	private final QueryIO queryIO = new QueryIO();

	/** What the query was built from and what it gave beyond its rows. */
	public static class QueryIO
	{
		private String sql;
		private final List<String> params = new ArrayList<String>();
		private boolean projectionReport = true;

		/** True when no column is aggregated: the rows are the table's rows as they are. */
		public boolean isProjectionReport()
		{
			return projectionReport;
		}

		public String getSQL()
		{
			return sql;
		}
	}

	public ZAQueryProcessor(ChartContext ctx)
	{
		this.ctx = ctx;
	}

	public QueryIO getQueryIO()
	{
		return queryIO;
	}

	/** Builds the query, runs it and gives its rows, each as wide as the config has column instances. */
	public ZADataProvider process() throws Exception
	{
		DataObject config = ctx.getZAConfig();
		ZDBRequest req = ctx.getZDBRequest();
		List<Row> vcRows = new ArrayList<Row>();
		Iterator<Row> it = config.getRows("ZAViewColInst");
		while (it.hasNext())
		{
			vcRows.add(it.next());
		}
		List<String> selCols = new ArrayList<String>();
		List<Integer> selPos = new ArrayList<Integer>();
		List<String> groupCols = new ArrayList<String>();
		List<String> orderCols = new ArrayList<String>();
		String tableName = null;
		for (int i = 0; i < vcRows.size(); i++)
		{
			Row vcRow = vcRows.get(i);
			if (vcRow.get(3) == null && vcRow.get(17) == null)
			{
				continue;
			}
			ZAFieldInstance fieldIns = ctx.getZAFieldInstance(vcRow);
			if (tableName == null)
			{
				tableName = ZDBCacheAPI.getConfig(fieldIns.getTableObjId(), req).getTableName();
			}
			ZAQueryCol qc = getQueryCol(vcRow, fieldIns, !fieldIns.isMeasure());
			selCols.add(qc.getFunctionCol());
			selPos.add(i);
			if (fieldIns.isMeasure())
			{
				queryIO.projectionReport = false;
			}
			else
			{
				String[] grp = qc.groupCols != null ? qc.groupCols : new String[] { qc.getFunctionCol() };
				String[] ord = qc.orderCols != null ? qc.orderCols : grp;
				for (String g : grp)
				{
					groupCols.add(g);
				}
				for (String o : ord)
				{
					orderCols.add(o);
				}
			}
		}
		StringBuilder sql = new StringBuilder("SELECT ");
		sql.append(selCols.isEmpty() ? "1" : String.join(", ", selCols));
		sql.append(" FROM ").append(tableName).append(" AS ").append(ALIAS);
		List<String> conds = new ArrayList<String>();
		if (config.containsTable("ZACriteria"))
		{
			Iterator<Row> critRows = config.getRows("ZACriteria");
			while (critRows.hasNext())
			{
				String cond = getCriteriaCond(critRows.next());
				if (cond != null)
				{
					conds.add(cond);
				}
			}
		}
		conds.addAll(getRAFConds());
		if (!conds.isEmpty())
		{
			sql.append(" WHERE ").append(String.join(" AND ", conds));
		}
		if (!queryIO.projectionReport && !groupCols.isEmpty())
		{
			sql.append(" GROUP BY ").append(String.join(", ", groupCols));
		}
		if (!orderCols.isEmpty())
		{
			sql.append(" ORDER BY ").append(String.join(", ", orderCols));
		}
		int[] limit = ctx.getLimitVal();
		if (limit != null)
		{
			sql.append(" LIMIT ").append(limit[1]).append(" OFFSET ").append(limit[0]);
		}
		queryIO.sql = ZDBGeneralUtil.isPGBuild() ? ZDBGeneralUtil.getConvertedPostgreSql(sql.toString(), true) : sql.toString();
		List<Object[]> data = run(vcRows.size(), selPos);
		return new ZADataProvider(data, false);
	}

	private ZAQueryCol getQueryCol(Row row, ZAFieldInstance fieldIns, boolean genGroupCol) throws Exception
	{
		ZAOperation opInst = fieldIns.getZAOperation();
		if (fieldIns instanceof ZAFormulaFieldInstance)
		{
			return new ZAQueryCol("(" + ((ZAFormulaFieldInstance) fieldIns).getFormuConfig().getConvertedFormula() + ")");
		}
		ZAQueryIP ip = new ZAQueryIP(ctx.getDBID(), ctx.getZDBRequest());
		ip.fieldIns = fieldIns;
		ip.tableName = fieldIns.getTableName();
		ip.tableAlias = ALIAS;
		ip.operation = opInst.getOperation();
		ip.opCode = opInst.getOpCode();
		Object addOnType = row.get("ZACriteria".equals(row.getTableName()) ? 4 : 6);
		ip.addOnTypeCode = addOnType == null ? -1 : addOnType.hashCode();
		ip.graphType = ctx.getGraphType();
		ip.genGroupCol = genGroupCol;
		return ((AbstractZAOperation) opInst).getQueryCol(ip);
	}

	/**
	 * A criteria row as a condition: its column (with its operation) among the criteria's values,
	 * or not among them when it excludes; "--NULL--" stands for a missing value. Null when the row
	 * has no values or filters an aggregate.
	 */
	private String getCriteriaCond(Row critRow) throws Exception
	{
		ZAFieldInstance fieldIns = ctx.getZAFieldInstance(critRow);
		List<String> values = ZAFilterUtil.getCriteriaAsList((String) critRow.get(6), true);
		if (values.isEmpty() || fieldIns.isMeasure())
		{
			return null;
		}
		String col = getQueryCol(critRow, fieldIns, false).getFunctionCol();
		boolean exclude = Boolean.TRUE.equals(critRow.get(8));
		List<String> conds = new ArrayList<String>();
		List<String> marks = new ArrayList<String>();
		for (String value : values)
		{
			if ("--NULL--".equals(value))
			{
				conds.add(col + (exclude ? " IS NOT NULL" : " IS NULL"));
			}
			else
			{
				marks.add("?");
				queryIO.params.add(value);
			}
		}
		if (!marks.isEmpty())
		{
			conds.add("CAST(" + col + " AS TEXT)" + (exclude ? " NOT IN (" : " IN (") + String.join(", ", marks) + ")");
		}
		return "(" + String.join(exclude ? " AND " : " OR ", conds) + ")";
	}

	/** The report-as-filter criteria: those of no group (-1) each apply; a group's criteria together exclude its point. */
	private List<String> getRAFConds() throws Exception
	{
		List<String> conds = new ArrayList<String>();
		Map<Integer, ArrayList> rafMap = ctx.getRAFCriteriaMap();
		if (rafMap == null)
		{
			return conds;
		}
		for (Map.Entry<Integer, ArrayList> group : rafMap.entrySet())
		{
			List<String> groupConds = new ArrayList<String>();
			for (Object row : group.getValue())
			{
				String cond = getCriteriaCond((Row) row);
				if (cond != null)
				{
					groupConds.add(cond);
				}
			}
			if (groupConds.isEmpty())
			{
				continue;
			}
			if (group.getKey().intValue() == -1)
			{
				conds.addAll(groupConds);
			}
			else
			{
				conds.add("NOT (" + String.join(" AND ", groupConds) + ")");
			}
		}
		return conds;
	}

	private List<Object[]> run(int width, List<Integer> selPos) throws Exception
	{
		RptSQLAdapter adapter = new RptSQLAdapter(ctx.getDBID());
		adapter.isDataQuery = true;
		List<Object[]> data = new ArrayList<Object[]>();
		try (Connection conn = adapter.getConnection(); PreparedStatement ps = conn.prepareStatement(queryIO.sql))
		{
			for (int i = 0; i < queryIO.params.size(); i++)
			{
				ps.setString(i + 1, queryIO.params.get(i));
			}
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					Object[] row = new Object[width];
					for (int i = 0; i < selPos.size(); i++)
					{
						row[selPos.get(i)] = rs.getObject(i + 1);
					}
					data.add(row);
				}
			}
		}
		return data;
	}
}
