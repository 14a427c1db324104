package com.zoho.reports.framework.formula;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.parser.FunctionCallExpList;
import com.adventnet.zoho.za.operation.AggregateOperation;
import com.adventnet.zoho.za.operation.OperationUtil;
import com.adventnet.zoho.za.operation.ZAOperation;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An aggregate formula of a table, loaded with its rows: ZDBFormulaColumn (id, status, sub type,
 * stored formula, name, owner, description), its reference to the table (ZDBFCRef), the columns
 * and formulas it uses, and for a system formula (an operation such as distinct count over one
 * column) the source column and formula type. The stored formula names columns as "column" (the
 * own table) or "table"."column" and other aggregate formulas as F_&lt;id&gt;; the converted
 * formula is the SQL that a query selects.
 */
public class ZDBFormulaConfig
{
	/** Tables that hold a formula's rows, the formula row last. */
	static final String[] FORMULA_TABLES = {"ZDBInvVariablesInAggFormula", "ZDBInvAggFormulaCols", "ZDBInvFormulaRels", "ZDBInvFormulaCols", "ZDBFormulaType", "ZDBSysFormulaColumn", "ZDBFCRef", "ZDBFormulaColumn"};

	private final Long formulaId;
	private final Long tableObjId;
	private final DataObject config;
	private final Row formulaRow;
	private final Row sysFormulaRow;
	private final ViewConfig vc;
	private String convertedFormula;
	private List[] convertedFormulaConf;
	private Map<String, Object[]> formulaMetaDataNameMap = new HashMap<String, Object[]>();

	/** Column meta data (as ViewConfig gives it) by "table.column" for the columns the formula uses. */
	public Map<String, Object[]> colMetaDataByTableColName = new HashMap<String, Object[]>();

	/** [0] converted formula, [1] the "table.column" names it uses, [2] the aggregate formulas it uses by name (F_&lt;id&gt;). */
	public Object[] buildConfig;

	public ZDBFormulaConfig(Long formulaId, Long tableObjId, ZDBRequest req) throws Exception
	{
		this.formulaId = formulaId;
		this.tableObjId = tableObjId;
		this.vc = ZDBCacheAPI.getConfig(tableObjId, req);
		WritableDataObject dao = new WritableDataObject();
		for (int i = FORMULA_TABLES.length - 1; i >= 0; i--)
		{
			dao.merge(DataAccess.get(FORMULA_TABLES[i], new Criteria(new Column(FORMULA_TABLES[i], 1), formulaId, QueryConstants.EQUAL)));
		}
		this.config = dao;
		this.formulaRow = dao.getFirstRow("ZDBFormulaColumn");
		this.sysFormulaRow = dao.containsTable("ZDBSysFormulaColumn") ? dao.getFirstRow("ZDBSysFormulaColumn") : null;
		if (formulaRow == null)
		{
			throw new IllegalArgumentException("No formula " + formulaId);
		}
		build(req);
	}

	private void build(ZDBRequest req) throws Exception
	{
		List<Long> refColIds = new ArrayList<Long>();
		List<String> colNames = new ArrayList<String>();
		List<Long> aggFormulaIds = new ArrayList<Long>();
		Set<String> aggFormulaNames = new LinkedHashSet<String>();
		ZRGraphModel graphModel = vc.getGraphModel(req);
		List<ZDBFormulaComponent> comps = ZDBFormulaParserUtil.getLinearExprList(ZDBFormulaParserUtil.convToCompTree(FunctionCallExpList.getFormulaExprList(getStoredFormula()).getExprList(), vc.getTableName(), null, new HashMap(), null));
		Map<Long, Long> refFormulaParents = getRefFormulaParents();
		HashMap<String, String> aliases = new HashMap<String, String>();
		for (ZDBFormulaComponent comp : comps)
		{
			if (!comp.isColumn())
			{
				continue;
			}
			String name = comp.getName();
			String table = comp.getTable() != null ? comp.getTable() : vc.getTableName();
			if (name.toUpperCase().startsWith("F_") && isId(name.substring(2)))
			{
				Long refId = Long.valueOf(name.substring(2));
				Long parentObjId = refFormulaParents.containsKey(refId) ? refFormulaParents.get(refId) : tableObjId;
				ZDBFormulaConfig ref = ZDBCacheAPI.getConfig(parentObjId, req).getFormulaConfig(refId, req);
				aggFormulaIds.add(refId);
				aggFormulaNames.add(name);
				formulaMetaDataNameMap.put(name, new Object[]{refId, name, ref.getDisplayColName(), ref.formulaRow.get(3), ref.getStoredFormula(), parentObjId});
				aliases.put(name.toLowerCase(), "(" + ref.getConvertedFormula() + ")");
				for (int i = 0; i < ref.convertedFormulaConf[1].size(); i++)
				{
					String refCol = (String) ref.convertedFormulaConf[1].get(i);
					if (!colNames.contains(refCol))
					{
						colNames.add(refCol);
						refColIds.add((Long) ref.convertedFormulaConf[0].get(i));
					}
				}
				colMetaDataByTableColName.putAll(ref.colMetaDataByTableColName);
				continue;
			}
			Object[] tabDet = graphModel != null ? graphModel.getTabDetByName(table) : null;
			ViewConfig tvc = tabDet != null ? ZDBCacheAPI.getConfig((Long) tabDet[3], req) : vc;
			Object[] meta = tvc.getColMetaModelByColName(name);
			String tableColName = table + "." + name;
			aliases.put(name.toLowerCase(), tableColName);
			if (meta != null && !colNames.contains(tableColName))
			{
				colNames.add(tableColName);
				refColIds.add((Long) meta[0]);
				colMetaDataByTableColName.put(tableColName, meta);
			}
		}
		convertedFormula = toSQL(comps, aliases);
		convertedFormulaConf = new List[]{refColIds, colNames, aggFormulaIds};
		buildConfig = new Object[]{convertedFormula, colNames, aggFormulaNames};
	}

