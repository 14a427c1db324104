// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.datamodel.data;

/** The values of a text column. */
public class StringColumnData extends ColumnData
{
	private static final long serialVersionUID = 1L;
}
