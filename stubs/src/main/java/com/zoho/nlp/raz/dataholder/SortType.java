// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.dataholder;

public enum SortType
{
	ASCENDING, DEFAULT, DESCENDING, NO_SORT
}
