package com.zoho.reports.analytics.query.model;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAFieldInstance;
import com.adventnet.zoho.za.ZADOParser;
import com.adventnet.zoho.za.ZAFilterUtil;
import com.adventnet.zoho.za.operation.AbstractZAOperation;
import com.adventnet.zoho.za.operation.ZAOperation;
import com.adventnet.zoho.za.operation.ZAQueryCol;
import com.adventnet.zoho.za.operation.ZAQueryIP;
import com.zoho.reports.analytics.formula.ZAFormulaFieldInstance;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRPathUtil;
import com.zoho.reports.analytics.query.graph.ZRRelation;
import com.zoho.reports.analytics.query.graph.ZRRelationUtil;
import com.zoho.reports.integ.RptSQLAdapter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds and runs the query of a chart's config (ChartContext): one result column per column
 * instance (ZAViewColInst) in config order, the aggregated ones applied by their operation over
 * the groups of the others, filtered by the config's criteria (ZACriteria) and by the criteria of
 * report as filter, over the tables of those columns joined along their relations. An expression
 * column (neither column nor formula) is left for ZADataProcessor to work out, and a criteria on
 * an aggregate is not applied. The query's values go to the database as parameters.
 */
public class ZAQueryProcessor
{
	private static final String ALIAS = "zt";

	private final ChartContext ctx;
	private final QueryIO queryIO = new QueryIO();
	/** The alias of each table of the query, by table id. */
	private final Map<Long, String> aliasByTableId = new HashMap<Long, String>();
	/** Whether a table of the query is reached from the base table along more than one path. */
	private boolean multiPath = false;

	/** What the query was built from and what it gave beyond its rows. */
	public static class QueryIO
	{
		private String sql;
		private final List<Object> params = new ArrayList<Object>();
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
		List<Row> vcRows = new ArrayList<Row>();
		Iterator<Row> it = config.getRows("ZAViewColInst");
		while (it.hasNext())
		{
			vcRows.add(it.next());
		}
		List<Row> critRows = new ArrayList<Row>();
		if (config.containsTable("ZACriteria"))
		{
			it = config.getRows("ZACriteria");
			while (it.hasNext())
			{
				critRows.add(it.next());
			}
		}
		Map<Integer, ArrayList> rafMap = ctx.getRAFCriteriaMap();
		List<Row> rafRows = new ArrayList<Row>();
		for (ArrayList group : rafMap == null ? new ArrayList<ArrayList>() : rafMap.values())
		{
			rafRows.addAll(group);
		}
		String from = getFromClause(vcRows, critRows, rafRows);
		List<String> selCols = new ArrayList<String>();
		List<Integer> selPos = new ArrayList<Integer>();
		List<String> groupCols = new ArrayList<String>();
		List<String> orderCols = new ArrayList<String>();
		for (int i = 0; i < vcRows.size(); i++)
		{
			Row vcRow = vcRows.get(i);
			if (isExprRow(vcRow))
			{
				continue;
			}
			ZAFieldInstance fieldIns = ctx.getZAFieldInstance(vcRow);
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
		sql.append(" FROM ").append(from);
		List<String> conds = new ArrayList<String>();
		for (Row critRow : critRows)
		{
			String cond = getCriteriaCond(critRow);
			if (cond != null)
			{
				conds.add(cond);
			}
		}
		conds.addAll(getRAFConds(rafMap));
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
		return new ZADataProvider(data, multiPath);
	}

	/** An expression column: neither column nor formula. */
	private static boolean isExprRow(Row vcRow)
	{
		return vcRow.get(3) == null && vcRow.get(17) == null;
	}

	/**
	 * The tables of the columns and criteria, joined along their relations: the base is the first
	 * of them that looks up (through a path of relations, the shortest taken) to all the others,
	 * or the first of them when none does; several paths to a table make the query multi-path.
	 * Each relation joins its parent table to its child on the relation's column pairs; the base
	 * table is aliased zt, another table zt and its id.
	 */
	private String getFromClause(List<Row> vcRows, List<Row> critRows, List<Row> rafRows) throws Exception
	{
		ZRGraphModel graphModel = ctx.getGraphModel();
		List<Long> tableIds = new ArrayList<Long>();
		List<Row> rows = new ArrayList<Row>(vcRows);
		rows.addAll(critRows);
		rows.addAll(rafRows);
		for (Row row : rows)
		{
			if ("ZAViewColInst".equals(row.getTableName()) && isExprRow(row))
			{
				continue;
			}
			Long tableId = graphModel.getTableIdFromObjId(ctx.getZAFieldInstance(row).getTableObjId());
			if (tableId != null && !tableIds.contains(tableId))
			{
				tableIds.add(tableId);
			}
		}
		Long baseId = tableIds.isEmpty() ? null : tableIds.get(0);
		Map<Long, List<Long>> pathByTable = new HashMap<Long, List<Long>>();
		for (Long candidate : tableIds)
		{
			Map<Long, List<Long>> paths = new HashMap<Long, List<Long>>();
			boolean severalPaths = false;
			for (Long tableId : tableIds)
			{
				List<List<Long>> found = tableId.equals(candidate) ? null : ZRPathUtil.getPaths(graphModel, candidate, tableId);
				if (found != null && !found.isEmpty())
				{
					paths.put(tableId, found.get(0));
					severalPaths = severalPaths || found.size() > 1;
				}
			}
			if (paths.size() == tableIds.size() - 1)
			{
				baseId = candidate;
				pathByTable = paths;
				multiPath = severalPaths;
				break;
			}
		}
		aliasByTableId.put(baseId, ALIAS);
		StringBuilder from = new StringBuilder((String) graphModel.getTabDetById(baseId)[0]).append(" AS ").append(ALIAS);
		Map<Long, ZRRelation> relations = ZRRelationUtil.getAllRelationshipData(graphModel);
		for (List<Long> path : pathByTable.values())
		{
			for (Long relId : path)
			{
				ZRRelation relation = relations.get(relId);
				Long parentId = relation.getParentTableId();
				if (aliasByTableId.containsKey(parentId))
				{
					continue;
				}
				String parentAlias = ALIAS + parentId;
				String childAlias = aliasByTableId.get(relation.getChildTableId());
				aliasByTableId.put(parentId, parentAlias);
				List<String> on = new ArrayList<String>();
				for (int i = 0; i < relation.getChildColIds().size(); i++)
				{
					on.add(parentAlias + "." + getColName(graphModel, parentId, relation.getParentColIds().get(i)) + " = " + childAlias + "." + getColName(graphModel, relation.getChildTableId(), relation.getChildColIds().get(i)));
				}
				from.append(" LEFT JOIN ").append(graphModel.getTabDetById(parentId)[0]).append(" AS ").append(parentAlias).append(" ON ").append(String.join(" AND ", on));
			}
		}
		return from.toString();
	}

