package com.adventnet.zoho.db.grid;

public class CleanableDataSetIterator {
    public void cleanup() {
        throw new UnsupportedOperationException("CleanableDataSetIterator.cleanup not written yet");
    }
}
