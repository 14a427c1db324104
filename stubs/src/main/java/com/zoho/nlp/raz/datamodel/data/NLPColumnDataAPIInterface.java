// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.datamodel.data;

import com.zoho.nlp.finder.dbdata.DBDataMatch;
import com.zoho.nlp.finder.idholder.dbmeta.IDHolder;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;

/** How the application gives the library the values of its columns. */
public interface NLPColumnDataAPIInterface
{
	ColumnDataHolder getColumnDataHolder(Long dbID, HttpServletRequest request);

	ColumnDataHolder getColumnDataHolder(Long dbID, Long clusterID, HttpServletRequest request);

	Boolean isEnumDataModified(Long dbID, Long createdTime, HttpServletRequest request);

	ColumnData getColumnData(IDHolder columnID, Boolean srlDataChecked, Long dbID, HttpServletRequest request);

	ColumnData getColumnData(IDHolder columnID, String dataThatStartsWith, Boolean srlDataChecked, Long dbID, HttpServletRequest request);

	Map<IDHolder, Set<String>> getColumnData(String dataThatStartsWith, Boolean srlDataChecked, Long dbID, HttpServletRequest request);

	Map<IDHolder, Set<String>> getColumnData(String dataThatStartsWith, Boolean srlDataChecked, Set<IDHolder> allowedIDHolders, Long dbID, HttpServletRequest request);

	DBDataMatch[] getDataMatches(String query, Boolean srlDataChecked, Set<IDHolder> allowedIDHolders, Long dbID, HttpServletRequest request);

	DBDataMatch[] getDataMatches(String query, Boolean srlDataChecked, Set<IDHolder> allowedIDHolders, Long dbID, Long clusterID, HttpServletRequest request);

	ColumnData getDataThatStartsWith(String dataThatStartsWith, Long dbID, Long tableID, Long columnID, HttpServletRequest request);
}
