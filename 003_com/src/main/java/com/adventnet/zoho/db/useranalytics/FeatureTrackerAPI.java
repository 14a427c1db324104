package com.adventnet.zoho.db.useranalytics;

public interface FeatureTrackerAPI {
    void addTrackerConfig(String name, String name1, String name2, String name3);

    void addTrackerParams(String name, String name1, String name2);

    /** Reads the tracker configuration at start-up. */
    void initCongig();
}
