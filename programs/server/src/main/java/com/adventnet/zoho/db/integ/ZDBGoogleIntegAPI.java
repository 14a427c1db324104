package com.adventnet.zoho.db.integ;

import com.adventnet.iam.IAMUtil;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.zoho.reports.connector.ganalytics.ZRGAUtil;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.json.JSONObject;

/**
 * Google integrations through the gadgets server: the user's Google contacts and sheets, whether
 * the user belongs to (or administers) a Google Apps domain, and the download of a sheet.
 */
public class ZDBGoogleIntegAPI {
    public static final java.util.logging.Logger logger = java.util.logging.Logger.getLogger(ZDBGoogleIntegAPI.class.getName());

    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");

    /** Sends the prepared request and gives the body of a 200 answer; any other status fails with NON_200_STATUS_CODE_ERROR. */
    public static InputStream getGSheetStream(HttpMethodBase httpMethodBase, HttpClient httpClient) throws Exception {
        int code = httpClient.executeMethod(httpMethodBase);
        if (code != 200) {
            httpMethodBase.releaseConnection();
            throw new ZDBException(ZDBImportErrorCodes.NON_200_STATUS_CODE_ERROR, new Object[]{code}, null);
        }
        return httpMethodBase.getResponseBodyAsStream();
    }

    /**
     * Appends the addresses of the user's Google contacts to gContacts, comma-separated; with a
     * search string only those starting with one of its comma-separated words, or containing it
     * whole when containsCheck. Returns true on failure and false on success.
     */
    public static boolean getGoogleContacts(StringBuilder gContacts, Object searchStr, boolean containsCheck, ZDBRequest request) {
        try {
            String resp = ZAOffice365IntegAPI.invokeURLAndGetResponseAsString(getGadgetsURL(ZDBIntegConstants.GADGETS_GET_GCONTACTS_URL), request);
            if (resp.contains(ZDBIntegConstants.GADGETS_GCONTACTS_AUTH_EXCEP)) {
                return true;
            }
            String search = searchStr == null ? "" : searchStr.toString().toLowerCase();
            String[] words = search.isEmpty() ? new String[0] : search.split(",");
            boolean entered = false;
            for (String emailId : getEmails(resp)) {
                String lower = emailId.toLowerCase();
                boolean matches = words.length == 0;
                if (!matches && containsCheck) {
                    matches = lower.contains(search);
                } else if (!matches) {
                    for (String word : words) {
                        matches = matches || lower.startsWith(word);
                    }
                }
                if (matches) {
                    if (entered) {
                        gContacts.append(",");
                    }
                    gContacts.append(emailId);
                    entered = true;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Stack Trace : ", e);
            return true;
        }
        return false;
    }

    /** Writes the list of the user's Google sheets, as the gadgets server gives it, as the JSON response. */
    public static void getGoogleContent(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(httpServletRequest);
        String resp = ZAOffice365IntegAPI.invokeURLAndGetResponseAsString(getGadgetsURL(ZDBIntegConstants.GADGETS_GETSHEETS_URL), req);
        ZDBReportClientAPIUtil.setJSONContentType(httpServletResponse, "GOOGLECONTENT.txt");
        httpServletResponse.getWriter().print(resp);
    }

    /** The user's address is among the admins of the Google Apps domain (none without a gadgets server). */
    public static boolean isGAppAdmin(ZDBRequest request) throws Exception {
        if (ZRGAUtil.getGadgetsUrl().isEmpty()) {
            return false;
        }
        String resp = ZAOffice365IntegAPI.invokeURLAndGetResponseAsString(getGadgetsURL(ZDBIntegConstants.GADGETS_GET_GAPPSADMINS_URL), request);
        String emailId = IAMUtil.getCurrentUser().getPrimaryEmail();
        for (String admin : getEmails(resp)) {
            if (admin.equalsIgnoreCase(emailId)) {
                return true;
            }
        }
        return false;
    }

    /** The gadgets server answers that the user signed in through a Google Apps domain (isGUser). */
    public static boolean isGAppUser(ZDBRequest request) throws Exception {
        String resp = ZAOffice365IntegAPI.invokeURLAndGetResponseAsString(getGadgetsURL(ZDBIntegConstants.GADGETS_ISGAPP_URL), request);
        if (resp.startsWith("{")) {
            JSONObject json = new JSONObject(resp);
            JSONObject result = json.optJSONObject("response") != null ? json.getJSONObject("response") : json;
            return result.optBoolean("isGUser", false);
        }
        return Boolean.parseBoolean(resp);
    }

    private static String getGadgetsURL(String path) throws Exception {
        return ZRGAUtil.getGadgetsUrl() + path + "&zservice=" + ZDBIntegConstants.GADGETS_ZSERVICE + "&ticket=" + IAMUtil.getCurrentTicket();
    }

    /** The distinct addresses found in the answer, in order (JSON lists of addresses or of contacts holding them). */
    private static Set<String> getEmails(String resp) {
        Set<String> emails = new LinkedHashSet<>();
        Matcher m = EMAIL.matcher(resp);
        while (m.find()) {
            emails.add(m.group());
        }
        return emails;
    }
}
