// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz;

import com.zoho.nlp.raz.datamodel.meta.NLPCluster;
import com.zoho.nlp.raz.datamodel.meta.NLPDataBase;
import com.zoho.nlp.raz.permissions.PermissionsInterface;
import javax.servlet.http.HttpServletRequest;

/** How the application gives the query engine the data model of a database. */
public interface NLPDataModelRequester
{
	NLPDataBase getNLPDataModel(Long dbID, HttpServletRequest request);

	Boolean isDBModified(Long dbID, Long lastFetchTime, HttpServletRequest request);

	NLPCluster getCluster(Long dbID, Long clusterID, HttpServletRequest request);

	PermissionsInterface getPermissionDetails(Long dbID, HttpServletRequest request) throws Exception;
}