	private String getColName(ZRGraphModel graphModel, Long tableId, Long colId) throws Exception
	{
		Long tableObjId = (Long) graphModel.getTabDetById(tableId)[3];
		return (String) ZDBCacheAPI.getConfig(tableObjId, ctx.getZDBRequest()).getColMetaModelByColId(colId)[3];
	}

	private ZAQueryCol getQueryCol(Row row, ZAFieldInstance fieldIns, boolean genGroupCol) throws Exception
	{
		if (fieldIns instanceof ZAFormulaFieldInstance)
		{
			return new ZAQueryCol("(" + ((ZAFormulaFieldInstance) fieldIns).getFormuConfig().getConvertedFormula() + ")");
		}
		return ((AbstractZAOperation) fieldIns.getZAOperation()).getQueryCol(getQueryIP(row, fieldIns, genGroupCol));
	}

	private ZAQueryIP getQueryIP(Row row, ZAFieldInstance fieldIns, boolean genGroupCol) throws Exception
	{
		ZAOperation opInst = fieldIns.getZAOperation();
		ZAQueryIP ip = new ZAQueryIP(ctx.getDBID(), ctx.getZDBRequest());
		ip.fieldIns = fieldIns;
		ip.tableName = fieldIns.getTableName();
		Long tableId = ctx.getGraphModel().getTableIdFromObjId(fieldIns.getTableObjId());
		ip.tableAlias = aliasByTableId.containsKey(tableId) ? aliasByTableId.get(tableId) : ALIAS;
		ip.operation = opInst.getOperation();
		ip.opCode = opInst.getOpCode();
		Object addOnType = row.get("ZACriteria".equals(row.getTableName()) ? 4 : 6);
		ip.addOnTypeCode = addOnType == null ? -1 : addOnType.hashCode();
		ip.graphType = ctx.getGraphType();
		ip.genGroupCol = genGroupCol;
		return ip;
	}

	/**
	 * A criteria row as a condition: its column (with its operation) among the criteria's values,
	 * or not among them when it excludes; "--NULL--" stands for a missing value. On a date
	 * (ABSDATECATEGORICAL), a value "B&lt;from&gt; - &lt;to&gt;" is the range of the date itself
	 * from the start of one day to the end of the other (to the second when the criteria includes
	 * the time, column 14). Null when the row has no values or filters an aggregate.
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
		boolean isDate = "ABSDATECATEGORICAL".equals(critRow.get(4)) && !(fieldIns instanceof ZAFormulaFieldInstance);
		boolean includeTime = Boolean.TRUE.equals(critRow.get(14));
		boolean exclude = Boolean.TRUE.equals(critRow.get(8));
		List<String> conds = new ArrayList<String>();
		List<String> marks = new ArrayList<String>();
		for (String value : values)
		{
			if ("--NULL--".equals(value))
			{
				conds.add(col + (exclude ? " IS NOT NULL" : " IS NULL"));
			}
			else if (isDate && value.startsWith("B") && value.indexOf('-') > 0)
			{
				String dateCol = getQueryIP(critRow, fieldIns, false).getFirstSelCol();
				Date[] range = ZADOParser.getDatesFromCrit(value, includeTime, ctx.getZDBRequest());
				long end = includeTime ? range[1].getTime() + 1000 : range[1].getTime() + 24L * 60 * 60 * 1000;
				conds.add((exclude ? "NOT " : "") + "(" + dateCol + " >= ? AND " + dateCol + " < ?)");
				queryIO.params.add(new Timestamp(range[0].getTime()));
				queryIO.params.add(new Timestamp(end));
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
	private List<String> getRAFConds(Map<Integer, ArrayList> rafMap) throws Exception
	{
		List<String> conds = new ArrayList<String>();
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
				ps.setObject(i + 1, queryIO.params.get(i));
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
