// Stand-in for the maker's natural-language query library (a plain stand-in: it interprets no question, so the server answers with its no-result message).
package com.zoho.nlp.raz.dataholder;

import com.zoho.nlp.raz.datamodel.meta.MetaDataInformation;
import com.zoho.nlp.raz.interpretation.Function;
import com.zoho.nlp.raz.interpretation.WindowFunction;

/**
 * A column the interpreted query aggregates, with an optional window function over it.
 */
public class Measure extends Column
{
	private final WindowFunction windowFunction;

	public Measure(MetaDataInformation metaDataInformation, Function function, SortType sortType, WindowFunction windowFunction)
	{
		super(metaDataInformation, function, sortType, false);
		this.windowFunction = windowFunction;
	}

	public WindowFunction getWindowFunction()
	{
		return windowFunction;
	}
}
