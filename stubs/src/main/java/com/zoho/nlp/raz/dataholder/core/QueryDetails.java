// Stand-in for the maker's natural-language query library (a plain stand-in: it interprets no question, so the server answers with its no-result message).
package com.zoho.nlp.raz.dataholder.core;

import org.json.JSONArray;

/**
 * A question as entered: its words, and the tokens when it came as JSON.
 */
public class QueryDetails
{
	private final String[] orgTokens;
	private final JSONArray enteredQueryJSONArr;

	public QueryDetails(String[] orgTokens, JSONArray enteredQueryJSONArr)
	{
		this.orgTokens = orgTokens;
		this.enteredQueryJSONArr = enteredQueryJSONArr;
	}

	public String[] getOrgTokens()
	{
		return orgTokens;
	}

	public JSONArray getEnteredQueryJSONArr()
	{
		return enteredQueryJSONArr;
	}
}
