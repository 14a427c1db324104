/*
 * Builds the mobile app's configuration responses: server build and license details, the OAuth
 * client registration for the product, and the signed-in user's profile. Build and OAuth output is
 * XML only when the caller passes exactly "XML"; any other value, null included, gives JSON. Both
 * formats share appendXmlElement for escaped tags. User details are returned only as JSON, or as
 * null when no user is signed in or building them fails.
 */
package com.adventnet.zoho.db.mobile;

import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense;
import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.sas.container.AppResources;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileAPPConfigUtil {

    /**
     * These values match the "0" and "1" literals that getBuildDetails writes into buildtype.
     */
    public static final String ZAOP_BUILD = "0";
    public static final String APLUS_BUILD = "1";

    private static final String FORMAT_XML = "XML";
    private static final String FORMAT_JSON = "JSON";
    private static final Logger LOGGER = Logger.getLogger(MobileAPPConfigUtil.class.getName());

    /**
     * The comparison is case-sensitive, so a lowercase "xml" selects JSON output here.
     */
    private static boolean isXmlFormat(String outputFormat) {
        return FORMAT_XML.equals(outputFormat);
    }

    /**
     * Writes <tagName>value</tagName>, passing value through String.valueOf so booleans become
     * text and null becomes "null" before escaping. The tag name itself is not escaped.
     */
    private static void appendXmlElement(StringBuilder xmlBuilder, String tagName, Object value) {
        xmlBuilder.append("<").append(tagName).append(">");
        xmlBuilder.append(EscapeUtil.escSplCharsAsXML(String.valueOf(value)));
        xmlBuilder.append("</").append(tagName).append(">");
    }

    /**
     * Gathers the build number, product name and license state once, then writes the same fields
     * under a response root in the chosen format. XML nests the license fields in a licenseDetails
     * element, mirroring the JSON licenseDetails object.
     */
    public static String getBuildDetails(String outputFormat) throws Exception {
        StringBuilder sb = new StringBuilder();

        String zaopBuild = ZROPSupportUtil.getProductInfo().getProperty("BUILDNUMBER");
        String appVersion = "4.1";
        String dashboardsVersion = "V1";
        String zaopProductName = ZADomainAPI.getProductName();

        ZROPLicense licObj = ZROPLicense.getInstance();
        String licenseType = licObj.getLicenseType().toString();
        String edition = licObj.getEdition().toString();
        String daysLeft = String.valueOf(licObj.getEvaluationDaysLeft());
        boolean isOpOEM = ZDBUtil.IS_OP_OEM;
        // buildtype is "0" for a ZROP build and "1" otherwise.
        String buildType = ZDBUtil.IS_ZROP_BUILD ? "0" : "1";
        // A license is reported expired when no evaluation days remain or when the license object
        // says so. For example, daysLeft "0" makes IS_EXPIRED true even if isLicenseExpired
        // returns false.
        boolean isLiceseExpired = "0".equals(daysLeft) || licObj.isLicenseExpired();

        if (isXmlFormat(outputFormat)) {
            // Only the XML form gets a declaration and a trailing newline; the JSON string has
            // neither.
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            sb.append("\n");
            sb.append("<response>");

            appendXmlElement(sb, "buildnumber", zaopBuild);
            appendXmlElement(sb, "productname", zaopProductName);
            appendXmlElement(sb, "buildtype", buildType);
            appendXmlElement(sb, "appversion", appVersion);
            appendXmlElement(sb, "dashboardsappversion", dashboardsVersion);

            sb.append("<licenseDetails>");
            appendXmlElement(sb, "LICENSETYPE", licenseType);
            appendXmlElement(sb, "EDITION", edition);
            appendXmlElement(sb, "DAYS_LEFT", daysLeft);
            appendXmlElement(sb, "IS_OP_OEM", isOpOEM);
            appendXmlElement(sb, "IS_EXPIRED", isLiceseExpired);
            sb.append("</licenseDetails>");

            sb.append("</response>");
            sb.append("\n");
        } else {
            JSONObject licenseDetailsJson = new JSONObject();
            licenseDetailsJson.put("LICENSETYPE", licenseType);
            licenseDetailsJson.put("EDITION", edition);
            licenseDetailsJson.put("DAYS_LEFT", daysLeft);
            licenseDetailsJson.put("IS_OP_OEM", isOpOEM);
            licenseDetailsJson.put("IS_EXPIRED", isLiceseExpired);

            JSONObject responseJson = new JSONObject();
            responseJson.put("buildnumber", zaopBuild);
            responseJson.put("productname", zaopProductName);
            responseJson.put("buildtype", buildType);
            responseJson.put("appversion", appVersion);
            responseJson.put("dashboardsappversion", dashboardsVersion);
            responseJson.put("licenseDetails", licenseDetailsJson);

            JSONObject responseWrapper = new JSONObject();
            responseWrapper.put("response", responseJson);

            sb.append(responseWrapper.toString());
        }

        return sb.toString();
    }

    /**
     * Looks up the OAuth client row for the current product name. The row is read by position:
     * client id at index 0, client secret at 1 and redirect URL at 2.
     */
    public static String getOAuthAppDetails(String outputFormat, HttpServletRequest request) throws Exception {
        StringBuilder sb = new StringBuilder();

        String sql = SQLQueryAPI.getSQLString("GetMobileOAuthDetailsByProductName", new Object[][] { { "PRODUCT_NAME", ZADomainAPI.getProductName() } });
        Object[] oauthDetail = SQLQueryAPI.getFirstResultAsArray(sql, null);

        // An OEM install with no row under its own product name retries once with the fixed
        // default product name.
        if (ZDBUtil.IS_OP_OEM && (oauthDetail == null || oauthDetail.length == 0)) {
            sql = SQLQueryAPI.getSQLString("GetMobileOAuthDetailsByProductName", new Object[][] { { "PRODUCT_NAME", "Zoho Analytics" } });
            oauthDetail = SQLQueryAPI.getFirstResultAsArray(sql, null);
        }

        // A missing or empty row yields a failure status body instead of an exception, so the
        // controller still answers with an ok response.
        if (oauthDetail == null || oauthDetail.length <= 0) {
            if (isXmlFormat(outputFormat)) {
                sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
                sb.append("\n");
                sb.append("<response>");
                appendXmlElement(sb, "status", "failure");
                appendXmlElement(sb, "message", "Mobile OAuth app not initialized");
                sb.append("</response>");
                sb.append("\n");
            } else {
                JSONObject responseJson = new JSONObject();
                responseJson.put("status", "failure");
                responseJson.put("message", "Mobile OAuth app not initialized");

                JSONObject responseWrapper = new JSONObject();
                responseWrapper.put("response", responseJson);

                sb.append(responseWrapper.toString());
            }
            return sb.toString();
        }

        // Only the exact parameter value "true" selects the dashboards app. Either way the stored
        // redirect URL is overwritten with an APLUS scheme or the custom.oem.mobile.redirect.url
        // property, whose default differs per app. This step relies on the row having at least
        // three columns.
        boolean isDashboardsApp = "true".equals(request.getParameter("isDashboardsApp"));
        String defaultRedirectUrl;
        if (isDashboardsApp) {
            defaultRedirectUrl = ZDBUtil.IS_APLUS_BUILD ? "aplusdashboards://" : ZDBUtil.getZdbSysProbValue("custom.oem.mobile.redirect.url", "zohozadashboards://");
            oauthDetail[2] = defaultRedirectUrl;
        } else {
            defaultRedirectUrl = ZDBUtil.IS_APLUS_BUILD ? "zanalyticsonpremiseaccounts://" : ZDBUtil.getZdbSysProbValue("custom.oem.mobile.redirect.url", "vtouchreports://");
            oauthDetail[2] = defaultRedirectUrl;
        }

        Object clientId = oauthDetail[0];
        Object clientSecret = oauthDetail[1];
        Object redirectUrl = oauthDetail[2];

        if (isXmlFormat(outputFormat)) {
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            sb.append("\n");
            sb.append("<response>");
            appendXmlElement(sb, "status", "success");
            appendXmlElement(sb, "client_id", clientId);
            appendXmlElement(sb, "client_secret", clientSecret);
            appendXmlElement(sb, "redirect_url", redirectUrl);
            sb.append("</response>");
            sb.append("\n");
        } else {
            JSONObject responseJson = new JSONObject();
            responseJson.put("status", "success");
            responseJson.put("client_id", clientId);
            responseJson.put("client_secret", clientSecret);
            responseJson.put("redirect_url", redirectUrl);

            JSONObject responseWrapper = new JSONObject();
            responseWrapper.put("response", responseJson);

            sb.append(responseWrapper.toString());
        }

        return sb.toString();
    }

    /**
     * Returns null instead of throwing, both when no user is signed in and when building the JSON
     * fails after logging.
     */
    public static String getUserDetails() {
        User user = ZAAccountsUtil.getCurrentUser();
        if (user != null) {
            try {
                // The server time zone is the JVM default from Calendar, while the user's time
                // zone and locale come from the user record.
                Calendar calendar = Calendar.getInstance();
                TimeZone timeZone = calendar.getTimeZone();
                String lang = AppResources.getProperty("user.language");

                JSONObject userJson = new JSONObject();
                userJson.put("zuid", user.getZUID());
                userJson.put("usertimezone", user.getTimezone());
                userJson.put("fullname", user.getFullName());
                userJson.put("userlocale", user.getLocaleInfo());
                userJson.put("servertimezone", timeZone.getID());
                userJson.put("serverlocale", lang);
                userJson.put("displayname", user.getDisplayName());
                userJson.put("loginname", user.getLoginName());
                userJson.put("zoid", user.getZOID());

                JSONArray emailArray = new JSONArray();
                List emails = user.getEmails();
                // Emails keep their list order except that a primary one moves to index 0. If two
                // are primary, the later one ends up first.
                if (emails != null) {
                    for (Object emailObj : emails) {
                        UserEmail userEmail = (UserEmail) emailObj;
                        JSONObject emailJson = new JSONObject();
                        emailJson.put("email", userEmail.getEmailId());
                        if (userEmail.isPrimary()) {
                            // shift the existing entries so the primary email goes first without replacing one
                            for (int i = emailArray.length(); i > 0; i--) {
                                emailArray.put(i, emailArray.get(i - 1));
                            }
                            emailArray.put(0, emailJson);
                        } else {
                            emailArray.put(emailJson);
                        }
                    }
                }
                userJson.put("emails", emailArray);

                JSONObject responseWrapper = new JSONObject();
                responseWrapper.put("user", userJson);

                return responseWrapper.toString();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while building mobile user details", e);
                return null;
            }
        }
        return null;
    }
}
