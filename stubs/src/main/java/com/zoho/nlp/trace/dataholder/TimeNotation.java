// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.trace.dataholder;

/** The unit that a traced time is given in. */
public enum TimeNotation
{
	MILLI_SECOND
}
