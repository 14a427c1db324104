// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.datamodel.data;

import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** The column data of a database, by column. */
public class ColumnDataHolder implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Map<IDHolder, ColumnData> idHolderVSColumnData = new HashMap<>();

	public Map<IDHolder, ColumnData> getIDHolderVSColumnData()
	{
		return idHolderVSColumnData;
	}
}
