// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.insights;

/** An insight a report can be made from. */
public class Insight
{
}
