// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.http.client;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Sends form requests over HTTP(S): the URL comes from {@link #prepareURI}, the default parameters
 * are added to the caller's, and the response is turned into a T by {@link #parseResponse}.
 */
public abstract class AbstractHttpRequestDispatcher<T> implements HttpRequestDispatcher<T> {

    protected abstract String prepareURI(String endpoint);

    /** Adds the parameters that every request carries; none by default. */
    protected Consumer<Map<String, String>> getDefaultParamSetter() {
        return params -> {
        };
    }

    protected abstract T parseResponse(CloseableHttpResponse response) throws Exception;

    @Override
    public T sendReq(Map<String, String> params, int timeoutSeconds, String endpoint, String method) throws Exception {
        Map<String, String> allParams = new HashMap<>(params);
        getDefaultParamSetter().accept(allParams);
        List<NameValuePair> pairs = new ArrayList<>();
        allParams.forEach((key, value) -> pairs.add(new BasicNameValuePair(key, value)));
        HttpRequestBase request;
        if ("GET".equalsIgnoreCase(method)) {
            URI uri = new URIBuilder(prepareURI(endpoint)).addParameters(pairs).build();
            request = new HttpGet(uri);
        } else {
            HttpPost post = new HttpPost(prepareURI(endpoint));
            post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
            request = post;
        }
        int timeoutMillis = timeoutSeconds * 1000;
        request.setConfig(RequestConfig.custom().setConnectTimeout(timeoutMillis).setSocketTimeout(timeoutMillis).setConnectionRequestTimeout(timeoutMillis).build());
        try (CloseableHttpClient client = HttpClients.createSystem(); CloseableHttpResponse response = client.execute(request)) {
            return parseResponse(response);
        }
    }

    /** Gives the response body as a JSON object. */
    public abstract static class JSONResponseHandler extends AbstractHttpRequestDispatcher<JSONObject> {
        @Override
        protected JSONObject parseResponse(CloseableHttpResponse response) throws Exception {
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            return new JSONObject(body);
        }
    }

    /** Gives the HTTP status code of the response. */
    public abstract static class StatusCodeHandler extends AbstractHttpRequestDispatcher<Integer> {
        @Override
        protected Integer parseResponse(CloseableHttpResponse response) throws Exception {
            EntityUtils.consumeQuietly(response.getEntity());
            return response.getStatusLine().getStatusCode();
        }
    }
}
