// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.communication.clientserver;

/** Serves the requests sent to it by name from other nodes. */
public interface RequestProcessor<Q, R> {

    R processRequest(Q request) throws Exception;
}
