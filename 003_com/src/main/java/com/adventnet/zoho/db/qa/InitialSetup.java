package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

public class InitialSetup {
    public static void addImportSyncNowUpdateSch(ZDBRequest request) {
        throw new UnsupportedOperationException("InitialSetup.addImportSyncNowUpdateSch not written yet");
    }

    public static void checkIfMarketingUser() {
        throw new UnsupportedOperationException("InitialSetup.checkIfMarketingUser not written yet");
    }

    public static String createAuthToken(String name, String name1) {
        throw new UnsupportedOperationException("InitialSetup.createAuthToken not written yet");
    }

    public static void createImportFromEmailNameSpace() {
        throw new UnsupportedOperationException("InitialSetup.createImportFromEmailNameSpace not written yet");
    }

    public static void deleteAuthToken(String name) {
        throw new UnsupportedOperationException("InitialSetup.deleteAuthToken not written yet");
    }

    public static void invokeActionForAPlusPlugin(String name, String name1, String name2, String name3, String name4, HttpServletRequest httpServletRequest) {
        throw new UnsupportedOperationException("InitialSetup.invokeActionForAPlusPlugin not written yet");
    }

    public static void logout(String name) {
        throw new UnsupportedOperationException("InitialSetup.logout not written yet");
    }

    public static ZDBRequest setDummyRequestForZROP(String name) {
        throw new UnsupportedOperationException("InitialSetup.setDummyRequestForZROP not written yet");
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
