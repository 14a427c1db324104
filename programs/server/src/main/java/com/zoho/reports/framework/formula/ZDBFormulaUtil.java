package com.zoho.reports.framework.formula;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.formula.ZDBAggregateFormula;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.za.column.ZAColumnFieldInstance;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * System formulas (operations that a report applies to a column and that run as an aggregate
 * formula made for that column: distinct count, standard deviation, variance), and the column
 * that a query selects for a column field.
 */
public class ZDBFormulaUtil
{
	/** System formula operations; the formula type of each is its position plus one. */
	private static final List<String> SYS_FORMULA_OPS = Arrays.asList("DC", "STDDEV", "VARIANCE");

	/** The SQL of each system formula operation, with the column for %s. */
	private static final String[] SYS_FORMULA_SQL = {"count(distinct %s)", "stddev(%s)", "variance(%s)"};

	public static boolean isSysFormulaOp(String operation)
	{
		return operation != null && SYS_FORMULA_OPS.contains(operation.toUpperCase());
	}

	static String getSysFormulaOp(Integer formulaType)
	{
		return formulaType != null && formulaType >= 1 && formulaType <= SYS_FORMULA_OPS.size() ? SYS_FORMULA_OPS.get(formulaType - 1) : "AGG_FORMULA";
	}

	/** The tables of a view's formula rows, those that refer to a formula first. */
	public static String[] getFormulaColTables()
	{
		return ZDBFormulaConfig.FORMULA_TABLES.clone();
	}

	/**
	 * The system formula of the operation over the column of the table, made when the column has
	 * none yet.
	 */
	public static ZDBFormulaConfig getFormulaConfig(Long colId, Long tblObjId, String operation, ZDBRequest req) throws Exception
	{
		int formulaType = SYS_FORMULA_OPS.indexOf(operation.toUpperCase()) + 1;
		if (formulaType == 0)
		{
			throw new IllegalArgumentException("No system formula for operation " + operation);
		}
		Long formulaId = getSysFormulaId(colId, formulaType);
		if (formulaId == null)
		{
			ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, req);
			Object[] viewCol = vc.getViewColDetByColId(colId);
			String colName = (String) viewCol[1];
			String sql = String.format(SYS_FORMULA_SQL[formulaType - 1], colName);
			String stored = String.format(SYS_FORMULA_SQL[formulaType - 1], "\"" + colName + "\"");
			List<Long> invCols = new ArrayList<Long>();
			invCols.add(colId);
			ZDBAggregateFormula.addSysDerivedField(colId, tblObjId, new String[]{sql, stored}, String.format(SYS_FORMULA_SQL[formulaType - 1], viewCol[2]), invCols, formulaType, req);
			formulaId = getSysFormulaId(colId, formulaType);
		}
		return ZDBCacheAPI.getConfig(tblObjId, req).getFormulaConfig(formulaId, req);
	}

	private static Long getSysFormulaId(Long colId, int formulaType) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZAGetSysFormulaId", new Object[][]{{"COLID", colId}, {"TYPE", formulaType}});
		Object id = SQLQueryAPI.getFirstValue(sql, null);
		return id != null ? ((Number) id).longValue() : null;
	}

	/**
	 * The column as a query selects it: table alias and column name, or, for a formula column of a
	 * database whose formulas are computed on the fly, the formula over the alias's columns.
	 */
	public static String getSelectCol(ZAColumnFieldInstance fieldIns, String tableAlias, ZDBRequest req) throws Exception
	{
		Object[] meta = fieldIns.getColMetaList().get(0);
		ViewConfig vc = ZDBCacheAPI.getConfig(fieldIns.getTableObjId(), req);
		CustomFormulaConfig cfc = vc.getCustomFormulaConfig(fieldIns.getId());
		if (cfc != null && ZDBCustomFormula.getIsFormulaDynamicFromOBJID(fieldIns.getTableObjId(), req))
		{
			return "(" + ZDBFormulaParserUtil.getFormulaByAlias(cfc.getFormulaComponentList(), cfc.getAliasMap(tableAlias)) + ")";
		}
		return tableAlias + "." + meta[3];
	}
}
