// Stand-in for the maker's natural-language query library (a plain stand-in: it interprets no question, so the server answers with its no-result message).
package com.zoho.nlp.raz.dataholder;

import com.zoho.nlp.raz.interpretation.VisualizationType;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One interpretation of a question: its dimensions, measures and filters, the visualization it
 * asks for, and the question as interpreted.
 */
public class RAZQuery
{
	protected Dimension[] dimensions;
	protected Measure[] measures;
	private final Criteria[] criteria;
	private final VisualizationType visualizationType;
	private final String interpretedQuery;

	public RAZQuery(Dimension[] dimensions, Measure[] measures, Criteria[] criteria, VisualizationType visualizationType, String interpretedQuery)
	{
		this.dimensions = dimensions;
		this.measures = measures;
		this.criteria = criteria;
		this.visualizationType = visualizationType;
		this.interpretedQuery = interpretedQuery;
	}

	public Dimension[] getDimensions()
	{
		return dimensions;
	}

	public Measure[] getMeasures()
	{
		return measures;
	}

	public Criteria[] getCriteria()
	{
		return criteria;
	}

	public VisualizationType getVisualizationType()
	{
		return visualizationType;
	}

	public String getInterpretedQuery()
	{
		return interpretedQuery;
	}

	/** The interpretation as JSON: the columns of each part by table and column name, function and sort. */
	public JSONObject getQueryJSON()
	{
		JSONObject json = new JSONObject();
		json.put("visualization", String.valueOf(visualizationType));
		json.put("interpretedquery", interpretedQuery);
		json.put("dimensions", columns(dimensions));
		json.put("measures", columns(measures));
		json.put("criteria", columns(criteria));
		return json;
	}

	private static JSONArray columns(Column[] columns)
	{
		JSONArray array = new JSONArray();
		for (Column c : columns)
		{
			if (c == null)
			{
				continue;
			}
			array.put(new JSONObject().put("table", c.getTableName()).put("column", c.getColumnName()).put("function", String.valueOf(c.getFunction())).put("sort", String.valueOf(c.getSortType())));
		}
		return array;
	}
}
