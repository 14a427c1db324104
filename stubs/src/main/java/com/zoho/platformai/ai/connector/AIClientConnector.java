// Stand-in for the maker's AI connector.
package com.zoho.platformai.ai.connector;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client of the maker's AI platform, which relays requests to AI vendors. Vendor settings can
 * be registered under a profile, but no AI platform stands behind this stand-in: every request is
 * answered with an "error" object, as the platform answers a request it cannot serve.
 */
public class AIClientConnector
{
	private static final String DEFAULT_PROFILE = "default";
	private static final Map<String, Map<String, HashMap<String, String>>> CONFIGS = new ConcurrentHashMap<>();

	private final String vendorName;
	private final String profile;

	public AIClientConnector(String vendorName)
	{
		this(vendorName, DEFAULT_PROFILE);
	}

	public AIClientConnector(String vendorName, String profile)
	{
		this.vendorName = vendorName;
		this.profile = profile;
	}

	/** Reads the platform's settings under the server's home; the stand-in has none to read. */
	public static void initialize(String serverHome)
	{
	}

	public static void registerConfig(String profile, String vendorName, HashMap<String, String> config)
	{
		CONFIGS.computeIfAbsent(profile, p -> new ConcurrentHashMap<>()).put(vendorName, config);
	}

	public static HashMap<String, String> getConfig(String profile, String vendorName)
	{
		Map<String, HashMap<String, String>> vendors = CONFIGS.get(profile);
		return vendors == null ? null : vendors.get(vendorName);
	}

	public static void unregisterConfig(String profile)
	{
		CONFIGS.remove(profile);
	}

	public static void unregisterConfig(String profile, String vendorName)
	{
		Map<String, HashMap<String, String>> vendors = CONFIGS.get(profile);
		if (vendors != null)
		{
			vendors.remove(vendorName);
		}
	}

	private JSONObject unavailable()
	{
		JSONObject error = new JSONObject().put("message", "No AI platform is available for " + vendorName + " (profile " + profile + ")");
		return new JSONObject().put("error", error);
	}

	public JSONObject generatePAIFormatData(JSONObject token, JSONObject chat)
	{
		return unavailable();
	}

	public JSONObject validateToken(JSONObject token)
	{
		return unavailable();
	}
}
