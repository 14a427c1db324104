// Stand-in for the maker's natural-language query library (a plain stand-in: it interprets no question, so the server answers with its no-result message).
package com.zoho.nlp.raz.dataholder;

import com.zoho.nlp.raz.datamodel.meta.MetaDataInformation;
import com.zoho.nlp.raz.interpretation.Function;

/**
 * A column the interpreted query groups by.
 */
public class Dimension extends Column
{
	public Dimension(MetaDataInformation metaDataInformation, Function function, SortType sortType, boolean tableAlone)
	{
		super(metaDataInformation, function, sortType, tableAlone);
	}
}
