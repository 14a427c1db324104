// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.querydetails;

import com.zoho.nlp.querydetails.QDEntityType;

/** The parts an entity plays in a report query. */
public enum RAZQDEntityType implements QDEntityType
{
	CRITERIA, DIMENSION, MEASURE
}
