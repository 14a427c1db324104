// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.datamodel.meta;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A table of the query data model with its columns, and the tables it is related to: its parents
 * (the tables it looks up) and its children (the tables that look it up).
 */
public class NLPTable implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Long tableID;
	private final String tableName;
	private final Boolean favourite;
	private final Set<String> synonyms;
	private final TablePriority tablePriority;
	private final Boolean neededForZia;
	private final String connectorName;
	private final String connectorTableName;
	private final Map<Long, NLPColumn> columns = new LinkedHashMap<>();
	private final Set<NLPTable> parentTables = new LinkedHashSet<>();
	private final Set<NLPTable> childTables = new LinkedHashSet<>();

	public NLPTable(Long tableID, String tableName, Boolean favourite, Set<String> synonyms, TablePriority tablePriority, Boolean neededForZia, String connectorName, String connectorTableName)
	{
		this.tableID = tableID;
		this.tableName = tableName;
		this.favourite = favourite;
		this.synonyms = synonyms;
		this.tablePriority = tablePriority;
		this.neededForZia = neededForZia;
		this.connectorName = connectorName;
		this.connectorTableName = connectorTableName;
	}

	public Long getTableID()
	{
		return tableID;
	}

	public String getTableName()
	{
		return tableName;
	}

	public void addNLPColumn(NLPColumn column)
	{
		column.setTable(this);
		columns.put(column.getColumnID(), column);
	}

	public Set<NLPTable> getParentTables()
	{
		return parentTables;
	}

	public Set<NLPTable> getChildTables()
	{
		return childTables;
	}

	void addChildTable(NLPTable child)
	{
		childTables.add(child);
		child.parentTables.add(this);
	}
}
