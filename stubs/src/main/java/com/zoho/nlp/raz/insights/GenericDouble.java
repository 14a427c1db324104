// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.insights;

/** A decimal number of a chart. */
public class GenericDouble extends Numeric
{
	private static final long serialVersionUID = 1L;

	private final double value;

	public GenericDouble(double value)
	{
		this.value = value;
	}

	@Override
	public Number getValue()
	{
		return value;
	}
}
