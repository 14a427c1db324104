// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.datamodel.data;

import javax.servlet.http.HttpServletRequest;

/** Where the application keeps the column data of its databases between queries. */
public interface ColumnDataStorageInterface
{
	ColumnDataHolder getColumnDataHolder(Long dbID, HttpServletRequest request);

	ColumnDataHolder getColumnDataHolder(Long dbID, Long clusterID, HttpServletRequest request);

	void drop(Long dbID, HttpServletRequest request);

	Boolean containsEnumData(Long dbID, HttpServletRequest request);

	void setColumnDataHolder(ColumnDataHolder columnDataHolder, Long dbID, HttpServletRequest request);

	void setColumnDataHolder(ColumnDataHolder columnDataHolder, Long dbID, Long clusterID, HttpServletRequest request);
}
