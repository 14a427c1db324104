package com.adventnet.zoho.db.onpremise.ha.filemerge;

import java.util.HashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.json.JSONObject;

/*
 * Context for {@link PropertiesFileMerger}.
 */
@Getter @AllArgsConstructor
public class PropertiesMergeContext implements MergeContext
{
	
	
	/** Keys whose value, if a node already carries them, is the one to be kept. */
	private final Set<String> preserveKeys;
	
	
	/*
	 * Reads the preserveKeys array of the definition's context; none when absent.
	 */
	public static PropertiesMergeContext fromJson(JSONObject json)
	{
		// Always a mutable, non-null set, so the merger can test keys without a null check.
		Set<String> keys = new HashSet<>();
		if (json != null && json.has("preserveKeys"))
		{
			json.getJSONArray("preserveKeys").forEach(k -> keys.add(k.toString()));
		}
		return new PropertiesMergeContext(keys);
	}
}
