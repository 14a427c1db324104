// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.finder.dbmeta;

public enum ColumnType
{
	AUTO, BOOLEAN, CURRENCY, DATE, DECIMAL_NUMBER, EMAIL, GEO, MULTI_LINE, NO_TYPE, NUMBER, PERCENT, PLAIN, POSITIVE_NUMBER, URL
}
