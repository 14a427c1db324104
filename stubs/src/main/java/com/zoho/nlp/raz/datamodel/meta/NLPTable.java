// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.datamodel.meta;

public class NLPTable
{
}
