// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.matchfinder.dbmeta;

/** The kinds of column the query engine tells apart. */
public enum ColumnType
{
	AUTO, BOOLEAN, CURRENCY, DATE, DECIMAL_NUMBER, EMAIL, GEO, MULTI_LINE, NO_TYPE, NUMBER, PERCENT, PLAIN, POSITIVE_NUMBER, URL
}
