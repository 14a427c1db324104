package com.zoho.reports.framework.formula;

import com.adventnet.zoho.db.parser.FunctionCallExpList;

import java.util.HashMap;
import java.util.List;

/**
 * A formula column of a table: its stored formula (columns of its own table written without the
 * table) parsed into components once, so that it can be written out with the columns named as a
 * query needs them.
 */
public class CustomFormulaConfig
{
	private final Long colId;
	private final String formula;
	private final String tableName;
	private final List<ZDBFormulaComponent> components;

	public CustomFormulaConfig(Long colId, String formula, String tableName) throws Exception
	{
		this.colId = colId;
		this.formula = formula;
		this.tableName = tableName;
		this.components = ZDBFormulaParserUtil.getLinearExprList(ZDBFormulaParserUtil.convToCompTree(FunctionCallExpList.getFormulaExprList(formula).getExprList(), tableName, null, new HashMap(), null));
	}

	public Long getColId()
	{
		return colId;
	}

	/** The formula as it is stored. */
	public String getDispActFormula()
	{
		return formula;
	}

	public List<ZDBFormulaComponent> getFormulaComponentList()
	{
		return components;
	}

	/**
	 * The aliases of the formula's own columns (by name in lower case): each written with the
	 * given table name, as "table.column".
	 */
	public HashMap<String, String> getAliasMap(String aliasTableName)
	{
		HashMap<String, String> aliases = new HashMap<String, String>();
		for (ZDBFormulaComponent comp : components)
		{
			if (comp.isColumn() && (comp.getTable() == null || comp.getTable().equalsIgnoreCase(tableName)))
			{
				aliases.put(comp.getName().toLowerCase(), aliasTableName + "." + comp.getName());
			}
		}
		return aliases;
	}
}
