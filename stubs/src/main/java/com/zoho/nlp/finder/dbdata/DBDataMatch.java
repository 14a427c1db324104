// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.finder.dbdata;

import com.zoho.nlp.finder.idholder.dbmeta.IDHolder;

/** A value of a column that a word of the question matched, how it matched and how well (0 to 1). */
public class DBDataMatch
{
	private final String value;
	private final IDHolder idHolder;
	private final DBDataMatchStage stage;
	private final double score;
	private final String matchedText;

	public DBDataMatch(String value, IDHolder idHolder, DBDataMatchStage stage, double score, String matchedText)
	{
		this.value = value;
		this.idHolder = idHolder;
		this.stage = stage;
		this.score = score;
		this.matchedText = matchedText;
	}
}
