/*
 * Implements the feature tracker interface with empty bodies, so tracker parameter and
 * configuration calls on this deployment do nothing and store nothing.
 */
package com.adventnet.zoho.db.onpremise.server.instrumentation;

import com.adventnet.zoho.db.useranalytics.FeatureTrackerAPI;

public class ZROPFeatureTrackerAPI implements FeatureTrackerAPI{

    @Override
    public void addTrackerParams(String name, String key, String source) {
    }

    @Override
    public void initCongig() {      
    }

    @Override
    public void addTrackerConfig(String name, String path, String actionN, String actionV) {               
    }  

}
