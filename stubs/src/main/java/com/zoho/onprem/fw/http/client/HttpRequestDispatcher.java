// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.http.client;

import java.util.Map;

/** Sends a request with form parameters to an endpoint and turns the response into a T. */
public interface HttpRequestDispatcher<T> {

    /** The timeout is in seconds; the method is "GET" or "POST". */
    T sendReq(Map<String, String> params, int timeoutSeconds, String endpoint, String method) throws Exception;
}
