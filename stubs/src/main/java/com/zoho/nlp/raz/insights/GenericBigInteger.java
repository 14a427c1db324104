// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.insights;

import java.math.BigInteger;

/** A whole number of a chart too big for a long. */
public class GenericBigInteger extends Numeric
{
	private static final long serialVersionUID = 1L;

	private final BigInteger value;

	public GenericBigInteger(BigInteger value)
	{
		this.value = value;
	}

	@Override
	public Number getValue()
	{
		return value;
	}
}
