// Stand-in for the maker's AI connector: it speaks the OpenAI-compatible HTTP API itself.
package com.zoho.platformai.ai.connector;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client that relays requests to AI vendors. A vendor is reached at the "api_base_url" of the
 * settings registered for it under the profile; under the default profile the vendor "openai" is
 * reached at its public API. Requests go over the OpenAI-compatible HTTP API and the answers come
 * back in the platform's form: {"data":{"messages":[...]}} on success, {"error":{...}} on failure,
 * with the vendor's own error object as "api_error".
 */
public class AIClientConnector
{
	private static final String DEFAULT_PROFILE = "default";
	private static final Map<String, String> PUBLIC_API_URLS = Map.of("openai", "https://api.openai.com/v1");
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

	/** Reads the platform's settings under the server's home; the settings here are only those registered. */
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

	/**
	 * Sends a chat ("category":"chat", "model", "context" as the system message, "messages",
	 * optional "tools", "max_tokens", "reasoning_effort") and returns the reply as
	 * {"data":{"messages":[reply]},"usage":{...}}.
	 */
	public JSONObject generatePAIFormatData(JSONObject token, JSONObject chat)
	{
		if (!"chat".equals(chat.optString("category")))
		{
			return error("The category " + chat.optString("category") + " is not served for " + vendorName);
		}
		JSONArray messages = new JSONArray();
		if (!chat.optString("context").isEmpty())
		{
			messages.put(new JSONObject().put("role", "system").put("content", chat.getString("context")));
		}
		chat.getJSONArray("messages").forEach(messages::put);
		JSONObject body = new JSONObject().put("model", chat.getString("model")).put("messages", messages);
		for (String key : new String[] {"tools", "max_tokens", "reasoning_effort"})
		{
			if (chat.has(key))
			{
				body.put(key, chat.get(key));
			}
		}
		JSONObject resp = call("POST", "/chat/completions", token, body);
		if (resp.has("error"))
		{
			return resp;
		}
		JSONObject reply = resp.getJSONArray("choices").getJSONObject(0).getJSONObject("message");
		return new JSONObject().put("data", new JSONObject().put("messages", new JSONArray().put(reply))).put("usage", resp.optJSONObject("usage"));
	}

	/** Checks the access token by listing the vendor's models; an empty object when it is accepted. */
	public JSONObject validateToken(JSONObject token)
	{
		JSONObject resp = call("GET", "/models", token, null);
		return resp.has("error") ? resp : new JSONObject();
	}

	private JSONObject call(String method, String path, JSONObject token, JSONObject body)
	{
		HashMap<String, String> config = getConfig(profile, vendorName);
		String baseUrl = config != null ? config.get("api_base_url") : DEFAULT_PROFILE.equals(profile) ? PUBLIC_API_URLS.get(vendorName) : null;
		if (baseUrl == null || baseUrl.isEmpty())
		{
			return error("No API address is known for " + vendorName + " (profile " + profile + ")");
		}
		try
		{
			HttpURLConnection con = (HttpURLConnection) new URL(baseUrl.replaceAll("/+$", "") + path).openConnection();
			con.setRequestMethod(method);
			con.setConnectTimeout(timeout(config, "connection_timeout"));
			con.setReadTimeout(timeout(config, "read_timeout"));
			if (token.has("access_token"))
			{
				con.setRequestProperty("Authorization", "Bearer " + token.getString("access_token"));
			}
			if (token.has("organization_id"))
			{
				con.setRequestProperty("OpenAI-Organization", token.getString("organization_id"));
			}
			if (body != null)
			{
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = con.getOutputStream())
				{
					out.write(body.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = con.getResponseCode();
			String text = read(status < 400 ? con.getInputStream() : con.getErrorStream());
			if (status < 400)
			{
				return new JSONObject(text);
			}
			JSONObject vendorError = text.trim().startsWith("{") ? new JSONObject(text).optJSONObject("error") : null;
			JSONObject error = new JSONObject().put("message", vendorName + " answered HTTP " + status).put("status", status);
			return new JSONObject().put("error", vendorError != null ? error.put("api_error", vendorError) : error);
		}
		catch (Exception e)
		{
			return error(vendorName + " could not be reached: " + e);
		}
	}

	private static int timeout(Map<String, String> config, String key)
	{
		String value = config != null ? config.get(key) : null;
		return value != null && !value.isEmpty() ? Integer.parseInt(value) : 300000;
	}

	private static String read(InputStream in) throws java.io.IOException
	{
		if (in == null)
		{
			return "";
		}
		try (InputStream is = in)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			is.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	private static JSONObject error(String message)
	{
		return new JSONObject().put("error", new JSONObject().put("message", message));
	}
}
