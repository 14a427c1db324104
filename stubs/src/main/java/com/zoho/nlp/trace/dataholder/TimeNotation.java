// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.trace.dataholder;

public enum TimeNotation
{
	MILLI_SECOND
}
