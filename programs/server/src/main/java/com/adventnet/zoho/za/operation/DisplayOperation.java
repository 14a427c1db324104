package com.adventnet.zoho.za.operation;

import com.adventnet.zoho.za.ChartContext;

/**
 * An operation that shows its values in a form of its own rather than through the column's format.
 */
public interface DisplayOperation
{
	/** The value as it is shown; viewColDet is the view column's details, ctx may be null. */
	String getDisplayVal(Object originalVal, Object[] viewColDet, ChartContext ctx);
}
