// Stand-in for the maker's natural-language query library (a plain stand-in: it interprets no question, so the server answers with its no-result message).
package com.zoho.nlp.raz.engine;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Suggests how to complete a question as it is typed. This stand-in knows no data model, so it
 * offers no suggestions.
 */
public class ASEngine
{
	private final Long dbId;
	private final Long tableID;
	private final StringBuilder trace = new StringBuilder();

	public ASEngine(Long dbId, Long clusterID, Long tableID, HttpServletRequest request)
	{
		this.dbId = dbId;
		this.tableID = tableID;
	}

	/** For the whole database, no table asked about. */
	public ASEngine(Long dbId, HttpServletRequest request)
	{
		this(dbId, null, null, request);
	}

	/** The data model the suggestions draw on, as JSON: the database, the table asked about and its (here no) columns. */
	public String getDataModel()
	{
		return new JSONObject().put("dbid", dbId).put("tableid", tableID == null ? JSONObject.NULL : tableID).put("columns", new JSONArray()).toString();
	}

	/** Suggestions for the tokens typed so far, as JSON; the tokens are echoed and no suggestion is made. */
	public String getSuggestions(String currentQueryJSON, boolean alternate)
	{
		JSONObject json = new JSONObject();
		json.put("eqt", RAZEngine.isJSONObject(currentQueryJSON) ? new JSONObject(currentQueryJSON).optJSONArray("tokens") : new JSONArray());
		json.put("suggestions", new JSONArray());
		trace.append("<p>no suggestions for ").append(RAZEngine.getUserQuery(currentQueryJSON)).append("</p>");
		return json.toString();
	}

	public String getNLPTraceHTML()
	{
		return trace.toString();
	}

	public String getTimeLogHTML()
	{
		return "";
	}
}
