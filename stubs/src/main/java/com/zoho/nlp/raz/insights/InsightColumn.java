// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.raz.datamodel.meta.MetaDataInformation;
import com.zoho.nlp.raz.interpretation.Function;

/** A column of a chart that insights are found in, with the function the chart applies to it. */
public class InsightColumn
{
	private final MetaDataInformation metaDataInformation;
	private final Function function;

	public InsightColumn(MetaDataInformation metaDataInformation, Function function)
	{
		this.metaDataInformation = metaDataInformation;
		this.function = function;
	}

	String getName()
	{
		return metaDataInformation.getColumnName();
	}

	MetaDataInformation getMetaDataInformation()
	{
		return metaDataInformation;
	}
}
