// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.datamodel.meta;

/** How far apart, in relations, the tables of a query are on average, and how many there are. */
public class RelationalInformation
{
	private final Double relationalDistance;
	private final Integer numberOfTables;

	public RelationalInformation(Double relationalDistance, Integer numberOfTables)
	{
		this.relationalDistance = relationalDistance;
		this.numberOfTables = numberOfTables;
	}
}
