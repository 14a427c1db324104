// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.finder.dbmeta;

/** The stages at which a candidate column is ranked. */
public enum RankStage
{
	RelationalDistance
}
