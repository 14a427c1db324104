// Stand-in for the maker's natural-language query library (a plain stand-in: it interprets no question, so the server answers with its no-result message).
package com.zoho.nlp.raz.engine;

import com.zoho.nlp.raz.dataholder.RAZQuery;
import com.zoho.nlp.raz.dataholder.core.QueryDetails;
import com.zoho.nlp.stats.LongStats;
import com.zoho.nlp.stats.Stats;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interprets a question about a database as report queries. This stand-in splits the question
 * into its words and finds no interpretation.
 */
public class RAZEngine
{
	private final Long dbId;
	private QueryDetails queryDetails;
	private final Map<String, Stats> stats = new LinkedHashMap<>();
	private final StringBuilder trace = new StringBuilder();

	public RAZEngine(Long dbId, Long clusterID, Long tableID, HttpServletRequest request)
	{
		this.dbId = dbId;
	}

	/** Whether the input is a JSON object (the tokens of a question) rather than plain text. */
	public static boolean isJSONObject(String input)
	{
		if (input == null || !input.trim().startsWith("{"))
		{
			return false;
		}
		try
		{
			new JSONObject(input);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** The question text: the input itself, or the text of its tokens when it is JSON. */
	public static String getUserQuery(String input)
	{
		if (!isJSONObject(input))
		{
			return input;
		}
		JSONArray tokens = new JSONObject(input).optJSONArray("tokens");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; tokens != null && i < tokens.length(); i++)
		{
			Object token = tokens.get(i);
			String text = token instanceof JSONObject ? ((JSONObject) token).optString("text", "") : String.valueOf(token);
			sb.append(sb.length() > 0 ? " " : "").append(text);
		}
		return sb.toString();
	}

	/** Whether the question refers to the previous one; this stand-in keeps no conversation. */
	public static Boolean isConversationQuery(String input)
	{
		return Boolean.FALSE;
	}

	public void interpret(String input)
	{
		long start = System.currentTimeMillis();
		String text = getUserQuery(input);
		String[] words = text == null || text.trim().isEmpty() ? new String[0] : text.trim().split("\\s+");
		JSONArray entered = isJSONObject(input) ? new JSONObject(input).optJSONArray("tokens") : null;
		queryDetails = new QueryDetails(words, entered);
		trace.append("<p>").append(words.length).append(" words, no interpretation</p>");
		stats.put("TIME_TAKEN", new LongStats(System.currentTimeMillis() - start));
		stats.put("DBID", new LongStats(dbId == null ? -1 : dbId));
	}

	/** The interpretations of the last question; none in this stand-in. */
	public RAZQuery[] getQueries()
	{
		return new RAZQuery[0];
	}

	public QueryDetails getQueryDetails()
	{
		return queryDetails;
	}

	public Map<String, Stats> getNLPStats()
	{
		return stats;
	}

	public String getNLPTraceHTML()
	{
		return trace.toString();
	}

	public String getTimeLogHTML()
	{
		Stats taken = stats.get("TIME_TAKEN");
		return taken == null ? "" : "<p>" + taken.getStatsInStr() + " ms</p>";
	}

	public JSONObject getNLPTraceJSON()
	{
		return new JSONObject().put("trace", trace.toString());
	}

	public JSONObject getPerformanceStatsJSON()
	{
		JSONObject json = new JSONObject();
		for (Map.Entry<String, Stats> e : stats.entrySet())
		{
			json.put(e.getKey(), e.getValue().getStatsInStr());
		}
		return json;
	}

	/** The questions before this one in the conversation; none here. */
	public JSONArray getPreviousConversationDetails()
	{
		return new JSONArray();
	}
}
