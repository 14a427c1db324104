// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz;

import javax.servlet.http.HttpServletRequest;

/** How the application tells the query engine whether tables can be used together in a report. */
public interface CombinationValidatorInterface
{
	Boolean isCombinationValid(Long dbID, Long[] viewDimensionTableIDs, Long[] viewMeasureTableIDs, Long[] filterDimensionTableIDs, Long[] filterMeasureTableIDs, HttpServletRequest request) throws Exception;
}
