// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.interpretation;

public class InterpretationUtil
{
}
