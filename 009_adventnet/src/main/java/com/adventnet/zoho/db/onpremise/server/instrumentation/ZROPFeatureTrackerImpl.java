package com.adventnet.zoho.db.onpremise.server.instrumentation;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.useranalytics.ZRFeatureTrackerFilterAPI;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ZROPFeatureTrackerImpl implements ZRFeatureTrackerFilterAPI{

    /**
     * This method always throws UnsupportedOperationException.
     */
    @Override
    public void addCurrentReq(HttpServletRequest req, String urlString, JSONObject paramInfo) throws Exception {           
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    /**
     * Tracking of dummy internal calls is silently ignored.
     */
    @Override
    public void addTrackingInfoForDummyInternalCalls(String urlString, ZDBRequest request, long zsoID, long zuId) {            
    }   

}
