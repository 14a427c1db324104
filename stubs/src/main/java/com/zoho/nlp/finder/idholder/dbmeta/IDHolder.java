// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.finder.idholder.dbmeta;

/** The column ids as the query finder names them; the same ids as the data model's. */
public class IDHolder extends com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder
{
	private static final long serialVersionUID = 1L;

	public IDHolder(Long clusterID, Long tableID, Long columnID)
	{
		super(clusterID, tableID, columnID);
	}
}
