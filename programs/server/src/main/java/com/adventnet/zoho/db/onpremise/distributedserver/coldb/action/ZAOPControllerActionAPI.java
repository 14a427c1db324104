/*
 * Sends admin API calls to the columnar controller over HTTP. cleanupDeletedWorkspaces builds a
 * parameter map and sends it through the string-returning path, which leaves URL building and
 * fetching to ColDBSyncStatusFetcher. The JSON-returning overloads instead build a fresh Apache
 * HttpClient with configurable timeouts. They send a GET when there is no form data and a
 * form-encoded POST otherwise. DefaultResponseHandler turns a 200 response into a JSONObject and
 * throws on any other status. The class is an eagerly created singleton reached through
 * getInstance().
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.action;

import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColumnarService;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.columnardb.ColDBSyncStatusFetcher;
import com.zoho.reports.connector.TargetURL;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class is responsible to invoke an API method on ColDB Controller.
 */
public class ZAOPControllerActionAPI {

    private static final Logger LOGGER = Logger.getLogger(ZAOPControllerActionAPI.class.getName());
    private static final ZAOPControllerActionAPI INSTANCE = new ZAOPControllerActionAPI();
    private static final String ACTION = "ACTION";

    private static final String CLEANUP_DISK_URI = "/admin/CleanUpDisk";
    private static final String CLEANUP_DELETED_WORKSPACES = "CleanupDeletedWorkspaces";

    private ZAOPControllerActionAPI() {}

    public static ZAOPControllerActionAPI getInstance() {
        return INSTANCE;
    }

    /**
     * This method is used to clean up the deleted workspaces.
     * @param dbId is optional, can be passed to clean up only a particular db
     * @throws Exception
     */
    public String cleanupDeletedWorkspaces(Long dbId, String controllerIP) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put(ACTION, CLEANUP_DELETED_WORKSPACES);
        params.put("ZUID", "108");
        if (dbId != null) {
            params.put("DBID", dbId);
        }

        return APIInvoker.sendRequest(controllerIP, CLEANUP_DISK_URI, params);
    }

    static class APIInvoker {

        public static String sendRequest(String controllerIP, String uri, Map<String, Object> paramMap) throws Exception {
            String url = ColDBSyncStatusFetcher.constructURLForColumnarDB(controllerIP, uri, paramMap);
            return ColDBSyncStatusFetcher.getStatusString(url, null);
        }

        /**
         * Passing null form data makes the full overload send a GET.
         */
        public static JSONObject sendRequest(String controllerIP, int controllerPort, String uri, Map<String, Object> paramMap) throws Exception {
            return sendRequest(controllerIP, controllerPort, uri, paramMap, null);
        }

        /**
         * controllerPort appears only in the log messages; the request address comes from
         * controllerIP, uri and the parameter map.
         */
        public static JSONObject sendRequest(String controllerIP, int controllerPort, String uri, Map<String, Object> paramMap, Map<String, Object> formData) throws Exception {
            String url = ColDBSyncStatusFetcher.constructURLForColumnarDB(controllerIP, uri, paramMap, true);

            LOGGER.log(Level.INFO, "sending request to the controller. Controller IP -> {0}, Controller Port -> {1}, URL -> {2}", new Object[]{controllerIP, controllerPort, url});

            // Both timeouts are in milliseconds, with a default of 10000, that is 10 seconds; a
            // non-numeric configured value makes parseInt throw NumberFormatException before any
            // request is made.
            int readTimeout = Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration("zrop.coldb.http.read.timeout", "10000"));
            int connectionTimeout = Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration("zrop.coldb.http.connection.timeout", "10000"));
            // The connection timeout covers both opening the socket and leasing a connection from
            // the pool, while the read timeout bounds each wait for response data.
            RequestConfig config = RequestConfig.custom().setConnectTimeout(connectionTimeout).setConnectionRequestTimeout(connectionTimeout).setSocketTimeout(readTimeout).build();
            // useSystemProperties lets standard JVM networking properties, such as proxy and SSL
            // settings, apply to this client.
            HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties().setDefaultRequestConfig(config);
            boolean skipSSLCert = ZAOPColumnarService.getInstance().getControllerSettings().skipSSLCert();
            // A new client is built per call and closed by try-with-resources once the response
            // has been handled.
            try (CloseableHttpClient client = TargetURL.getCloseableHttpClient(builder, skipSSLCert)) {
                HttpRequestBase request;

                if (formData == null) {
                    request = new HttpGet();
                } else {
                    HttpPost post = new HttpPost();

                    // Each entry is rendered with its toString, which for JDK maps such as HashMap
                    // gives key=value, so entries a=1 and b=2 become a=1&b=2 in the map's
                    // iteration order.
                    String data = String.join("&", Arrays.stream(formData.entrySet().toArray()).map(Object::toString).toArray(String[]::new));
                    String contentType = "application/x-www-form-urlencoded; charset=UTF-8";
                    HttpEntity entity = new ByteArrayEntity(data.getBytes(StandardCharsets.UTF_8));
                    post.setEntity(entity);
                    post.setHeader("Content-type", contentType);
                    request = post;
                }

                // A malformed url makes new URI throw URISyntaxException before anything is sent.
                request.setURI(new URI(url));
                LOGGER.log(Level.INFO, "Response got successfully from controller. Controller IP -> {0}, Controller Port -> {1}, URL -> {2}", new Object[]{controllerIP, controllerPort, url});
                // Using a ResponseHandler lets HttpClient release the response entity after the
                // handler returns, including when it throws.
                return client.execute(request, new DefaultResponseHandler());
            }
        }

        public static class DefaultResponseHandler implements ResponseHandler<JSONObject> {

            @Override
            public JSONObject handleResponse(HttpResponse httpResponse) throws IOException {
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                // Only exactly 200 counts as success, so responses such as 201 or 204 also end in
                // the exception below.
                if (statusCode == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    JSONTokener jsonTokener = new JSONTokener(br);
                    // The body must be a JSON object, otherwise the JSONObject constructor throws
                    // JSONException.
                    return new JSONObject(jsonTokener);
                } else {
                    LOGGER.log(Level.WARNING, "Request was failed due to ERROR :: {0}", statusCode);
                    // The status code is only logged; callers see a generic RuntimeException.
                    throw new RuntimeException("Unexpected error occurred in Controller.");
                }
            }
        }
    }
}
