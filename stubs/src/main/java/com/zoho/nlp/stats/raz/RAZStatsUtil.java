// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.stats.raz;

public class RAZStatsUtil
{
}
