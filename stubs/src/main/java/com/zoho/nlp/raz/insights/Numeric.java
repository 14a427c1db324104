// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.insights;

public class Numeric
{
}
