// Stand-in for the maker's analytics back-end libraries.
package com.zoho.bi.customconnector.agent;

import com.zoho.bi.customconnector.PagingTargetURL;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;

import java.net.URLConnection;
import java.util.List;

/** How a connector's paged API calls go out through the remote agent. */
public interface AgentAPIInterface
{
	URLConnection constructURLForURLConnection(HttpRequestBase method, List<PagingTargetURL.KeyValuePair> params) throws Exception;

	CloseableHttpResponse getResponseFromAgent(HttpRequestBase method, List<PagingTargetURL.KeyValuePair> params, JSONObject pagingConfig) throws Exception;
}
