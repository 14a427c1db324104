package com.adventnet.zoho.db.onpremise.ha.filemerge;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.json.JSONObject;

/*
 * Context for {@link ServerXMLFileMerger}.
 */
@Getter @AllArgsConstructor
public class ServerXMLMergeContext implements MergeContext
{
	
	
	/** Default attributes whose values this node keeps. */
	private static final List<String> DEFAULT_PRESERVED_ATTRIBUTES = List.of("port", "redirectPort");
	
	
	/** Default attributes that identify which physical listener a connector entry is. */
	private static final List<String> DEFAULT_MATCH_ATTRIBUTES = List.of("scheme", "SSLEnabled", "protocol");
	
	
	/** Attributes carrying over the values from this node's own file, for a matched element. */
	private final List<String> preserveAttributes;
	
	/** Attributes tying the elements of both files together. */
	private final List<String> matchAttributes;
	
	
	/**
	 * Each list falls back to its default on its own, whether json is null or just lacks that key.
	 */
	public static ServerXMLMergeContext fromJson(JSONObject json)
	{
		return new ServerXMLMergeContext(
				readList(json, "preserveAttributes", DEFAULT_PRESERVED_ATTRIBUTES),
				readList(json, "matchAttributes", DEFAULT_MATCH_ATTRIBUTES));
	}
	
	
	/**
	 * A present but empty array yields an empty list, not the default. "preserveAttributes": []
	 * keeps nothing of this node's values. The defaults come from List.of and cannot be modified.
	 */
	private static List<String> readList(JSONObject json, String key, List<String> defaultValue)
	{
		if (json != null && json.has(key))
		{
			List<String> values = new ArrayList<>();
			json.getJSONArray(key).forEach(value -> values.add(value.toString()));
			return values;
		}
		return defaultValue;
	}
}
