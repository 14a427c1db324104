package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import javax.servlet.http.HttpServletRequest;

public class TestEngineServlet {
    /** The outcome of the last JSON comparison of this thread. */
    public static final ThreadLocal<String> JSONSTATUS = new ThreadLocal<String>();

    /** Whether this server runs the automated tests (setting qa.autotest.enable). */
    public static final boolean ISAUTOTESTENABLED = Boolean.parseBoolean(ZDBGlobalSettings.get("qa.autotest.enable", "false")); // No I18N

    /**
     * A request (ZDBRequest or HttpServletRequest) of the test client: the server runs the tests
     * and the request asks for QA mode with QAENABLED=true.
     */
    public static boolean isQAEnabledForClient(Object request) {
        if (!ISAUTOTESTENABLED || request == null) {
            return false;
        }
        String qa = request instanceof ZDBRequest ? ((ZDBRequest) request).getParam("QAENABLED") : ((HttpServletRequest) request).getParameter("QAENABLED"); // No I18N
        return "true".equalsIgnoreCase(qa); // No I18N
    }
}
