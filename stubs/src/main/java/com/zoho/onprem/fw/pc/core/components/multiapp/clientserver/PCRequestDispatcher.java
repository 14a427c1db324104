// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.multiapp.clientserver;

import com.zoho.onprem.fw.pc.core.communication.clientserver.RequestProcessor;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The request processors of this node, by name: a request sent to a name is served by its processor. */
public final class PCRequestDispatcher {

    private static final PCRequestDispatcher INSTANCE = new PCRequestDispatcher();

    private final Map<String, RequestProcessor<PCRequest, PCResponse>> processors = new ConcurrentHashMap<>();

    private PCRequestDispatcher() {
    }

    public static PCRequestDispatcher INSTANCE() {
        return INSTANCE;
    }

    public void addRequestProcessor(String name, RequestProcessor<PCRequest, PCResponse> processor) {
        processors.put(name, processor);
    }

    /** Serves a request that came for the named processor. */
    public PCResponse processRequest(String name, PCRequest request) throws Exception {
        RequestProcessor<PCRequest, PCResponse> processor = processors.get(name);
        if (processor == null) {
            throw new IllegalArgumentException("No request processor named " + name);
        }
        return processor.processRequest(request);
    }
}
