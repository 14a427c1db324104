// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.finder.dbdata;

public enum DBDataMatchStage
{
	DATA_ACTUAL_DIRECT
}
