package com.adventnet.zoho.db.grid;

public class ZDBGridAPI {
    public static void setGeneralGridParams(Object obj, ZDBGridRequest zDBGridRequest) {
        throw new UnsupportedOperationException("ZDBGridAPI.setGeneralGridParams not written yet");
    }
}
