package com.zoho.reports.connector;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Set;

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
	/** The same service as Gson reads it, which keeps the file's order of the keys (org.json's objects keep none). */
	private final JsonElement ordered;

	public JSONDefaultLoader(String group, String service) throws Exception
	{
		File file = new File(AppResources.getProperty("server.dir"), "conf/ZohoDB/connectors/" + group.toLowerCase() + ".json");
		String text = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "{}";
		JSONObject all = new JSONObject(text);
		this.service = all.optJSONObject(service) == null ? new JSONObject() : all.getJSONObject(service);
		this.ordered = JsonParser.parseString(text).getAsJsonObject().get(service);
	}

	/** The keys of the object at the path under the service, in the file's order. */
	private Set<String> keys(String... path)
	{
		JsonElement node = ordered;
		for (String key : path)
		{
			node = node != null && node.isJsonObject() ? node.getAsJsonObject().get(key) : null;
		}
		return node != null && node.isJsonObject() ? node.getAsJsonObject().keySet() : Collections.emptySet();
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
		for (String modId : keys("modules"))
		{
			modules.put(modId, new Module(mods.getJSONObject(modId)));
		}
		return modules;
	}

	/** Each module's fields by their ids, in the file's order. */
	public LinkedHashMap<String, LinkedHashMap<String, Field>> getModVsFldDet()
	{
		LinkedHashMap<String, LinkedHashMap<String, Field>> result = new LinkedHashMap<>();
		JSONObject mods = modules();
		for (String modId : keys("modules"))
		{
			LinkedHashMap<String, Field> fields = new LinkedHashMap<>();
			JSONObject flds = mods.getJSONObject(modId).optJSONObject("fields");
			if (flds != null)
			{
				for (String fieldId : keys("modules", modId, "fields"))
				{
					fields.put(fieldId, new Field(flds.getJSONObject(fieldId)));
				}
			}
			result.put(modId, fields);
		}
		return result;
	}
}
