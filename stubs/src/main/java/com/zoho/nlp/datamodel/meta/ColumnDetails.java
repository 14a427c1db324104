// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.datamodel.meta;

import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.raz.datamodel.meta.RAZDefaultType;
import com.zoho.nlp.raz.interpretation.Function;
import java.util.Set;

/** A column as a question names it, with what is known of it; unknown parts are null. */
public class ColumnDetails
{
	private final TableDetails table;
	private final String columnName;
	private final Long columnID;
	private final ColumnType columnType;
	private final ColumnProperty columnProperty;
	private final RAZDefaultType defaultType;
	private final Set<String> synonyms;
	private final Function defaultMeasureFunction;
	private final Function defaultDimensionFunction;
	private final int usageCount;
	private final ColumnPriority columnPriority;

	public ColumnDetails(TableDetails table, String columnName, Long columnID, ColumnType columnType, ColumnProperty columnProperty, RAZDefaultType defaultType, Set<String> synonyms,
		Function defaultMeasureFunction, Function defaultDimensionFunction, int usageCount, ColumnPriority columnPriority)
	{
		this.table = table;
		this.columnName = columnName;
		this.columnID = columnID;
		this.columnType = columnType;
		this.columnProperty = columnProperty;
		this.defaultType = defaultType;
		this.synonyms = synonyms;
		this.defaultMeasureFunction = defaultMeasureFunction;
		this.defaultDimensionFunction = defaultDimensionFunction;
		this.usageCount = usageCount;
		this.columnPriority = columnPriority;
	}
}
