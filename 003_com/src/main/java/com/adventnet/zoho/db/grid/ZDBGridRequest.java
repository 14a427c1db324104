package com.adventnet.zoho.db.grid;

import com.adventnet.zoho.db.common.ZDBRequest;

public class ZDBGridRequest {
    public String scanner;

    public String request;

    public ZDBGridRequest(ZDBRequest request, ZADataReqScanner zADataReqScanner) {
        throw new UnsupportedOperationException("ZDBGridRequest constructor not written yet");
    }

    public boolean getAttribute(String name) {
        throw new UnsupportedOperationException("ZDBGridRequest.getAttribute not written yet");
    }

    public Boolean getBooleanParam(String name, boolean flag) {
        throw new UnsupportedOperationException("ZDBGridRequest.getBooleanParam not written yet");
    }

    public Object getFullParameterMap() {
        throw new UnsupportedOperationException("ZDBGridRequest.getFullParameterMap not written yet");
    }

    public Object getParameter(String name) {
        throw new UnsupportedOperationException("ZDBGridRequest.getParameter not written yet");
    }

    public void setAttribute(String name, boolean flag) {
        throw new UnsupportedOperationException("ZDBGridRequest.setAttribute not written yet");
    }
}
