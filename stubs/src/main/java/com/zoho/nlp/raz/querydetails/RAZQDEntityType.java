// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.querydetails;

public enum RAZQDEntityType
{
	CRITERIA, DIMENSION, MEASURE
}
