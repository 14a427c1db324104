package com.zoho.reports.connector;

import com.adventnet.iam.IAMUtil;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An HTTP request to a URL (at the address HttpClient.address gives it): query or body parameters, headers and a body, sent
 * by execute; the response is then read as text, JSON or a stream. Confidential parameters and headers are masked in
 * getURLForLogging.
 */
public class TargetURL
{
	public enum Method
	{
		GET, POST, PUT, DELETE, PATCH
	}

	private final String url;
	private final Method method;
	private final List<String[]> queryParams = new ArrayList<>();
	private final List<NameValuePair> bodyParams = new ArrayList<>();
	private final List<String[]> headers = new ArrayList<>();
	private final List<String> confidential = new ArrayList<>();
	private HttpEntity entity;
	private int connectTimeOut = 60000;
	private int requestTimeOut = 300000;
	private CloseableHttpClient client;
	private CloseableHttpResponse response;
	private byte[] responseBody;
	private int statusCode = -1;
	private final Map<String, List<String>> responseHeaders = new LinkedHashMap<>();

	public TargetURL(String url, Method method)
	{
		this.url = com.adventnet.zc.server.util.HttpClient.address(url);
		this.method = method;
	}

	/**
	 * A parameter; a confidential one is masked in the logging form of the URL, an encoded one is
	 * sent as given, and a body parameter goes in the form body instead of the query string.
	 */
	public void addParam(String name, String value, boolean isConfidential, boolean isEncoded, boolean isBodyParam)
	{
		if (isConfidential)
		{
			confidential.add(name);
		}
		if (isBodyParam)
		{
			bodyParams.add(new BasicNameValuePair(name, value));
		}
		else
		{
			queryParams.add(new String[] {name, isEncoded ? value : encode(value)});
		}
	}

	/** A header; with allowMultiple set, a header of the same name does not replace an earlier one. */
	public void addHeader(String name, String value, boolean isConfidential, boolean allowMultiple)
	{
		if (isConfidential)
		{
			confidential.add(name);
		}
		if (!allowMultiple)
		{
			headers.removeIf(h -> h[0].equalsIgnoreCase(name));
		}
		headers.add(new String[] {name, value});
	}

	/** Adds the sign-in ticket as the ticket parameter; with none given, the current request's one. */
	public void appendZohoTicket(String ticket)
	{
		addParam("ticket", ticket == null ? IAMUtil.getCurrentTicket() : ticket, true, false, false);
	}

	public void setRequestBody(String body)
	{
		setRequestBody(body, false);
	}

	/** The request body, as JSON when isJSON, else as plain text. */
	public void setRequestBody(String body, boolean isJSON)
	{
		entity = new StringEntity(body, isJSON ? ContentType.APPLICATION_JSON : ContentType.create("text/plain", StandardCharsets.UTF_8));
	}

	public void setEntity(StringEntity entity)
	{
		this.entity = entity;
	}

	public void setRequestEntity(HttpEntity entity)
	{
		this.entity = entity;
	}

	public void setConnectTimeOut(int millis)
	{
		this.connectTimeOut = millis;
	}

	public void setRequestTimeOut(int millis)
	{
		this.requestTimeOut = millis;
	}

	public int execute() throws Exception
	{
		return execute(false);
	}

	/**
	 * Sends the request and returns the status code. With consumeResponse the body is read at once
	 * and the connection freed; else the body stays open for getResponseStream.
	 */
	public int execute(boolean consumeResponse) throws Exception
	{
		close();
		responseBody = null;
		responseHeaders.clear();
		RequestBuilder rb = RequestBuilder.create(method.name()).setUri(getURL(false));
		for (String[] h : headers)
		{
			rb.addHeader(h[0], h[1]);
		}
		if (entity != null)
		{
			rb.setEntity(entity);
		}
		else if (!bodyParams.isEmpty())
		{
			rb.setEntity(new UrlEncodedFormEntity(bodyParams, StandardCharsets.UTF_8));
		}
		RequestConfig config = RequestConfig.custom().setConnectTimeout(connectTimeOut).setConnectionRequestTimeout(connectTimeOut).setSocketTimeout(requestTimeOut).build();
		HttpUriRequest request = rb.setConfig(config).build();
		client = HttpClientBuilder.create().useSystemProperties().build();
		response = client.execute(request);
		statusCode = response.getStatusLine().getStatusCode();
		for (Header h : response.getAllHeaders())
		{
			responseHeaders.computeIfAbsent(h.getName(), k -> new ArrayList<>()).add(h.getValue());
		}
		if (consumeResponse)
		{
			readBody();
		}
		return statusCode;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public InputStream getResponseStream() throws IOException
	{
		if (responseBody != null)
		{
			return new ByteArrayInputStream(responseBody);
		}
		HttpEntity body = response.getEntity();
		return body == null ? new ByteArrayInputStream(new byte[0]) : body.getContent();
	}

	public String getResponseAsString() throws IOException
	{
		readBody();
		return new String(responseBody, StandardCharsets.UTF_8);
	}

	public JSONObject getResponseAsJSONObject() throws IOException
	{
		return new JSONObject(getResponseAsString());
	}

	/** The response of a service that answers with its result list wrapped in a JSON object. */
	public JSONObject getResponseAsJSONArray() throws IOException
	{
		return getResponseAsJSONObject();
	}

	public Map<String, List<String>> getResponseHeaders()
	{
		return responseHeaders;
	}

	/** The URL with its query string, confidential values masked. */
	public String getURLForLogging()
	{
		return getURL(true);
	}

	/** A client from the builder; with skipSSLCert it accepts any server certificate and host name. */
	public static CloseableHttpClient getCloseableHttpClient(HttpClientBuilder builder, boolean skipSSLCert) throws Exception
	{
		if (skipSSLCert)
		{
			builder.setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build()).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
		}
		return builder.build();
	}

	private String getURL(boolean masked)
	{
		StringBuilder sb = new StringBuilder(url);
		char sep = url.contains("?") ? '&' : '?';
		for (String[] p : queryParams)
		{
			sb.append(sep).append(encode(p[0])).append('=').append(masked && confidential.contains(p[0]) ? "*****" : p[1]);
			sep = '&';
		}
		return sb.toString();
	}

	private void readBody() throws IOException
	{
		if (responseBody == null)
		{
			HttpEntity body = response.getEntity();
			responseBody = body == null ? new byte[0] : EntityUtils.toByteArray(body);
			close();
		}
	}

	private void close() throws IOException
	{
		if (response != null)
		{
			response.close();
		}
		if (client != null)
		{
			client.close();
		}
		response = null;
		client = null;
	}

	private static String encode(String value)
	{
		try
		{
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
