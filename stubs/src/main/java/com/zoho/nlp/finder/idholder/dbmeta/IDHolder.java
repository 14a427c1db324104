// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.finder.idholder.dbmeta;

public class IDHolder
{
}
