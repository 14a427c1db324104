// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.datamodel.meta;

import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.raz.datamodel.meta.RAZDefaultType;
import com.zoho.nlp.raz.interpretation.Function;
import java.util.Set;

/** A column of a table's data model, before it is placed in its table. */
public class NLPColumn extends ColumnDetails
{
	public NLPColumn(Long columnID, String columnName, ColumnType columnType, ColumnProperty columnProperty, RAZDefaultType defaultType, Set<String> synonyms, int usageCount,
		Function defaultMeasureFunction, Function defaultDimensionFunction, ColumnPriority columnPriority)
	{
		super(null, columnName, columnID, columnType, columnProperty, defaultType, synonyms, defaultMeasureFunction, defaultDimensionFunction, usageCount, columnPriority);
	}
}
