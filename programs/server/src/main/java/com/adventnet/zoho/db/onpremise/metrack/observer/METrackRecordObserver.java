package com.adventnet.zoho.db.onpremise.metrack.observer;

/** A record that is told once it has been uploaded. */
public interface METrackRecordObserver {

    void recordUploaded();
}
