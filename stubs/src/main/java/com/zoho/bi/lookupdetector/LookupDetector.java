// Stand-in for the maker's analytics back-end libraries.
package com.zoho.bi.lookupdetector;

import com.zoho.bi.lookupdetector.DatabaseDetails.Column;
import com.zoho.bi.lookupdetector.DatabaseDetails.Database;
import com.zoho.bi.lookupdetector.DatabaseDetails.Relation;
import com.zoho.bi.lookupdetector.DatabaseDetails.Table;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Finds columns of one table that may look up a column of another. A column of a table to compare
 * (the source) may look up a column of a base table (the target) when both are of the same base type
 * (STRING or NUMBER), the target's values are unique, neither is in a relation yet, and the names
 * match: equal once case, spaces and punctuation are dropped, or the source is named after the
 * target's table and column ("Customer ID" for column "ID" of table "Customer"). When data is to be
 * compared and both columns have data, most (four in five) of the source's distinct values must be
 * among the target's. Without base tables every table is compared with every other.
 */
public abstract class LookupDetector
{
	private static final double MIN_DATA_MATCH = 0.8;

	/** The tables lookups are looked for to, by name. */
	protected HashMap<String, Table> baseTableList = new HashMap<>();
	/** The tables lookups are looked for from, by name. */
	protected HashMap<String, Table> compareWithTableList = new HashMap<>();

	/** Describes the database. */
	public abstract Database populateMeta() throws Exception;

	/** The values of a column, or null when they are not known. */
	public abstract ArrayList getData(String tableName, String columnName) throws Exception;

	/**
	 * The lookups found, by source table name, the likeliest first. With compareWithinCluster false,
	 * tables already related to each other are not compared.
	 */
	public HashMap<String, ArrayList<Relation>> findRelationsForDB(Database db, Boolean isDataPresent, Boolean compareWithinCluster) throws Exception
	{
		Map<String, Table> sources = compareWithTableList.isEmpty() ? db.dbTableList : compareWithTableList;
		Map<String, Table> targets = baseTableList.isEmpty() ? db.dbTableList : baseTableList;
		HashMap<String, ArrayList<Relation>> found = new HashMap<>();
		for (Table source : sources.values())
		{
			List<Object[]> scored = new ArrayList<>();
			for (Table target : targets.values())
			{
				if (source.tableName.equals(target.tableName) || (!Boolean.TRUE.equals(compareWithinCluster) && source.relatedTables != null && source.relatedTables.contains(target.tableName)))
				{
					continue;
				}
				for (Column sourceColumn : db.dbTableList.get(source.tableName).tableColumns.values())
				{
					for (Column targetColumn : db.dbTableList.get(target.tableName).tableColumns.values())
					{
						double score = score(source, sourceColumn, target, targetColumn, Boolean.TRUE.equals(isDataPresent));
						if (score > 0)
						{
							Relation relation = new Relation();
							relation.sourceTable = source.tableName;
							relation.sourceColumn = sourceColumn.columnName;
							relation.targetTable = target.tableName;
							relation.targetColumn = targetColumn.columnName;
							relation.relCard = Relation.Cardinality.MANY_TO_ONE;
							scored.add(new Object[] {score, relation});
						}
					}
				}
			}
			if (!scored.isEmpty())
			{
				scored.sort((a, b) -> Double.compare((Double) b[0], (Double) a[0]));
				ArrayList<Relation> relations = new ArrayList<>();
				for (Object[] s : scored)
				{
					relations.add((Relation) s[1]);
				}
				found.put(source.tableName, relations);
			}
		}
		return found;
	}

	/** How likely the source column looks up the target column: 0 when it cannot, else higher for exact names and matching data. */
	private double score(Table source, Column sourceColumn, Table target, Column targetColumn, boolean compareData) throws Exception
	{
		if (!sourceColumn.dataType.equals(targetColumn.dataType) || "OTHER".equals(sourceColumn.dataType) || !"Unique".equals(targetColumn.constraint)
			|| !sourceColumn.relatedIds.isEmpty() || !targetColumn.relatedIds.isEmpty())
		{
			return 0;
		}
		String sourceName = normalize(sourceColumn.columnName);
		String targetName = normalize(targetColumn.columnName);
		double score;
		if (sourceName.equals(targetName))
		{
			score = 2;
		}
		else if (sourceName.equals(normalize(target.tableName) + targetName))
		{
			score = 1;
		}
		else
		{
			return 0;
		}
		if (compareData)
		{
			ArrayList sourceData = getData(source.tableName, sourceColumn.columnName);
			ArrayList targetData = getData(target.tableName, targetColumn.columnName);
			if (sourceData != null && targetData != null && !sourceData.isEmpty())
			{
				Set<Object> targetValues = new HashSet<>(targetData);
				Set<Object> sourceValues = new HashSet<>(sourceData);
				long matched = sourceValues.stream().filter(targetValues::contains).count();
				double share = (double) matched / sourceValues.size();
				if (share < MIN_DATA_MATCH)
				{
					return 0;
				}
				score += share;
			}
		}
		return score;
	}

	private static String normalize(String name)
	{
		return name.toLowerCase(Locale.ENGLISH).replaceAll("[^\\p{L}\\p{N}]", "");
	}
}
