// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.datamodel.meta;

import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import java.util.Map;

/** How the application tells the query engine which columns its connectors fill, within a request. */
public abstract class RAZDMConnectorMeta
{
	public abstract String[] getConnectors(Long dbID, Long clusterID);

	public abstract String[] getTables(String connectorName, Long dbID, Long clusterID);

	public abstract Map<String, IDHolder> getColumns(String connectorName, Long dbID, Long clusterID, String tableName);

	public abstract Map<String, Double> getConnectorPriority(Long dbID, Long clusterID);

	/** The request the engine is answering: the current request of this thread. */
	protected Object getNLPRequestContext()
	{
		return com.adventnet.iam.security.SecurityUtil.getCurrentRequest();
	}
}
