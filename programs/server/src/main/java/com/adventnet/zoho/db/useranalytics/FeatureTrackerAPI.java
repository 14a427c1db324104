package com.adventnet.zoho.db.useranalytics;

public interface FeatureTrackerAPI {
    void addTrackerConfig(String name, String path, String actionN, String actionV);

    void addTrackerParams(String name, String key, String source);

    /** Reads the tracker configuration at start-up. */
    void initCongig();
}
