package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.security.ZDBSecurityConstants;

/**
 * The error log table: a row for each error answered to a request, as the request log writes it.
 */
public class DBErrorLogger {
    private static final DBLogger LOGGER = new DBLogger("ZDBErrorLog", ZDBSecurityConstants.ERRORNAMESPACE, null); //No I18N

    public static void add(String row) {
        LOGGER.add(row);
    }

    public static void startLogging() {
        LOGGER.startLogging();
    }
}
