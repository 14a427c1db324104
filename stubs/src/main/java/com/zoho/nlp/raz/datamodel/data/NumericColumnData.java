// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.datamodel.data;

/** The range of a number column: its least and greatest values, as the database gave them. */
public class NumericColumnData extends ColumnData
{
	private static final long serialVersionUID = 1L;

	private final Object minimum;
	private final Object maximum;

	public NumericColumnData(Object minimum, Object maximum)
	{
		this.minimum = minimum;
		this.maximum = maximum;
	}
}
