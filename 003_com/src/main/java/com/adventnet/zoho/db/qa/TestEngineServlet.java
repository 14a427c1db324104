package com.adventnet.zoho.db.qa;

public class TestEngineServlet {
    /** The outcome of the last JSON comparison of this thread. */
    public static final ThreadLocal<String> JSONSTATUS = new ThreadLocal<String>();

    public static final String ISAUTOTESTENABLED = "ISAUTOTESTENABLED";

    public static boolean isQAEnabledForClient(Object obj) {
        throw new UnsupportedOperationException("TestEngineServlet.isQAEnabledForClient not written yet");
    }
}
