/*
 * Turns an Apache HttpClient request plus extra paging query parameters into a java.net
 * HttpURLConnection, sends it, and wraps the status, body and headers in a CloseableHttpResponse.
 * getResponseFromAgent calls constructURLForURLConnection first, then reads the reply. Both
 * methods catch any exception, log it and return null, so callers must handle a null result.
 */
package com.zoho.reports.agent;

import com.zoho.bi.customconnector.PagingTargetURL;
import com.zoho.bi.customconnector.agent.AgentAPIInterface;
import com.zoho.bi.customconnector.errorhandler.APIStatusEvaluator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;


import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;

public class PagingURLConnection implements AgentAPIInterface {
	private static final Logger LOGGER = Logger.getLogger(PagingURLConnection.class.getName());
	@Override
	public URLConnection constructURLForURLConnection(HttpRequestBase method, List<PagingTargetURL.KeyValuePair>params) throws Exception{
		try {
			String url = method.getURI().toString();
			Header[] headers;
			headers = method.getAllHeaders();
			StringBuilder queryParams = new StringBuilder();
			// Parameters with blank names are skipped, and names and values are appended as given,
			// without URL encoding. For example, with params a=1 and b=2 the builder holds
			// "a=1&b=2".
			for(PagingTargetURL.KeyValuePair param : params){
                            if(!param.getName().trim().isEmpty()) {
                                queryParams.append(queryParams.length() == 0? "" :"&");
				queryParams.append(param.getName()+"="+param.getValue());
                            }
			}
			url = url.contains("?") ? url.concat("&") : url.concat("?");
			url = url.concat(queryParams.toString());
			URLConnection conn = new URL(url).openConnection();
			HttpURLConnection connection = (HttpURLConnection) conn;
			((HttpURLConnection) conn).setRequestMethod(method.getMethod());
			conn.setRequestProperty("Accept", "*/*");
			for (Header header : headers) {
                            if(!header.getName().trim().isEmpty()) {
				conn.setRequestProperty(header.getName(), header.getValue());
                            }
			}
			return conn;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"ERROR OCCURED IN URL CONSTRUCTION {0}", e);
			return null;
		}
	}

	@Override
	public CloseableHttpResponse getResponseFromAgent(HttpRequestBase method, List<PagingTargetURL.KeyValuePair> params, JSONObject pagingConfig) throws Exception {
		try {
			URLConnection conn = constructURLForURLConnection(method, params);
			// getResponseCode actually sends the request. If construction returned null, this cast
			// throws, the catch below handles it, and the method returns null.
			int responseCode = ((HttpURLConnection) conn).getResponseCode();
			// For 4xx and 5xx codes the body comes from the error stream, which can be null, hence
			// the check below.
			InputStream stream = responseCode >= 400 ? ((HttpURLConnection) conn).getErrorStream() : conn.getInputStream();
			String inputLine;
			StringBuilder responseStr = new StringBuilder();

			if (stream != null) {
			BufferedReader in = new BufferedReader(new InputStreamReader(stream));
			// readLine drops line terminators, so a multi-line body is joined without newlines.
			while ((inputLine = in.readLine()) != null) {
                            responseStr.append(inputLine);
			}
			in.close();
			}
			Map<String,List<String>> headersMap = conn.getHeaderFields();
			if(APIStatusEvaluator.successCodes.contains(responseCode)){
                            LOGGER.log(Level.SEVERE,"Response code :: {0} and Response :: {1}", new Object[]{responseCode, responseStr});
			}
			// The header map is rendered as text with Map.toString and handed to
			// ZRAgentAPI.convertStringToMap to build the response headers.
			return new CustomCloseableHttpResponse(responseCode, responseStr.toString(), ZRAgentAPI.convertStringToMap(headersMap.toString()));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"ERROR OCCURED IN GETTING Response {0}", e);
			return null;
		}
	}
}
