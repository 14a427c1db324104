package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Signup tracking: each new user's first signup, with the marketing source, referral and cookie
 * id of the signup page, is written to the marketing table of the marketing namespace by a
 * background thread, so that the signup does not wait for it.
 */
public class MarketingInfo {
    private static final Logger LOGGER = Logger.getLogger(MarketingInfo.class.getName());
    private static final BlockingQueue<Object[][]> SIGNUPS = new LinkedBlockingQueue<>();
    private static volatile Thread signUpWriter;

    /** Queues the signup; nothing is kept while tracking is not started. */
    public static void addSignUPInfo(ZDBRequest request, JSONObject json) {
        if (signUpWriter == null) {
            return;
        }
        SIGNUPS.add(new Object[][] {{"ZUID", request.getZUID()}, {"EMAILID", request.getEmailId()}, {"SIGNUPTIME", System.currentTimeMillis()},
            {"MARKETING_SOURCE", request.getAttribute("MARKETING_SOURCE")}, {"MARKETING_REFERRAL_URL", request.getAttribute("MARKETING_REFERRAL_URL")},
            {"COOKIE_UID", request.getAttribute("COOKIE_UID")}, {"SIGNUPINFO", json.toString()}});
    }

    /** Starts the thread that writes the queued signups (once). */
    public static synchronized void startLogging() {
        if (signUpWriter != null) {
            return;
        }
        signUpWriter = new Thread(() -> {
            while (true) {
                Object[][] signup;
                try {
                    signup = SIGNUPS.take();
                } catch (InterruptedException e) {
                    return;
                }
                try {
                    Long marketingZsoId = ZDBServiceOrgAPI.getIfZsoIdExist(Long.parseLong(ZDBSecurityConstants.MARKETINGNAMESPACE));
                    SQLQueryAPI.executeUpdate("ZDBAddMarketingTableData", signup, new RptSQLAdapter(marketingZsoId.toString())); // No I18N
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Adding the signup to the marketing table failed", e); // No I18N
                }
            }
        }, "MarketingSignUpLogger"); // No I18N
        signUpWriter.setDaemon(true);
        signUpWriter.start();
    }
}
