/*
 * Checks whether an IP address belongs to a known application server, using an in-memory set
 * filled from a database query.
 */
package com.adventnet.zoho.db.sas;

import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.sas.container.AppResources;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class ZDBSASUtil {
    static final ZDBErrorCode BAD_APP_IP = new ZDBErrorCode(1110, "VALID_APPSERVER_IP", "zrpt.javaerr.sas.bad_app_ip", 403);
    /**
     * Cache of app server addresses; it is replaced whole whenever a lookup misses, so a newly
     * added server is found on its first request.
     */
    private static HashSet appServerIPS = new HashSet();

    public static void checkAndThrowNotValidAppServerIP(String ipAddress) throws Exception {
        if (!isValidAppServerIP(ipAddress))
            throw new ZDBException(BAD_APP_IP, null, null);
    }

    public static boolean isValidAppServerIP(String ipAddress) throws Exception {
        // When the property zdb.mickey.build is exactly "true", every address passes without a
        // lookup.
        if (!"true".equals(AppResources.getProperty("zdb.mickey.build"))) {
            synchronized (appServerIPS) {
            // A miss clears and reloads the set before the final check, so an unknown address
            // costs one query per call; the lock keeps other threads from reading the set
            // mid-reload.
            if (!appServerIPS.contains(ipAddress)) {
                appServerIPS.clear();
                ArrayList list = getAppServerIPs();
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    appServerIPS.add(iterator.next());
                }
            }
            return appServerIPS.contains(ipAddress);
            }
        } else
            return true;
    }

    public static ArrayList getAppServerIPs() throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGridAppServerIPS");
        // Returns column 1 of each row of the named query.
        return SQLQueryAPI.getAsList(sql, 1, SQLQueryAPI.getJbossDBAdapter());
    }

}
