/*
 * Resolves the calling user and service for the current request. The user comes from the signed-in
 * IAM user or else a zuid request parameter, and each resolved zuid is also recorded on
 * GadgetsLogger. The service comes from the ISC signature's service name mapped to an internal
 * zservice code, with a few signers allowed to pass their own zservice. Failures raise
 * GadgetsServerException with SER4011 when there is no user, SER4001 for an unknown service and
 * SER500 when the IAM lookup fails.
 */
package com.zoho.gadgets.server.util.gadgets;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.gadgets.server.exception.GadgetsServerException;
import com.zoho.gadgets.server.util.logger.GadgetsLogger;

import java.util.HashMap;
import java.util.logging.Level;

public class GadgetsAPIHandler {

    /**
     * Keys are ISC signer names and values are zservice codes. getZservice uses the values to
     * validate a zservice passed by the signers allowed to supply one.
     */
    private static final HashMap<String, String> ZSERVICE_MAP = new HashMap<>();

    static {
        ZSERVICE_MAP.put("ZohoCRM", "zcrm");
        ZSERVICE_MAP.put("ZohoMeeting", "zmeeting");
        ZSERVICE_MAP.put("Site24x7", "Site24x7");
        ZSERVICE_MAP.put("ZohoForms", "zforms");
        ZSERVICE_MAP.put("ZohoProjects", "zprojects");
        ZSERVICE_MAP.put("SDPOnDemand", "sdp");
        ZSERVICE_MAP.put("notebook", "NoteBook");
        ZSERVICE_MAP.put("ZohoRecruit", "zrecruit");
        ZSERVICE_MAP.put("ZohoBookings", "ZohoBookings");
        ZSERVICE_MAP.put("zohopeople", "zpeople");
        ZSERVICE_MAP.put("ZohoVault", "zvault");
        ZSERVICE_MAP.put("ZohoCalendar", "ZohoCalendar");
        ZSERVICE_MAP.put("ZohoSupport", "zohosupport");
        ZSERVICE_MAP.put("ZohoReports", "zreports");
        ZSERVICE_MAP.put("PageSense", "ZohoPageSense");
        ZSERVICE_MAP.put("ZohoShow", "show");
        ZSERVICE_MAP.put("ZohoContactManager", "zcmanager");
    }

    /**
     * The signed-in IAM user takes precedence over the zuid parameter; with neither, SER4011 is
     * thrown.
     */
    public static String getZuid() {
        String zuid = null;
        if (IAMUtil.getCurrentUser() != null) {
            zuid = IAMUtil.getCurrentUser().getZuid();
        } else if (SecurityUtil.getCurrentRequest().getParameter("zuid") != null) {
            zuid = SecurityUtil.getCurrentRequest().getParameter("zuid");
        } else {
            throw new GadgetsServerException(GadgetsServerException.GadgetsErrorCode.SER4011);
        }
        GadgetsLogger.setZuidField(zuid);
        return zuid;
    }

    /**
     * @return zuid
     */
    @Deprecated
    public static long getZUID() {
        // A non-numeric zuid makes Long.valueOf throw NumberFormatException.
        return Long.valueOf(getZuid());
    }

    /**
     * @return zservice
     */
    public static String getZservice() {
        // Without a signature the request's zservice, possibly null, is returned unchanged. ZROP
        // keeps the request value as is, and the CRM signer keeps it only when it contains
        // "vertical_". The two integration signers keep it only if it is a mapped code, otherwise
        // SER4001 is thrown. Every other signer gets its mapped code whatever the request sent, or
        // SER4001 if unmapped.
        String serviceName = SecurityUtil.getServiceNameFromISCSignature(SecurityUtil.getCurrentRequest());
        String zservice = SecurityUtil.getCurrentRequest().getParameter("zservice");

        if (serviceName != null) {
            if (!((zservice != null && ((serviceName.equals("ZohoCRM") && zservice.contains("vertical_")) || serviceName.equals("ZohoIntegrations") || serviceName.equals("ZohoGadgets"))) || serviceName.equals("ZROP"))) {
                zservice = ZSERVICE_MAP.get(serviceName);
                if (zservice == null) {
                    throw new GadgetsServerException(GadgetsServerException.GadgetsErrorCode.SER4001);
                }
            } else {
                if (zservice != null && (serviceName.equals("ZohoIntegrations") || serviceName.equals("ZohoGadgets")) && !ZSERVICE_MAP.containsValue(zservice)) {
                    throw new GadgetsServerException(GadgetsServerException.GadgetsErrorCode.SER4001);
                }
            }
        }
        return zservice;
    }

    /**
     * @return an IAMUser
     */
    public static User getCurrentUser() {
        // Falls back to an IAM lookup by the zuid parameter. An IAMException becomes SER500, and a
        // missing zuid becomes SER4011.
        if (IAMUtil.getCurrentUser() != null) {
            GadgetsLogger.setZuidField(IAMUtil.getCurrentUser().getZuid());
            return IAMUtil.getCurrentUser();
        }
        try {
            String zuid = SecurityUtil.getCurrentRequest().getParameter("zuid");
            if (zuid != null) {
                GadgetsLogger.setZuidField(zuid);
                return IAMProxy.getInstance().getUserAPI().getUserFromZUID(zuid);
            }
        } catch (IAMException e) {
            GadgetsLogger.LOGGER.log(Level.SEVERE, null, e);
            throw new GadgetsServerException(GadgetsServerException.GadgetsErrorCode.SER500);
        }
        throw new GadgetsServerException(GadgetsServerException.GadgetsErrorCode.SER4011);
    }

}
