// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.datamodel.data;

/** The range of a date column, in epoch milliseconds. */
public class DateColumnData extends ColumnData
{
	private static final long serialVersionUID = 1L;

	private final long minimum;
	private final long maximum;

	public DateColumnData(long minimum, long maximum)
	{
		this.minimum = minimum;
		this.maximum = maximum;
	}
}
