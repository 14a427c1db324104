// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.querydetails;

/** An entity of a question: a phrase the query engine maps to columns. */
public class QDEntityInfo
{
}
