package com.zoho.reports.rel.display;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tables and relations a relation diagram shows: each table by id with its name, and each
 * relation as the child table's id and the parent table's id.
 */
public class RelInfoSet
{
	private final Map<Long, String> tables = new LinkedHashMap<Long, String>();
	private final List<long[]> relations = new ArrayList<long[]>();

	void addTable(Long tableId, String name)
	{
		tables.put(tableId, name);
	}

	void addRelation(long childTableId, long parentTableId)
	{
		relations.add(new long[] {childTableId, parentTableId});
	}

	public Map<Long, String> getTables()
	{
		return Collections.unmodifiableMap(tables);
	}

	public List<long[]> getRelations()
	{
		return Collections.unmodifiableList(relations);
	}

	public boolean isEmpty()
	{
		return tables.isEmpty();
	}

	/** {"tables":[{"id","name"}...],"relations":[{"child","parent"}...]} */
	public JSONObject toJSON()
	{
		JSONArray tableArr = new JSONArray();
		for (Map.Entry<Long, String> table : tables.entrySet())
		{
			tableArr.put(new JSONObject().put("id", table.getKey()).put("name", table.getValue()));
		}
		JSONArray relArr = new JSONArray();
		for (long[] rel : relations)
		{
			relArr.put(new JSONObject().put("child", rel[0]).put("parent", rel[1]));
		}
		return new JSONObject().put("tables", tableArr).put("relations", relArr);
	}
}
