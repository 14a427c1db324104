// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.datamodel.meta;

import com.zoho.nlp.finder.dbmeta.ColumnType;
import com.zoho.nlp.raz.interpretation.Function;
import java.util.Set;

/**
 * A column of the query data model: its type, its part in relations, the default role it has in
 * its table, its format (a date format or currency locale), synonyms, how often reports use it, the
 * functions applied by default and its priority. It knows its table once added to one.
 */
public class NLPColumn extends ColumnDetails
{
	private static final long serialVersionUID = 1L;

	private final Long columnID;
	private final String columnName;
	private final ColumnType columnType;
	private final ColumnProperty columnProperty;
	private final DefaultType defaultType;
	private final String columnFormat;
	private final Set<String> synonyms;
	private final int usageCount;
	private final Function defaultMeasureFunction;
	private final Function defaultDimensionFunction;
	private final ColumnPriority columnPriority;
	private final String connectorColumnName;
	private NLPTable table;

	public NLPColumn(Long columnID, String columnName, ColumnType columnType, ColumnProperty columnProperty, DefaultType defaultType, String columnFormat, Set<String> synonyms, int usageCount,
		Function defaultMeasureFunction, Function defaultDimensionFunction, ColumnPriority columnPriority, String connectorColumnName)
	{
		this.columnID = columnID;
		this.columnName = columnName;
		this.columnType = columnType;
		this.columnProperty = columnProperty;
		this.defaultType = defaultType;
		this.columnFormat = columnFormat;
		this.synonyms = synonyms;
		this.usageCount = usageCount;
		this.defaultMeasureFunction = defaultMeasureFunction;
		this.defaultDimensionFunction = defaultDimensionFunction;
		this.columnPriority = columnPriority;
		this.connectorColumnName = connectorColumnName;
	}

	/** A column without a format, such as a formula column. */
	public NLPColumn(Long columnID, String columnName, ColumnType columnType, ColumnProperty columnProperty, DefaultType defaultType, Set<String> synonyms, int usageCount,
		Function defaultMeasureFunction, Function defaultDimensionFunction, ColumnPriority columnPriority, String connectorColumnName)
	{
		this(columnID, columnName, columnType, columnProperty, defaultType, null, synonyms, usageCount, defaultMeasureFunction, defaultDimensionFunction, columnPriority, connectorColumnName);
	}

	@Override
	public Long getColumnID()
	{
		return columnID;
	}

	@Override
	public String getColumnName()
	{
		return columnName;
	}

	@Override
	public ColumnType getColumnType()
	{
		return columnType;
	}

	@Override
	public NLPTable getTable()
	{
		return table;
	}

	void setTable(NLPTable table)
	{
		this.table = table;
	}
}
