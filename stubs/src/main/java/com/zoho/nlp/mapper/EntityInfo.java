// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.mapper;

import com.zoho.nlp.querydetails.QDEntityType;

/** An entity mapped to a column, with the part it plays in the query. */
public class EntityInfo
{
	protected QDEntityType qdEntityType;

	public QDEntityType getQdEntityType()
	{
		return qdEntityType;
	}
}