	/** Each column written with its alias; unlike getFormulaByAlias a table-qualified column is matched by its table too. */
	private static String toSQL(List<ZDBFormulaComponent> comps, HashMap<String, String> aliases)
	{
		List<ZDBFormulaComponent> written = new ArrayList<ZDBFormulaComponent>();
		for (ZDBFormulaComponent comp : comps)
		{
			if (comp.isColumn())
			{
				String alias = comp.getTable() != null && !comp.getName().toUpperCase().startsWith("F_") ? comp.getTable() + "." + comp.getName() : aliases.get(comp.getName().toLowerCase());
				written.add(new ZDBFormulaComponent(ZDBFormulaComponent.OTHER, alias != null ? alias : comp.toString(), null, null));
			}
			else
			{
				written.add(comp);
			}
		}
		return ZDBFormulaParserUtil.getFormulaByAlias(written, null);
	}

	private static boolean isId(String str)
	{
		return !str.isEmpty() && str.chars().allMatch(Character::isDigit);
	}

	/** The tables (object ids) of the aggregate formulas this formula uses, from ZDBInvAggFormulaCols and their references. */
	private Map<Long, Long> getRefFormulaParents() throws Exception
	{
		Map<Long, Long> parents = new HashMap<Long, Long>();
		Iterator<Row> refs = config.getRows("ZDBInvAggFormulaCols");
		while (refs.hasNext())
		{
			Long refId = (Long) refs.next().get(2);
			Row fcRef = DataAccess.get("ZDBFCRef", new Criteria(new Column("ZDBFCRef", 1), refId, QueryConstants.EQUAL)).getFirstRow("ZDBFCRef");
			if (fcRef != null)
			{
				parents.put(refId, (Long) fcRef.get(2));
			}
		}
		return parents;
	}

	public Long getFormulaId()
	{
		return formulaId;
	}

	public Long getTableObjId()
	{
		return tableObjId;
	}

	/** The formula's rows. */
	public DataObject getConfig()
	{
		return config;
	}

	public String getStoredFormula()
	{
		return (String) formulaRow.get(4);
	}

	public boolean isSysFormula()
	{
		return sysFormulaRow != null;
	}

	/** The operation of a system formula (its formula type), else the aggregate formula operation. */
	public ZAOperation getFormulaOp()
	{
		if (isSysFormula())
		{
			return new AggregateOperation(ZDBFormulaUtil.getSysFormulaOp((Integer) sysFormulaRow.get(3)));
		}
		return OperationUtil.getAggFormulaOperation();
	}

	/** The source column of a system formula, else the formula itself. */
	public Long getViewColId()
	{
		return isSysFormula() ? (Long) sysFormulaRow.get(2) : formulaId;
	}

	/** The source column's view column of a system formula; for another formula a view column row of the formula (id, name, display name, data type, sub type). */
	public Object[] getOrigViewCol()
	{
		if (isSysFormula())
		{
			Object[] viewCol = vc.getViewColDetByColId(getViewColId());
			if (viewCol != null)
			{
				return viewCol;
			}
		}
		Object[] viewCol = new Object[63];
		viewCol[0] = formulaId;
		viewCol[1] = "F_" + formulaId;
		viewCol[2] = formulaRow.get(5);
		viewCol[6] = getColDataType();
		viewCol[17] = formulaRow.get(3);
		viewCol[19] = getStoredFormula();
		viewCol[30] = tableObjId;
		return viewCol;
	}

	/** The name a user sees: for a system formula the source column's name. */
	public String getDisplayColName()
	{
		if (isSysFormula())
		{
			Object[] viewCol = vc.getViewColDetByColId(getViewColId());
			if (viewCol != null)
			{
				return (String) viewCol[2];
			}
		}
		return (String) formulaRow.get(5);
	}

	public Long getSubType()
	{
		Object subType = formulaRow.get(3);
		return subType instanceof Number ? ((Number) subType).longValue() : ZDBUserDefinedTypeAPI.NUMBER;
	}

	/** The database type name of the formula's values. */
	public String getColDataType()
	{
		return ZDBUserDefinedTypeAPI.getDbTypeName(getSubType());
	}

	public String getConvertedFormula()
	{
		return convertedFormula;
	}

	/** [0] ids of the columns the formula uses, [1] their "table.column" names, [2] ids of the aggregate formulas it uses. */
	public List[] getConvertedFormulaConf()
	{
		return convertedFormulaConf;
	}

	/** The aggregate formulas used, by name F_&lt;id&gt;: [0] id, [1] name, [2] display name, [3] sub type, [4] stored formula, [5] object id of its table. */
	public Map<String, Object[]> getFormulaMetaDataNameMap()
	{
		return formulaMetaDataNameMap;
	}

	/** Whether the formula applies a statistical function (mean, median, mode). */
	public boolean isStatFormula()
	{
		String formula = getStoredFormula().toLowerCase();
		for (String fn : new String[]{"mean(", "median(", "mode(", "stats_mode("})
		{
			if (formula.replace(" ", "").contains(fn))
			{
				return true;
			}
		}
		return false;
	}
}
