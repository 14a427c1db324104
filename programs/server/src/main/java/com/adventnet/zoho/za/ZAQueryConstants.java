package com.adventnet.zoho.za;

/**
 * Constants shared by the analysis views and their exports.
 */
public interface ZAQueryConstants
{
	/** Kind of a pivot header cell: one that stands for a value, or a filler that only keeps the layout. */
	int VALID_HEADER = 1;
	int DUMMY_HEADER = 0;
}
