package com.adventnet.zoho.db.domain;

public class ZRClientPortal {
    public ZRClientPortal(String name, String name1) {
        throw new UnsupportedOperationException("ZRClientPortal constructor not written yet");
    }

    public String getACPSecretKey() {
        throw new UnsupportedOperationException("ZRClientPortal.getACPSecretKey not written yet");
    }

    public String getZAID() {
        throw new UnsupportedOperationException("ZRClientPortal.getZAID not written yet");
    }
}
