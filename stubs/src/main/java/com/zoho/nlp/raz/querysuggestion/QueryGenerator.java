// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.querysuggestion;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Suggests questions to ask of a database (a plain stand-in: the engine here builds no data model,
 * so it has no question to suggest).
 */
public class QueryGenerator
{
	/** The suggestions as JSON: {"querysuggestion": [{"query": ...}, ...]}, here with none. */
	public String getQuerySuggestion()
	{
		return new JSONObject().put("querysuggestion", new JSONArray()).toString();
	}
}
