// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.matchfinder.dbmeta;

public class ColumnType
{
}
