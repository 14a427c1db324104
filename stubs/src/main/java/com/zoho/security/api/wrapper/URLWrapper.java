// Stand-in for the maker's security library.
package com.zoho.security.api.wrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Collects the settings of a request to a URL, then opens the connection with them and sends the post data. */
public class URLWrapper
{
	private final URL url;
	private final boolean followRedirects;
	private String requestMethod;
	private int connectTimeout;
	private int readTimeout;
	private boolean doOutput;
	private String postData;
	private final Map<String, String> requestProperties = new LinkedHashMap<>();

	public URLWrapper(String url, boolean followRedirects) throws IOException
	{
		this.url = new URL(url);
		this.followRedirects = followRedirects;
	}

	public void setRequestMethod(String requestMethod)
	{
		this.requestMethod = requestMethod;
	}

	public void setConnectTimeout(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public void setRequestProperty(String key, String value)
	{
		requestProperties.put(key, value);
	}

	public void setDoOutput(boolean doOutput)
	{
		this.doOutput = doOutput;
	}

	public void setPostData(String postData)
	{
		this.postData = postData;
	}

	/** Opens the connection, directly when no proxy is given, and writes the post data. */
	public URLConnection openURLConnection(Proxy proxy) throws IOException
	{
		URLConnection conn = proxy == null ? url.openConnection() : url.openConnection(proxy);
		if (conn instanceof HttpURLConnection)
		{
			HttpURLConnection http = (HttpURLConnection) conn;
			http.setInstanceFollowRedirects(followRedirects);
			if (requestMethod != null)
			{
				http.setRequestMethod(requestMethod);
			}
		}
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		requestProperties.forEach(conn::setRequestProperty);
		conn.setDoOutput(doOutput);
		if (doOutput && postData != null)
		{
			try (OutputStream out = conn.getOutputStream())
			{
				out.write(postData.getBytes(StandardCharsets.UTF_8));
			}
		}
		return conn;
	}
}
