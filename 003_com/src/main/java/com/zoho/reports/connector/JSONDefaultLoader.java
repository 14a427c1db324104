package com.zoho.reports.connector;

import com.zoho.sas.container.AppResources;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * The modules and fields that a connector service offers, as its defaults file describes them:
 * conf/ZohoDB/connectors/<group>.json under the server folder, holding per service its
 * "modules", each with its attributes and its "fields", each with theirs. A service that the
 * file does not describe has none.
 */
public class JSONDefaultLoader
{
	/** Attributes of a module or field, read as text or flags. */
	public static class ConnectorModule
	{
		protected final JSONObject attrs;

		public ConnectorModule(JSONObject attrs)
		{
			this.attrs = attrs;
		}

		public String getStringVal(String key)
		{
			return attrs.has(key) && !attrs.isNull(key) ? String.valueOf(attrs.get(key)) : null;
		}

		public String getStringVal(String key, String defaultValue)
		{
			String value = getStringVal(key);
			return value == null ? defaultValue : value;
		}

		public boolean getBooleanVal(String key, boolean defaultValue)
		{
			String value = getStringVal(key);
			return value == null ? defaultValue : Boolean.parseBoolean(value);
		}
	}

	/** A module: one table that the connector fills. */
	public static class Module extends ConnectorModule
	{
		public Module(JSONObject attrs)
		{
			super(attrs);
		}
	}

	/** A field: one column of a module's table. */
	public static class Field extends ConnectorModule
	{
		public Field(JSONObject attrs)
		{
			super(attrs);
		}
	}

	private final JSONObject service;

	public JSONDefaultLoader(String group, String service) throws Exception
	{
		File file = new File(AppResources.getProperty("server.dir"), "conf/ZohoDB/connectors/" + group.toLowerCase() + ".json");
		JSONObject all = file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
		this.service = all.optJSONObject(service) == null ? new JSONObject() : all.getJSONObject(service);
	}

	private JSONObject modules()
	{
		return service.optJSONObject("modules") == null ? new JSONObject() : service.getJSONObject("modules");
	}

	/** Each module of the service by its id, in the file's order. */
	public LinkedHashMap<String, Module> getModuleDetails()
	{
		LinkedHashMap<String, Module> modules = new LinkedHashMap<>();
		JSONObject mods = modules();
		for (String modId : mods.keySet())
		{
			modules.put(modId, new Module(mods.getJSONObject(modId)));
		}
		return modules;
	}

	/** Each module's fields by their ids. */
	public LinkedHashMap<String, LinkedHashMap<String, Field>> getModVsFldDet()
	{
		LinkedHashMap<String, LinkedHashMap<String, Field>> result = new LinkedHashMap<>();
		JSONObject mods = modules();
		for (String modId : mods.keySet())
		{
			LinkedHashMap<String, Field> fields = new LinkedHashMap<>();
			JSONObject flds = mods.getJSONObject(modId).optJSONObject("fields");
			if (flds != null)
			{
				for (String fieldId : flds.keySet())
				{
					fields.put(fieldId, new Field(flds.getJSONObject(fieldId)));
				}
			}
			result.put(modId, fields);
		}
		return result;
	}
}
