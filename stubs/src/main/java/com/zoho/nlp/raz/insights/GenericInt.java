// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.insights;

/** A whole number of a chart. */
public class GenericInt extends Numeric
{
	private static final long serialVersionUID = 1L;

	private final int value;

	public GenericInt(int value)
	{
		this.value = value;
	}

	@Override
	public Number getValue()
	{
		return value;
	}
}
