// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.datamodel.data;

import com.zoho.nlp.datamodel.data.ColumnData;
import com.zoho.nlp.datamodel.data.DataQuery;
import com.zoho.nlp.datamodel.data.StringColumnData;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import java.util.Map;

/** How the application gives the query engine the values of its columns, within a request. */
public abstract class RAZDMData
{
	public abstract Map<IDHolder, ColumnData> getSRLData(Long dbID);

	public abstract Map<IDHolder, ColumnData> getSRLData(Long dbID, Long clusterID);

	public abstract Boolean isSRLDataModified(Long createdTime, Long dbID);

	public abstract Map<IDHolder, StringColumnData> getColumnData(DataQuery dataQuery, Long dbID);

	public abstract Map<IDHolder, StringColumnData> getColumnDta(DataQuery dataQuery, Long dbID, Long clusterID);

	public abstract ColumnData getColumnData(Long dbID, IDHolder columnID);

	/** The request the engine is answering: the current request of this thread. */
	protected Object getNLPRequestContext()
	{
		return com.adventnet.iam.security.SecurityUtil.getCurrentRequest();
	}
}
