// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.trace;

/** A text note in the query trace. */
public class StringTrace
{
	private final String text;

	public StringTrace(String text)
	{
		this.text = text;
	}

	@Override
	public String toString()
	{
		return text;
	}
}
