// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.datamodel.data;

/** The column data of a database, with the time the data was read (null when unknown). */
public class ColumnDataHolder extends com.zoho.nlp.datamodel.data.ColumnDataHolder
{
	private static final long serialVersionUID = 1L;

	private final Long dbID;
	private final Long createdTime;

	ColumnDataHolder(Long dbID, Long createdTime)
	{
		this.dbID = dbID;
		this.createdTime = createdTime;
	}
}
