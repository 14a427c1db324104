// Stand-in for the maker's natural-language query library (a plain stand-in: it interprets no question, so the server answers with its no-result message).
package com.zoho.nlp.raz.datamodel.meta;

import com.zoho.nlp.finder.dbmeta.ColumnType;
import com.zoho.nlp.finder.dbmeta.RankStage;
import com.zoho.nlp.finder.dbmeta.RelationalDistanceRank;
import java.util.EnumMap;
import java.util.Map;

/**
 * Where a column of the data model lives: its cluster, table and column ids and names and its type.
 */
public class MetaDataInformation
{
	private final Long clusterID;
	private final Long tableID;
	private final Long columnID;
	private final String tableName;
	private final String columnName;
	private final ColumnType columnType;
	private final Map<RankStage, RelationalDistanceRank> ranks = new EnumMap<>(RankStage.class);

	public MetaDataInformation(Long clusterID, Long tableID, Long columnID, String tableName, String columnName, ColumnType columnType)
	{
		this.clusterID = clusterID;
		this.tableID = tableID;
		this.columnID = columnID;
		this.tableName = tableName;
		this.columnName = columnName;
		this.columnType = columnType;
	}

	public Long getClusterID()
	{
		return clusterID;
	}

	public Long getTableID()
	{
		return tableID;
	}

	public Long getColumnID()
	{
		return columnID;
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public ColumnType getColumnType()
	{
		return columnType;
	}

	/** Sets the column's rank at a stage of ranking candidates, replacing an earlier one. */
	public void updateRank(RankStage stage, RelationalDistanceRank rank)
	{
		ranks.put(stage, rank);
	}
}
