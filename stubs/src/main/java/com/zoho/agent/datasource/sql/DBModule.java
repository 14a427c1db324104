// Stand-in for the maker's agent framework.
package com.zoho.agent.datasource.sql;

import org.json.JSONObject;

/** One piece of work for a data agent on a database: a table or a query to read, with its parameters. */
public class DBModule
{
	public enum ModuleType
	{
		TABLE, QUERY
	}

	private final ModuleType moduleType;
	private final JSONObject params;

	public DBModule(ModuleType moduleType, JSONObject params)
	{
		this.moduleType = moduleType;
		this.params = params;
	}

	public ModuleType getModuleType()
	{
		return moduleType;
	}

	public JSONObject getParams()
	{
		return params;
	}
}
