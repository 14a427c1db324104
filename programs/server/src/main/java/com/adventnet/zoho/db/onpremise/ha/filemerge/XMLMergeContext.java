/*
 * Holds the settings XMLFileMerger reads: the tag to search for, the attribute values an element
 * must carry, and the attribute names to copy. fromJson builds it from a JSON object and falls
 * back to empty values for any absent key.
 */
package com.adventnet.zoho.db.onpremise.ha.filemerge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.json.JSONObject;

@Getter
@AllArgsConstructor
public class XMLMergeContext implements MergeContext {
  private final String elementTag;
  private final Map<String, String> matchAttrs;
  private final List<String> mergeAttributes;

  /**
   * A JSON object with none of the keys yields an empty tag, an empty map and an empty list, so a
   * merge with it copies nothing.
   */
  public static XMLMergeContext fromJson(JSONObject json) {
    // Extract element tag
    String elementTag = json.optString("elementTag", "");

    // Extract match attributes
    Map<String, String> matchAttrs = new HashMap<>();
    JSONObject matchJson = json.optJSONObject("matchAttrs");
    if (matchJson != null) {
      // Each matchAttrs key becomes an attribute name, and its value is the value that attribute
      // must equal.
      matchJson.keySet().forEach(key -> matchAttrs.put(key, matchJson.getString(key)));
    }

    // Extract merge attributes
    List<String> mergeAttributes = new ArrayList<>();
    if (json.has("mergeAttributes")) {
      // Entries are converted with toString, so non-string array items still become attribute
      // names.
      json.getJSONArray("mergeAttributes").forEach(attr -> mergeAttributes.add(attr.toString()));
    }

    // Return the new instance of XMLMergeContext
    return new XMLMergeContext(elementTag, matchAttrs, mergeAttributes);
  }
}
