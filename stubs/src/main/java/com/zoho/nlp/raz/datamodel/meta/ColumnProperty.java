// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.datamodel.meta;

public enum ColumnProperty
{
	FORMULA_COLUMN, LOOKUP, NO_PROPERTY, PRIMARY
}
