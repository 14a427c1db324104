package com.adventnet.zoho.client.report;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The connection settings of a report API client and the sending of its requests: the server
 * URLs, the authentication (an authtoken, or OAuth with an access token or one got from a refresh
 * token), the proxy, and the turning of error answers into ServerException.
 */
public class BaseClient
{
	protected String authtoken;
	protected String clientId;
	protected String clientSecret;
	protected String refreshToken;
	protected String accessToken;
	protected String reportServerURL;
	protected String iamServerURL;
	/**
	 * The proxy for HTTP in slot 0 and for HTTPS in slot 1, each as {"proxy", host, port, user
	 * name, password}; an empty slot means a direct connection.
	 */
	protected Object[][] proxyInfo = new Object[2][];

	public void setReportServerURL(String reportServerURL)
	{
		this.reportServerURL = reportServerURL;
	}

	public void setIamServerURL(String iamServerURL)
	{
		this.iamServerURL = iamServerURL;
	}

	/**
	 * A client for the URL, going through the proxy set for its protocol.
	 */
	protected HttpClient getClient(String url)
	{
		HttpClient client = new HttpClient();
		Object[] proxy = proxyInfo[url.toLowerCase().startsWith("https:") ? 1 : 0];
		if (proxy != null)
		{
			client.getHostConfiguration().setProxy((String) proxy[1], (Integer) proxy[2]);
			if (proxy[3] != null && !proxy[3].toString().isEmpty())
			{
				client.getState().setProxyCredentials(AuthScope.ANY, new UsernamePasswordCredentials((String) proxy[3], (String) proxy[4]));
			}
		}
		return client;
	}

	/**
	 * Sends the request and hands a successful answer to handleResponse. An OAuth client sends its
	 * access token in the Authorization header, first getting one from the accounts server when it
	 * has only a refresh token. Any other status than 200 throws ServerException.
	 */
	protected Object sendRequest(HttpClient client, HttpMethod method, String action, Object callBackData) throws IOException, ServerException, ParseException
	{
		if (accessToken == null && clientId != null && refreshToken != null)
		{
			accessToken = getAccessToken();
		}
		if (accessToken != null)
		{
			method.setRequestHeader("Authorization", "Zoho-oauthtoken " + accessToken);
		}
		try
		{
			int status = client.executeMethod(method);
			if (status != HttpStatus.SC_OK)
			{
				throw getServerException(status, method.getResponseBodyAsString(), action);
			}
			return handleResponse(method, action, callBackData);
		}
		finally
		{
			method.releaseConnection();
		}
	}

	/**
	 * The answer of a successful request: here its body as text.
	 */
	protected Object handleResponse(HttpMethod method, String action, Object callBackData) throws IOException, ParseException
	{
		return method.getResponseBodyAsString();
	}

	/**
	 * Exchanges the refresh token for an access token at the accounts server.
	 */
	private String getAccessToken() throws IOException, ServerException
	{
		PostMethod meth = new PostMethod(iamServerURL + "/oauth/v2/token");
		meth.addParameter("grant_type", "refresh_token");
		meth.addParameter("client_id", clientId);
		meth.addParameter("client_secret", clientSecret);
		meth.addParameter("refresh_token", refreshToken);
		try
		{
			int status = getClient(iamServerURL).executeMethod(meth);
			String body = meth.getResponseBodyAsString();
			JSONObject resp = new JSONObject(body);
			if (status != HttpStatus.SC_OK || !resp.has("access_token"))
			{
				throw new ServerException(status, "Could not get an access token: " + resp.optString("error", body), "ACCESSTOKEN");
			}
			return resp.getString("access_token");
		}
		catch (org.json.JSONException e)
		{
			throw new ServerException(HttpStatus.SC_BAD_GATEWAY, "Could not get an access token: " + e.getMessage(), "ACCESSTOKEN");
		}
		finally
		{
			meth.releaseConnection();
		}
	}

	/**
	 * The error of an answer, read from its XML or JSON error details; without them the HTTP
	 * status and the body.
	 */
	static ServerException getServerException(int status, String body, String action)
	{
		try
		{
			if (body.trim().startsWith("{"))
			{
				JSONObject err = new JSONObject(body).getJSONObject("response").getJSONObject("error");
				return new ServerException(err.getInt("code"), err.getString("message"), action);
			}
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes("UTF-8")));
			Element err = (Element) doc.getElementsByTagName("error").item(0);
			String code = err.getElementsByTagName("code").item(0).getTextContent().trim();
			return new ServerException(Integer.parseInt(code), err.getElementsByTagName("message").item(0).getTextContent().trim(), action);
		}
		catch (Exception e)
		{
			return new ServerException(status, body, action);
		}
	}
}
