// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.insights;

public enum InsightFunction
{
	AVERAGE, DIFFERENCE, DIFFERENCE_PERCENTAGE, LATEST, MAXIMUM, MINIMUM, PREVIOUS, SUM
}
