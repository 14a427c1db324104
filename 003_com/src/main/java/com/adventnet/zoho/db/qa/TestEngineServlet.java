package com.adventnet.zoho.db.qa;

public class TestEngineServlet {
    public static final Object JSONSTATUS = null /*VAL*/;

    public static final String ISAUTOTESTENABLED = "ISAUTOTESTENABLED";

    public static boolean isQAEnabledForClient(Object obj) {
        throw new UnsupportedOperationException("TestEngineServlet.isQAEnabledForClient not written yet");
    }
}
