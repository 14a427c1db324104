// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.datamodel.meta;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** A cluster of the query data model: tables joined by relations, by table id. */
public class NLPCluster implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Long dbID;
	private final Long clusterID;
	private final Map<Long, NLPTable> tables = new LinkedHashMap<>();

	public NLPCluster(Long dbID, Long clusterID)
	{
		this.dbID = dbID;
		this.clusterID = clusterID;
	}

	public Long getClusterID()
	{
		return clusterID;
	}

	public void addTable(NLPTable table)
	{
		tables.put(table.getTableID(), table);
	}

	public NLPTable getTable(Long tableID)
	{
		return tables.get(tableID);
	}

	public Map<Long, NLPTable> getAllTables()
	{
		return tables;
	}

	/** Records that the child table looks up the parent; a table not in the cluster is left out. */
	public void addRelationShip(Long parentTableID, Long childTableID)
	{
		NLPTable parent = tables.get(parentTableID);
		NLPTable child = tables.get(childTableID);
		if (parent != null && child != null)
		{
			parent.addChildTable(child);
		}
	}
}
