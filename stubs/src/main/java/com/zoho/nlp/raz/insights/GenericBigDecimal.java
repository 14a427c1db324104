// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.insights;

import java.math.BigDecimal;

/** An exact decimal number of a chart. */
public class GenericBigDecimal extends Numeric
{
	private static final long serialVersionUID = 1L;

	private final BigDecimal value;

	public GenericBigDecimal(BigDecimal value)
	{
		this.value = value;
	}

	@Override
	public Number getValue()
	{
		return value;
	}
}
