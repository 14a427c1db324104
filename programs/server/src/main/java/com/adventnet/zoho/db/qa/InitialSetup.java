package com.adventnet.zoho.db.qa;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.importutil.ZDBMultiTableImport;
import com.adventnet.zoho.db.login.ZDBLoginUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.zoho.reports.connector.TargetURL;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.AdapterUtil;
import com.zoho.sas.container.AppResources;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import javax.servlet.http.HttpServletRequest;

public class InitialSetup {
    /**
     * Books, as the request's user, the daily reset of the sync-now count of every multi-table
     * import workbook (ZDBMultiTableImport's daily task, one a workbook).
     */
    public static void addImportSyncNowUpdateSch(ZDBRequest request) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZRGetMultiTableWorkbookIds");
        for (Object[] workbook : SQLQueryAPI.getAsListOfArray(sql, AdapterUtil.getResourceMetaDataAdapter())) {
            ZDBMultiTableImport.createSyncNowUpdateScheduler(request, ((Number) workbook[0]).longValue());
        }
    }

    /** Only the marketing users (setting zdb.marketing.users) may set up the marketing table. */
    public static void checkIfMarketingUser() throws Exception {
        if (!ZDBSecurityAPI.isMarketingUser()) {
            throw new Exception("User " + ZDBSecurityAPI.getZUID() + " is not a marketing user");
        }
    }

    /**
     * An API token of the account, made by the sign-in server when the password is right; a
     * refusal for too many tokens throws MAX_AUTH_TOKEN_REACHED, any other COULD_NOT_LOGIN.
     */
    public static String createAuthToken(String loginName, String password) throws Exception {
        Properties result = callSignInServer("/apiauthtoken/nb/create", new String[][] {{"LOGIN_ID", loginName}, {"PASSWORD", password}, {"SCOPE", IAMProxy.getInstance().getCurrentServiceName() + "/api"}}); // No I18N
        if ("TRUE".equals(result.getProperty("RESULT"))) { // No I18N
            return result.getProperty("AUTHTOKEN"); // No I18N
        }
        String cause = result.getProperty("CAUSE", ""); // No I18N
        if (cause.contains("EXCEEDED_MAXIMUM_ALLOWED_AUTHTOKENS")) { // No I18N
            throw new ZDBException(TestErrorCodes.MAX_AUTH_TOKEN_REACHED, new Object[] {cause}, null);
        }
        throw new ZDBException(TestErrorCodes.COULD_NOT_LOGIN, new Object[] {cause}, null);
    }

    /** Reserves the namespace of the common account that imports from mail attachments (setting IFMANAMESPACE, its ZUID). */
    public static void createImportFromEmailNameSpace() throws Exception {
        long zuid = Long.parseLong(AppResources.getProperty("IFMANAMESPACE")); // No I18N
        ZDBRequest req = ZDBRequest.getDummyRequest("ImportFromEmailUser", ZDBZIDUtil.getEmailIdFromZUID(zuid), "INITIAL_SETUP", zuid); // No I18N
        ZDBLoginUtil.createNameSpace(zuid, req);
    }

    /** The sign-in server drops the API token. */
    public static void deleteAuthToken(String authToken) throws Exception {
        Properties result = callSignInServer("/apiauthtoken/delete", new String[][] {{"AUTHTOKEN", authToken}}); // No I18N
        if (!"TRUE".equals(result.getProperty("RESULT"))) { // No I18N
            throw new Exception("The API token could not be deleted: " + result.getProperty("CAUSE")); // No I18N
        }
    }

    /**
     * Signs the admin of the plug-in in on the action (the home page), so that the account is set
     * up with its mail address and language (the request's language when none is given).
     */
    public static void invokeActionForAPlusPlugin(String actionPath, String adminUserName, String adminPassword, String adminEmailId, String language, HttpServletRequest request) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        if (adminEmailId != null) {
            params.put("EMAILID", adminEmailId); // No I18N
        }
        params.put("LANGUAGE", language != null ? language : request.getLocale().getLanguage()); // No I18N
        invokeActionAsPost(actionPath, adminUserName, adminPassword, params);
    }

    /** Ends the sign-in of the ticket at the sign-in server; the ticket then signs no one in here. */
    public static void logout(String ticket) throws Exception {
        callSignInServer("/logout", new String[][] {{"TICKET", ticket}}); // No I18N
        TicketManager.clearCache(ticket);
    }

    /** A request acting as the user of the login name (on-premise accounts), who becomes the thread's current user. */
    public static ZDBRequest setDummyRequestForZROP(String loginName) throws Exception {
        User user = IAMProxy.getInstance().getUserAPI().getUser(loginName);
        if (user == null) {
            throw new Exception("No user with the login name " + loginName); // No I18N
        }
        IAMUtil.setCurrentUser(user);
        return new ZDBRequestInternalThreadImpl(user.getFullName(), user.getPrimaryEmail(), "ZROP", user.getZUID()); // No I18N
    }

    /** Posts the parameters to the sign-in server as this service's agent; its answer is read as properties (RESULT, CAUSE…). */
    private static Properties callSignInServer(String path, String[][] params) throws Exception {
        TargetURL url = new TargetURL(IAMProxy.getIAMServerURL() + path, TargetURL.Method.POST);
        url.addParam("servicename", AppResources.getProperty("service.name"), false, false, false); // No I18N
        url.addParam("FROM_AGENT", "true", false, false, false); // No I18N
        for (String[] param : params) {
            url.addParam(param[0], param[1], "PASSWORD".equals(param[0]), false, false); // No I18N
        }
        int status = url.execute();
        if (status != 200) {
            throw new ZDBException(TestErrorCodes.COULD_NOT_LOGIN, new Object[] {"The sign-in server answered " + status}, null); // No I18N
        }
        Properties result = new Properties();
        result.load(new StringReader(url.getResponseAsString()));
        return result;
    }
    /** Only the account that ran the initial setup may call the setup actions. */
    public static void throwIfNotInitialSetupAdminUser(long zuid) throws Exception {
        String emailId = ZDBZIDUtil.getEmailIdFromZUID(zuid);
        if (emailId == null || !emailId.equalsIgnoreCase(ZDBSecurityConstants.SHAREINFONAMESPACE_USERNAME)) {
            throw new Exception("User " + zuid + " is not the initial setup admin user");
        }
    }

    /** The column DB template is built by the initial setup account alone. */
    public static void checkIfColDBUser(long zuid) throws Exception {
        throwIfNotInitialSetupAdminUser(zuid);
    }

    /** Posts to an action of this server as the given account and returns the response body. */
    public static String invokeActionAsPost(String actionPath, String loginName, String password, Map<String, String> params) throws Exception {
        StringBuilder body = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        HttpURLConnection con = (HttpURLConnection) new URL(ZDBDomainAPI.getServerAliasUrl() + actionPath).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((loginName + ":" + password).getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (con.getResponseCode() >= 400) {
            throw new Exception("POST " + actionPath + " failed with status " + con.getResponseCode());
        }
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            return buf.toString("UTF-8");
        } finally {
            con.disconnect();
        }
    }
}
