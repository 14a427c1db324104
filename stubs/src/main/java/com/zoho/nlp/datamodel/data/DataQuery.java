// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.datamodel.data;

/** A request for the values of some columns. */
public class DataQuery
{
}
