// Stand-in for the maker's natural-language query library (a plain stand-in: it interprets no question, so the server answers with its no-result message).
package com.zoho.nlp.raz.dataholder;

import com.zoho.nlp.finder.dbmeta.ColumnType;
import com.zoho.nlp.raz.datamodel.meta.MetaDataInformation;
import com.zoho.nlp.raz.interpretation.Function;

/**
 * A column of an interpreted query, with the function applied to it and its sort.
 */
public class Column
{
	private final MetaDataInformation metaDataInformation;
	private final Function function;
	private SortType sortType = SortType.DEFAULT;
	private final boolean tableAlone;

	public Column(MetaDataInformation metaDataInformation, Function function, SortType sortType, boolean tableAlone)
	{
		this.metaDataInformation = metaDataInformation;
		this.function = function;
		this.sortType = sortType;
		this.tableAlone = tableAlone;
	}

	public MetaDataInformation getMetaDataInformation()
	{
		return metaDataInformation;
	}

	public String getTableName()
	{
		return metaDataInformation.getTableName();
	}

	public String getColumnName()
	{
		return metaDataInformation.getColumnName();
	}

	public ColumnType getColumnType()
	{
		return metaDataInformation.getColumnType();
	}

	public Function getFunction()
	{
		return function;
	}

	public SortType getSortType()
	{
		return sortType;
	}

	/** Whether only the table was named, not a column of it. */
	public boolean isTableAlone()
	{
		return tableAlone;
	}
}
