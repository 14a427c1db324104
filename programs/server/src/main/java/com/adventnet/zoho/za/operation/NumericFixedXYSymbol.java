package com.adventnet.zoho.za.operation;

/**
 * A fixed set of symbols that are numbers within a range.
 */
public interface NumericFixedXYSymbol extends FixedXYSymbol
{
	/** The least and the greatest value, {min, max}. */
	double[] getMinMax();
}
