// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.duplicatereq;

/** Fetches the response of a request once, and gives each duplicate request its own copy. */
public interface ResponseProvider<Q, R> {

    R getResponse(Q request) throws Exception;

    R cloneResponse(Q request, R response);

    /** Carries what the fetching request learnt over to a duplicate of it. */
    void cloneAttributes(Q initialRequest, Q currentRequest);
}
