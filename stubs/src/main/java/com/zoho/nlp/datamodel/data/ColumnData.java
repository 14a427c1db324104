// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.datamodel.data;

import java.io.Serializable;

/** What is known of the values of a column: its distinct values, where they were read. */
public abstract class ColumnData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String[] distinctData;

	public void setDistinctData(String[] distinctData)
	{
		this.distinctData = distinctData;
	}
}
