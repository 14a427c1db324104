// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.finder.dbmeta;

import java.io.Serializable;

/** A rank from how far apart, in relations, the tables of a candidate are; nearer ranks better. */
public class RelationalDistanceRank implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Double distance;

	public RelationalDistanceRank(Double distance)
	{
		this.distance = distance;
	}
}
