package com.zoho.reports.connector.restapi;

import java.util.Map;

/** One request to a service's REST API: its URL, parameters, HTTP method and timeout in milliseconds. */
public class DataFetcher
{
	private final String url;
	private final Map<String, String> params;
	private final String method;
	private final int timeout;

	public DataFetcher(String url, Map<String, String> params, String method, int timeout)
	{
		this.url = url;
		this.params = params;
		this.method = method;
		this.timeout = timeout;
	}

	public String getUrl()
	{
		return url;
	}

	public Map<String, String> getParams()
	{
		return params;
	}

	public String getMethod()
	{
		return method;
	}

	public int getTimeout()
	{
		return timeout;
	}
}
