// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.insights;

import java.math.BigDecimal;
import java.math.BigInteger;

/** Arithmetic on chart numbers of any type, exact where the types allow. */
public class GenericArithmeticHelper
{
	/**
	 * The sum; a null operand counts as absent. Whole numbers give a whole number (a long, or a
	 * BigInteger past its range), an exact decimal makes the sum exact, else it is a double.
	 */
	public Numeric add(Numeric a, Numeric b)
	{
		if (a == null || b == null)
		{
			return a == null ? b : a;
		}
		Number x = a.getValue();
		Number y = b.getValue();
		if (x instanceof BigDecimal || y instanceof BigDecimal)
		{
			return new GenericBigDecimal(toBigDecimal(x).add(toBigDecimal(y)));
		}
		if (x instanceof Double || y instanceof Double)
		{
			return new GenericDouble(x.doubleValue() + y.doubleValue());
		}
		BigInteger sum = toBigInteger(x).add(toBigInteger(y));
		return sum.bitLength() < 64 ? new GenericLong(sum.longValue()) : new GenericBigInteger(sum);
	}

	private static BigDecimal toBigDecimal(Number n)
	{
		return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
	}

	private static BigInteger toBigInteger(Number n)
	{
		return n instanceof BigInteger ? (BigInteger) n : BigInteger.valueOf(n.longValue());
	}
}
