// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.dataholder.mapper;

import com.zoho.nlp.raz.datamodel.meta.MetaDataInformation;

/** An entity of a question with the column it was mapped to. */
public class EntityInformation
{
	private final MetaDataInformation metaDataInformation;

	public EntityInformation(MetaDataInformation metaDataInformation)
	{
		this.metaDataInformation = metaDataInformation;
	}

	public MetaDataInformation getMetaDataInformation()
	{
		return metaDataInformation;
	}
}
