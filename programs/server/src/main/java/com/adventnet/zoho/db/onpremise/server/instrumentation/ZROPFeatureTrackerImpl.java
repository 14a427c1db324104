/*
 * Implements the feature tracker filter by writing tracked requests to the log. Internal dummy
 * calls are ignored. The class keeps no state across calls apart from its logger.
 */
package com.adventnet.zoho.db.onpremise.server.instrumentation;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.useranalytics.ZRFeatureTrackerFilterAPI;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZROPFeatureTrackerImpl implements ZRFeatureTrackerFilterAPI{

    private static final Logger LOGGER = Logger.getLogger(ZROPFeatureTrackerImpl.class.getName());

    /**
     * On-premise has no analytics service: the tracked call (URL, requested page, parameters) goes to the server log.
     */
    @Override
    public void addCurrentReq(HttpServletRequest req, String urlString, JSONObject paramInfo) throws Exception {           
        // The three values fill placeholders {0}, {1} and {2} in order, so a null paramInfo is
        // logged as the text "null".
        LOGGER.log(Level.INFO, "Tracked {0} for request {1} with {2}", new Object[]{urlString, req.getRequestURI(), paramInfo});
    }

    /**
     * Internal calls are neither logged nor recorded.
     */
    @Override
    public void addTrackingInfoForDummyInternalCalls(String urlString, ZDBRequest request, long zsoID, long zuId) {            
    }   

}
