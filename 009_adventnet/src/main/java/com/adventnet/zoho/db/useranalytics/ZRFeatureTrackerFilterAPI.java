package com.adventnet.zoho.db.useranalytics;

public interface ZRFeatureTrackerFilterAPI {
}
