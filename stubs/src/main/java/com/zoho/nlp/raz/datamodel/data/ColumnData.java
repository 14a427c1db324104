// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.datamodel.data;

/** What is known of the values of a column of a query's data model. */
public abstract class ColumnData extends com.zoho.nlp.datamodel.data.ColumnData
{
	private static final long serialVersionUID = 1L;
}
