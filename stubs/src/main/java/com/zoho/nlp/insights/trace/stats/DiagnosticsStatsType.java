// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.insights.trace.stats;

public class DiagnosticsStatsType
{
}
