// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.insights;

import java.io.Serializable;

/** A number of a chart, of any of the types a chart's data has. */
public abstract class Numeric implements Serializable
{
	private static final long serialVersionUID = 1L;

	public abstract Number getValue();

	@Override
	public String toString()
	{
		return String.valueOf(getValue());
	}
}
