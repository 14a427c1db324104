// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.translation.translator.date.util;

public class WeekUtil
{
}
