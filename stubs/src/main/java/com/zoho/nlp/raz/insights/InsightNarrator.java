// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.insights;

/** The narration of a chart's insights. */
public class InsightNarrator
{
	/** Holds the narration as HTML. */
	public static class NarrationBuilder
	{
		private final String html;

		NarrationBuilder(String html)
		{
			this.html = html;
		}

		public String getInsightNarrationHtml()
		{
			return html;
		}
	}

	private final NarrationBuilder builder;

	InsightNarrator(String html)
	{
		this.builder = new NarrationBuilder(html);
	}

	public NarrationBuilder getInsightNarratorBuilder()
	{
		return builder;
	}
}
