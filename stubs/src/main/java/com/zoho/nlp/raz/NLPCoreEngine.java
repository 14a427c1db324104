// Stand-in for the maker's natural-language query library (a plain stand-in: it interprets no question, so the server answers with its no-result message).
package com.zoho.nlp.raz;

import com.zoho.nlp.raz.dataholder.core.QueryDetails;

/**
 * The language steps of a question as text; this stand-in finds no entities or chunks, so each
 * word stands alone.
 */
public class NLPCoreEngine
{
	public static String getTokenizedSentenceFromQueryDetails(QueryDetails details)
	{
		return String.join(" ", details.getOrgTokens());
	}

	/** Each word with its entity tag; O (no entity) for every word here. */
	public static String getNERInStringFormat(QueryDetails details)
	{
		StringBuilder sb = new StringBuilder();
		for (String token : details.getOrgTokens())
		{
			sb.append(sb.length() > 0 ? " " : "").append(token).append("/O");
		}
		return sb.toString();
	}

	/** Each word in its own chunk. */
	public static String getChunkerInStringFormat(QueryDetails details)
	{
		StringBuilder sb = new StringBuilder();
		for (String token : details.getOrgTokens())
		{
			sb.append('[').append(token).append(']');
		}
		return sb.toString();
	}
}
