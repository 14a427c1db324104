// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.datamodel.meta;

import com.zoho.nlp.finder.idholder.dbmeta.IDHolder;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The query data model of a database: its clusters by id, and the columns its connectors fill, by
 * connector, table and column name.
 */
public class NLPDataBase implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Long dbID;
	private final Map<Long, NLPCluster> clusters = new LinkedHashMap<>();
	private final HashMap<String, HashMap<String, HashMap<String, IDHolder>>> integrationInfo = new HashMap<>();

	public NLPDataBase(Long dbID)
	{
		this.dbID = dbID;
	}

	public void addCluster(NLPCluster cluster)
	{
		clusters.put(cluster.getClusterID(), cluster);
	}

	public NLPCluster getCluster(Long clusterID)
	{
		return clusters.get(clusterID);
	}

	public void addIntegrationInfo(HashMap<String, HashMap<String, HashMap<String, IDHolder>>> connectorInfo)
	{
		integrationInfo.putAll(connectorInfo);
	}
}
