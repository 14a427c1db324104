/*
 * Builds and sends one HTTP request through HttpClient and keeps the remote status code and body
 * text on the instance. Callers get an instance from getInstance, chain the setters, call
 * makeHTTPRequest, then read the result through the two getters or getResponseAsJSON. Failures
 * inside the request are caught, logged and turned into status codes. An error body sent by the
 * remote is captured when one is available.
 */
package com.zoho.gadgets.server.util.gadgets;

import com.adventnet.zc.server.util.HttpClient;
import com.zoho.gadgets.server.util.logger.GadgetsLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Iterator;

import org.json.JSONObject;

public class HttpRequestUtil {

	String httpMethod;
	String url;
	Object body;
	JSONObject headers;
	Integer connectionTimeoutInSeconds;
	Integer readTimeoutInSeconds;
	
	int remoteResponseCode;
	String remoteResponse;

	public int getRemoteResponseCode() {
		return remoteResponseCode;
	}

	public String getRemoteResponse() {
		return remoteResponse;
	}

	public HttpRequestUtil setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
		return this;
	}

	public HttpRequestUtil setUrl(String url) {
		this.url = url;
		return this;
	}

	public HttpRequestUtil setBody(Object body) {
		this.body = body;
		return this;
	}

	public HttpRequestUtil setHeader(String key, String value) {
		if (headers == null) {
			headers = new JSONObject();
		}
		headers.put(key, value);
		return this;
	}

	public HttpRequestUtil setHeaders(JSONObject headers) {

		this.headers = headers;
		return this;
	}

	public HttpRequestUtil setConnectionTimeoutInSeconds(Integer connectionTimeoutInSeconds) {
		this.connectionTimeoutInSeconds = connectionTimeoutInSeconds;
		return this;
	}

	public HttpRequestUtil setReadTimeoutInSeconds(Integer readTimeoutInSeconds) {
		this.readTimeoutInSeconds = readTimeoutInSeconds;
		return this;
	}

	private HttpRequestUtil() {
	}

	public static HttpRequestUtil getInstance() {
		return new HttpRequestUtil();
	}

	public HttpRequestUtil makeHTTPRequest() {

		HttpClient hc = null;
		InputStream is = null;
		BufferedReader input = null;
		String line = null;
		// Defaults are reset on every call so a reused instance does not keep an old result. If
		// anything fails before a code is read, the caller sees 500 with an empty body.
		remoteResponse="";
		remoteResponseCode=500;
		
		try {

			// Both timeouts must be set for either to apply. Setting only one falls back to the
			// HttpClient constructor without timeouts.
			if (connectionTimeoutInSeconds != null && readTimeoutInSeconds != null) {
				hc = new HttpClient(url, connectionTimeoutInSeconds, readTimeoutInSeconds);
			} else {
				hc = new HttpClient(url);
			}
			if (null != headers) {
				Iterator<String> headerIterator = headers.keys();
				while (headerIterator.hasNext()) {
					String header = headerIterator.next();
					hc.setHeader(header, headers.getString(header));
				}
			}
			// Only the exact name GET reads without a body. Every other name goes through the
			// write path, which attaches the body and sends with post(). A null method name throws
			// here and is caught by the generic handler, leaving 500.
			if (httpMethod.equals("GET")) {
				is = hc.get();
			} else {
				if (httpMethod.equals("POST")) {
					hc.doPost();
				}
				if (httpMethod.equals("PUT")) {
					hc.doPut();
				}

				if (httpMethod.equals("PATCH")) {
					hc.doPatch();
				}

				if (httpMethod.equals("DELETE")) {
					hc.doDelete();
				}
				
				if (body != null) {
					// Strings and JSONObjects are sent as their text and byte arrays as they are.
					// A File is sent as its full contents, read into memory. Anything else is sent
					// via toString.
					if(body instanceof String || body instanceof JSONObject)
					hc.setRequestBody(body.toString());
					else if(body instanceof byte[])
						hc.setRequestBody((byte[]) body);
					else if(body instanceof File)
						hc.setRequestBody(Files.readAllBytes(((File) body).toPath()));
					else
						hc.setRequestBody(body.toString());
				}

				is = hc.post();

			}

			StringBuilder buf = new StringBuilder();
			input = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			// Each line gets a trailing newline, so a body without a final newline gains one.
			while ((line = input.readLine()) != null) {
				buf.append(line);
				buf.append("\n");
			}
			remoteResponse = buf.toString();
			// The status is read only after the body has been consumed.
			remoteResponseCode = hc.getResponseCode();
			is.close();
			input.close();
		} catch (IOException e) {
			InputStream eis=null;
			try {

				// After an IOException, HttpClient may still expose the remote's error body. That
				// body and the remote status replace the defaults, and the exception is logged
				// only when no error stream exists.
				eis  = hc.getErrorStream();
				if (eis != null) {

					input = new BufferedReader(new InputStreamReader(eis, "UTF-8"));
					StringBuilder buf = new StringBuilder();
					while ((line = input.readLine()) != null) {
						buf.append(line);
						buf.append("\n");
					}
					remoteResponse = buf.toString();
					eis.close();
					input.close();

				} else {
					GadgetsLogger.logException(e);
				}
				remoteResponseCode = hc.getResponseCode();
				if (is != null) {
					is.close();
					input.close();
				}
			}
			catch(Exception ex)
			{
				// Any failure on the error path, including hc being null because the client could
				// not be built, ends as 504 with a generated error message.
				remoteResponseCode=504;
				remoteResponse = GadgetsUtil.createErrorMessage("Bad Gateway").toString();
				GadgetsLogger.logException(ex);
			}
		} catch (Exception e) {
			// Other exceptions are logged and leave the 500 default and empty body.
			GadgetsLogger.logException(e);
		} finally {
			// The connection is released on every path once hc was created.
			if (hc != null) {
				hc.disconnect();
			}
		}

		return this;
	}

	/**
	 * Wraps the last result as an object with keys response and responseCode.
	 */
	public JSONObject getResponseAsJSON() {

		JSONObject result = new JSONObject();
		result.put("response", getRemoteResponse());
		result.put("responseCode", getRemoteResponseCode());
		return result;
	}

}
