// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.datamodel.meta;

public enum ColumnPriority
{
	DEFAULT, HIGH, LOW, MEDIUM
}
