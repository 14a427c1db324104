// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.columnvalueprocessor;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * The distinct values of a text column, with the values under each standard form and the standard
 * forms under each of their words.
 */
public class StringColumnData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private LinkedHashSet<String> distinctData = new LinkedHashSet<>();
	private LinkedHashMap<String, LinkedHashSet<String>> stdVsDistinctData = new LinkedHashMap<>();
	private LinkedHashMap<String, LinkedHashSet<String>> partialVsDistinctData = new LinkedHashMap<>();

	public StringColumnData()
	{
	}

	public StringColumnData(LinkedHashSet<String> distinctData, LinkedHashMap<String, LinkedHashSet<String>> stdVsDistinctData, LinkedHashMap<String, LinkedHashSet<String>> partialVsDistinctData)
	{
		this.distinctData = distinctData;
		this.stdVsDistinctData = stdVsDistinctData;
		this.partialVsDistinctData = partialVsDistinctData;
	}

	public void setDistinctData(LinkedHashSet<String> distinctData)
	{
		this.distinctData = distinctData;
	}

	public void setStdVsDistinctData(LinkedHashMap<String, LinkedHashSet<String>> stdVsDistinctData)
	{
		this.stdVsDistinctData = stdVsDistinctData;
	}

	public void setPartialVsDistinctData(LinkedHashMap<String, LinkedHashSet<String>> partialVsDistinctData)
	{
		this.partialVsDistinctData = partialVsDistinctData;
	}
}
