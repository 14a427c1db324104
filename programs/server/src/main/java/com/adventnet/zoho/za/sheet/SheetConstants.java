package com.adventnet.zoho.za.sheet;

import com.adventnet.zoho.za.ZAQueryConstants;

/**
 * Constants of the tabular, pivot and summary views.
 */
public interface SheetConstants extends ZAQueryConstants
{
	/** "Show total as" code of values shown as they are; the other codes are the hash of the stored name. */
	int ACTUAL = 1925356942; // "ACTUAL".hashCode()

	/** Add-on property that marks a view column as a pivot summary column. */
	String PVT_SUMMARY_COL = "PVT_SUMMARY_COL";
}
