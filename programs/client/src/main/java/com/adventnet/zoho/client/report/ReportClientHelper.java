package com.adventnet.zoho.client.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.util.URIUtil;

/**
 * Builds the report API requests: the action, formats, API version and authentication go into the
 * query string, the action's parameters into the body (or the query string for a GET).
 */
public class ReportClientHelper implements ReportConstants
{
	/**
	 * A POST for the action. A List value in params adds one parameter per element under the same
	 * key and null values are skipped; additParams holds further name/value pairs in turn.
	 */
	public static HttpMethod addParams(String authtoken, String uri, String action, String format, Map params, String[] additParams) throws URIException
	{
		PostMethod meth = new PostMethod(getActionURL(authtoken, uri, action, format));
		meth.getParams().setCookiePolicy("ignoreCookies");
		for (NameValuePair pair : getPairs(params, additParams))
		{
			meth.addParameter(pair);
		}
		return meth;
	}

	/**
	 * A GET for the action, with the parameters of addParams in the query string.
	 */
	public static HttpMethod addGetParams(String authtoken, String uri, String action, String format, Map params, String[] additParams) throws URIException
	{
		StringBuilder url = new StringBuilder(getActionURL(authtoken, uri, action, format));
		for (NameValuePair pair : getPairs(params, additParams))
		{
			url.append('&').append(encode(pair.getName())).append('=').append(encode(pair.getValue()));
		}
		GetMethod meth = new GetMethod(url.toString());
		meth.getParams().setCookiePolicy("ignoreCookies");
		return meth;
	}

	private static List<NameValuePair> getPairs(Map params, String[] additParams)
	{
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (params != null)
		{
			for (Object o : params.entrySet())
			{
				Map.Entry ent = (Map.Entry) o;
				Object value = ent.getValue();
				for (Object val : value instanceof List ? (List) value : Collections.singletonList(value))
				{
					if (val != null)
					{
						pairs.add(new NameValuePair(String.valueOf(ent.getKey()), String.valueOf(val)));
					}
				}
			}
		}
		for (int i = 0; additParams != null && i + 1 < additParams.length; i += 2)
		{
			pairs.add(new NameValuePair(additParams[i], additParams[i + 1]));
		}
		return pairs;
	}

	/**
	 * A new map of the entries of base, then of extra, so extra's values win; either may be null.
	 */
	public static Map getCombinedMap(Map base, Map extra)
	{
		Map combined = new HashMap();
		if (base != null)
		{
			combined.putAll(base);
		}
		if (extra != null)
		{
			combined.putAll(extra);
		}
		return combined;
	}

	/**
	 * The URL with a '?' at its end when it has none yet, so parameters can follow.
	 */
	public static String checkAndAppendQMark(String url)
	{
		return url.indexOf('?') == -1 ? url + "?" : url;
	}

	/**
	 * The URI with the action, the output and error formats, the API version and the
	 * authentication. An authtoken that begins with '&' is a ready-made set of query parameters
	 * (a ticket) and is appended as it is.
	 */
	static String getActionURL(String authtoken, String uri, String action, String format) throws URIException
	{
		StringBuilder url = new StringBuilder(checkAndAppendQMark(uri));
		if (!url.toString().endsWith("?"))
		{
			url.append('&');
		}
		url.append("ZOHO_ACTION=").append(encode(action));
		url.append("&ZOHO_OUTPUT_FORMAT=").append(encode(format));
		url.append("&ZOHO_ERROR_FORMAT=").append(encode("JSON".equals(format) ? "JSON" : "XML"));
		url.append("&ZOHO_API_VERSION=").append(API_VERSION);
		if (authtoken != null && authtoken.startsWith("&"))
		{
			url.append(authtoken);
		}
		else if (authtoken != null && !authtoken.isEmpty())
		{
			url.append("&authtoken=").append(encode(authtoken));
		}
		return url.toString();
	}

	static String encode(String value) throws URIException
	{
		return URIUtil.encodeWithinQuery(value, "UTF-8");
	}
}
