package com.adventnet.zoho.db.metadata.unuseditems;

public class ViewAccessInfo {
    public long getLastAccessedTime() {
        throw new UnsupportedOperationException("ViewAccessInfo.getLastAccessedTime not written yet");
    }

    public long getViewId() {
        throw new UnsupportedOperationException("ViewAccessInfo.getViewId not written yet");
    }
}
