package com.adventnet.zoho.za.rel.model;

import com.adventnet.zoho.za.ZAFieldInstance;

/**
 * A column of a view, through its field instance.
 */
public class ZRColumn
{
	private final ZAFieldInstance fieldIns;

	public ZRColumn(ZAFieldInstance fieldIns)
	{
		this.fieldIns = fieldIns;
	}

	/** Whether the column is aggregated (a measure) rather than grouped on (a dimension). */
	public boolean isMeasure()
	{
		return fieldIns.isMeasure();
	}
}
