// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.mapper;

import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;

/** An entity mapped to a column of a report query. */
public class RAZEntityInfo extends EntityInfo
{
	public void setQdEntityType(RAZQDEntityType qdEntityType)
	{
		this.qdEntityType = qdEntityType;
	}
}
