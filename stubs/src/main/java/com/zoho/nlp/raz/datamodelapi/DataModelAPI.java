// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.datamodelapi;

import com.zoho.nlp.finder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.datamodel.meta.MetaDataInformation;
import java.util.LinkedHashSet;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;

/**
 * The library's data model API (a plain stand-in: the query engine here interprets no question, so
 * it builds no data model, and the model knows no column).
 */
public final class DataModelAPI
{
	private DataModelAPI()
	{
	}

	/** The column of the data model with these ids; null, as the model holds no column. */
	public static MetaDataInformation getMetaCandidate(Long dbID, Long clusterID, Long tableID, Long columnID, HttpServletRequest request)
	{
		return null;
	}

	/** The columns of the data model named by the ids; none, as the model holds no column. */
	public static MetaDataInformation[] getMetaCandidates(Set<IDHolder> columnIDs, Long dbID, Long clusterID, HttpServletRequest request)
	{
		return new MetaDataInformation[0];
	}

	/** The ids of every column of the data model; none. */
	public static Set<IDHolder> getAllColumnIDs(Long dbID, Long clusterID, HttpServletRequest request)
	{
		return new LinkedHashSet<>();
	}

	/** Marks the data model of the database (or a cluster of it) as changed; no model is kept to rebuild. */
	public static void setDataModelModified(Long dbID, Long clusterID, HttpServletRequest request)
	{
	}
}
