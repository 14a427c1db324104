// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz;

import com.zoho.nlp.raz.datamodel.meta.NLPCluster;
import com.zoho.nlp.raz.datamodel.meta.NLPDataBase;
import com.zoho.nlp.raz.datamodel.meta.SuggestedQueryWrapper;
import javax.servlet.http.HttpServletRequest;

/** Where the application keeps data models, and the questions suggested from them, between queries. */
public interface DataModelStorageInterface
{
	NLPDataBase getNLPDataBase(Long dbID, HttpServletRequest request);

	NLPCluster getNLPCluster(Long dbID, Long clusterID, HttpServletRequest request);

	void drop(Long dbID, HttpServletRequest request);

	void dropAll();

	void storeNLPDataBase(Long dbID, HttpServletRequest request, NLPDataBase nlpDataBase);

	void storeNLPCluster(Long dbID, HttpServletRequest request, NLPCluster nlpCluster);

	Boolean containsNLPDataBase(Long dbID, HttpServletRequest request);

	SuggestedQueryWrapper getGeneratedQueries(Long dbID, HttpServletRequest request, Boolean isAllViewAccessible);

	SuggestedQueryWrapper getGeneratedQueries(Long dbID, Long clusterID, HttpServletRequest request, Boolean isAllViewAccessible);

	Boolean storeGeneratedQueries(Long dbID, HttpServletRequest request, SuggestedQueryWrapper generatedQueries, Boolean isAllViewAccessible);

	Boolean storeGeneratedQueries(Long dbID, Long clusterID, HttpServletRequest request, SuggestedQueryWrapper generatedQueries, Boolean isAllViewAccessible);
}
