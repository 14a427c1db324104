package com.adventnet.zoho.db.sqltable;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;

public class ZopeInteg {
    public ZopeInteg(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZopeInteg constructor not written yet");
    }

    public String analyzeTable(Object obj) {
        throw new UnsupportedOperationException("ZopeInteg.analyzeTable not written yet");
    }

    public String getFullProcessList() {
        throw new UnsupportedOperationException("ZopeInteg.getFullProcessList not written yet");
    }

    public String hitSelectIntoOutFileQuery() {
        throw new UnsupportedOperationException("ZopeInteg.hitSelectIntoOutFileQuery not written yet");
    }
}
