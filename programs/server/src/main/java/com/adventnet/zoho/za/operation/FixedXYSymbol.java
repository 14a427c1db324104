package com.adventnet.zoho.za.operation;

import com.adventnet.zoho.za.IndexHashList;

/**
 * An operation whose values are a fixed set of symbols, such as the months or the hours of a day,
 * each with a position on the axis.
 */
public interface FixedXYSymbol extends ZAOperation
{
	IndexHashList<String> getSymbolicValues();

	int getSymbolCount();

	/** The position of a value on the axis. */
	Number getSymNumberValue(Object value);

	/** The position of a value on a reversed axis. */
	Number getRevSymNumberValue(Object value);
}
