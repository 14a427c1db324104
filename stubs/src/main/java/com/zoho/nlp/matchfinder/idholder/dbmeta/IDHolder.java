// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.matchfinder.idholder.dbmeta;

public class IDHolder
{
}
