/*
 * Turns outgoing-mail settings from a request into one JSON object with upper-case keys, stores
 * them, and reads them back. constructMailConfig builds that JSON, adding OAuth tokens fetched
 * from the token endpoint when needed. verifyAndSaveMailConfig writes it into the
 * ZROPMailOAuthInfo and ZROPMAILCONFIG tables. getMailConfigDeatailsfromDB reverses this by
 * merging both tables' first rows into JSON. Secret fields are encrypted with EARUtil on save and
 * decrypted on load, and the value "dont.change.password" stands for "keep the stored secret".
 * updateMailConfigInIAM copies the same settings into the IAM YAML file and the domain properties
 * file, and the remaining methods wrap these steps into status/message JSON replies.
 */
package com.adventnet.zoho.db.onpremise.settings.mail;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.onpremise.server.general.ZROPGeneralUtil;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.db.util.ZRSimpleException;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.connector.TargetURL;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MailConfiguration {
    private static final Logger LOGGER = Logger.getLogger(MailConfiguration.class.getName());
    /**
     * The class has no instance fields, so every caller of getInstance shares only the tables and
     * files the methods touch.
     */
    private static final MailConfiguration INSTANCE = new MailConfiguration();
    
    public static MailConfiguration getInstance() {
        return INSTANCE;
    }
    
    /**
     * MODE, AUTHTYPE and USEUSEREMAIL are required; USEREMAIL and USERNAME are optional, with
     * limits 100 and 200 passed along. Both groups can apply: mode "smtp" with authType "oauth"
     * gets the OAuth keys and then the SMTP keys. Any failure is logged and rethrown unchanged.
     */
    public static JSONObject constructMailConfig(ZDBRequest req) throws Exception {
        JSONObject json = new JSONObject();
        try {
            json.put("MODE", req.getRequiredParam("mode"));
            json.put("AUTHTYPE", req.getRequiredParam("authType"));
            json.put("USEREMAIL", req.getOptionalParameter("userEmail", 100));
            json.put("USERNAME", req.getOptionalParameter("username", 200));
            json.put("USEUSEREMAIL", req.getRequiredParam("useUserEmail"));
            
            // MODE must already be in json here, because populateOAuthConfig reads it to choose
            // the scope format and whether a connection URL is required.
            if (json.getString("AUTHTYPE").equalsIgnoreCase("oauth")) {
                populateOAuthConfig(req, json);
            }
            if (json.getString("MODE").equalsIgnoreCase("smtp")) {
                populateSMTPConfig(req, json);
            }
            return json;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error constructing mail config", e);
            throw e;
        }
    }
    
    /**
     * Adds client credentials, endpoint URLs, scope and tokens to json. A client id or secret
     * equal to the sentinel, compared ignoring case, is replaced by the value currently held in
     * the stored mail server properties.
     */
    private static void populateOAuthConfig(ZDBRequest req, JSONObject json) throws Exception {
        String clientId = req.getRequiredParam("clientId");
        String clientSecret = req.getRequiredParam("clientSecret");
        json.put("CODE", req.getParam("oauthCode"));
        json.put("AUTHURL", req.getRequiredParam("authURL"));
        json.put("TOKENURL", req.getRequiredParam("tokenURL"));
        json.put("CLIENTID", !clientId.equalsIgnoreCase("dont.change.password") ? clientId : OPMailUtil.getMailServerProps().getString("CLIENTID"));
        json.put("CLIENTSECRET", !clientSecret.equalsIgnoreCase("dont.change.password") ? clientSecret : OPMailUtil.getMailServerProps().getString("CLIENTSECRET"));
        String scope = req.getRequiredParam("scope");
        // Only Graph mode changes the scope. For example, "Mail.ReadWrite,offline_access" becomes
        // "Mail.ReadWrite offline_access"; other modes keep the comma form.
        scope = json.getString("MODE").equalsIgnoreCase("graph") ? scope.replaceAll(",", " ") : scope;
        json.put("SCOPE", scope);
        
        // Non-SMTP modes (EWS, Graph) send mail through a connection URL rather than a host and
        // port, so the URL is required only for them.
        if (!json.getString("MODE").equalsIgnoreCase("smtp")) {
            json.put("CONNECTIONURL", req.getRequiredParam("connectionURL"));
        }
        
        // When the request already carries an access token, the tokens come in encrypted and are
        // decrypted here, so they can be encrypted again when saved. Without one, the
        // authorization code is exchanged for new tokens.
        if (req.getParameter("accessToken") != null) {
            json.put("REFRESHTOKEN", EARUtil.decrypt(req.getParameter("refreshToken")));
            json.put("ACCESSTOKEN", EARUtil.decrypt(req.getParameter("accessToken")));
            json.put("ACCESSTOKENEXPIRY", req.getParameter("accessTokenExpiry"));
        } else {
            // The exchange reads CODE, TOKENURL, CLIENTID, CLIENTSECRET and SCOPE from json, so
            // all of those puts must happen before this call.
            JSONObject tokenResp = generateAccessTokenForMailConfig(json);
            json.put("REFRESHTOKEN", tokenResp.has("refresh_token") ? tokenResp.getString("refresh_token") : "");
            json.put("ACCESSTOKEN", tokenResp.has("access_token") ? tokenResp.getString("access_token") : "");
            // Expiry is stored as absolute epoch milliseconds. expires_in 3600 at time T gives T +
            // 3,600,000. Missing keys become empty strings, which saveOAuthInfo turns into an
            // expiry of 0 and empty encrypted tokens.
            json.put("ACCESSTOKENEXPIRY", tokenResp.has("expires_in") ? System.currentTimeMillis() + (tokenResp.getInt("expires_in") * 1000) : "");
        }
    }
    
    /**
     * Performs an authorization-code grant as a POST to the token URL. Every failure, whether a
     * non-200 status, a reply without access_token, or any exception on the way, reaches the
     * caller only as ZRSimpleException with key zrop.mailconfig.authtoken.error. The catch block
     * rewraps even the two exceptions thrown inside the try, so the status and reply text survive
     * only in the log.
     */
    private static JSONObject generateAccessTokenForMailConfig(JSONObject json) throws Exception {
        LOGGER.log(Level.INFO, "#generateAccessTokenForMailConfig invoked");
        JSONObject resp = new JSONObject();
        try {
            String oauthCode = json.getString("CODE");
            String tokenURL = json.getString("TOKENURL");
            String clientId = json.getString("CLIENTID");
            String clientSecret = json.getString("CLIENTSECRET");
            String scope = json.getString("SCOPE");
            String redirectURL = getRedirectURLForMailConfig();
            
            TargetURL url = new TargetURL(tokenURL, TargetURL.Method.POST);
            url.addParam("client_id", clientId, true, false, false);
            url.addParam("client_secret", clientSecret, true, false, false);
            url.addParam("code", oauthCode, true, false, false);
            url.addParam("scope", scope, false, false, false);
            // The redirect URI comes from the same helper that getMailConfigDetails sends to the
            // client, so the value used in the authorization step matches the value sent in the
            // exchange.
            url.addParam("redirect_uri", redirectURL, false, false, false);
            url.addParam("grant_type", "authorization_code", false, false, false);
            
            int status = url.execute(true);
            if (status != 200) {
                LOGGER.log(Level.SEVERE, "#getAccessTokenForExternalOAuth-Failed to generate Token .\nStatus:{0}\nResponse:{1}", new Object[]{status, url.getResponseAsString()});
                throw new ZRSimpleException("zrop.mailconfig.authtoken.error");
            }
            resp = url.getResponseAsJSONObject();
            
            if (!resp.has("access_token")) {
                LOGGER.log(Level.SEVERE, "#generateAccessTokenForMailConfig URL response - {0}", new Object[]{url.getResponseAsString()});
                throw new ZRSimpleException("zrop.mailconfig.authtoken.error");
            }
            return resp;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "#generateAccessTokenForMailConfig failed to generate Token. Exception - {0}\n. Cause : {1}", new Object[]{e, e.getCause()});
            throw new ZRSimpleException("zrop.mailconfig.authtoken.error");
        }
    }
    
    /**
     * AUTHREQUIRED defaults to the string "false"; getBoolean accepts "true" or "false" in any
     * case and throws on other text. The password is read only when auth is required. Here the
     * sentinel is compared case-sensitively, unlike the OAuth client fields.
     */
    private static void populateSMTPConfig(ZDBRequest req, JSONObject json) {
        json.put("HOST", req.getRequiredParam("serverName"));
        json.put("PORT", req.getRequiredParam("port"));
        json.put("ISTLS", req.getRequiredParam("isTLS"));
        json.put("ISSSL", req.getRequiredParam("isSSL"));
        json.put("AUTHREQUIRED", req.getParam("requiredAuth", "false"));
        
        if (json.getBoolean("AUTHREQUIRED")) {
            String password = req.getRequiredParam("password");
            json.put("PASSWORD", password.equals("dont.change.password") ? OPMailUtil.getMailServerProps().getString("PASSWORD") : password);
        }
    }
    
    /**
     * Writes the OAuth row first, then the main row, then drops the cached mail server properties
     * so the next read reloads the new values. Any failure is logged and rethrown as
     * RuntimeException, so callers need not declare checked exceptions.
     */
    public void verifyAndSaveMailConfig(Persistence persistence, JSONObject config, Long zuid) {
        try {
            // Save in DB
            saveOAuthInfo(persistence, config);
            saveMailConfig(persistence, config, zuid);
            OPMailUtil.removeMailServerPropsFromCache();
            LOGGER.log(Level.INFO, "Successfully persisted the mail config");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error saving mail config", e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Runs only for OAuth configs. Like saveMailConfig, it upserts: it reads the whole table,
     * edits the first row or a new one, and then either adds or updates it.
     */
    private void saveOAuthInfo(Persistence persistence, JSONObject config) throws Exception {
        if (config.getString("AUTHTYPE").equalsIgnoreCase("oauth")) {
            String accessToken = config.has("ACCESSTOKEN") ? EARUtil.encrypt(config.getString("ACCESSTOKEN")) : "";
            // The expiry may be a number or a numeric string, since getLong accepts both. An
            // absent key or an empty string stores 0.
            long accessTokenExpiry = config.has("ACCESSTOKENEXPIRY") && !config.get("ACCESSTOKENEXPIRY").equals("") ? config.getLong("ACCESSTOKENEXPIRY") : 0L;
            String refreshToken = config.has("REFRESHTOKEN") ? EARUtil.encrypt(config.getString("REFRESHTOKEN")) : "";
            
            SelectQueryImpl sql = new SelectQueryImpl(new Table("ZROPMailOAuthInfo"));
            sql.addSelectColumn(new Column(null, "*"));
            DataObject data = persistence.get(sql);
            Row row = data.isEmpty() ? new Row("ZROPMailOAuthInfo") : data.getFirstRow("ZROPMailOAuthInfo");
            
            // A sentinel client id or secret leaves the stored column as it is. On a brand-new
            // row, that column stays unset.
            if (!config.get("CLIENTID").equals("dont.change.password")) {
                row.set("CLIENTID", EARUtil.encrypt(config.getString("CLIENTID")));
            }
            if (!config.get("CLIENTSECRET").equals("dont.change.password")) {
                row.set("CLIENTSECRET", EARUtil.encrypt(config.getString("CLIENTSECRET")));
            }
            
            row.set("REFRESHTOKEN", refreshToken);
            row.set("ACCESSTOKEN", accessToken);
            row.set("ACCESSTOKENEXPIRY", accessTokenExpiry);
            row.set("AUTHURL", config.getString("AUTHURL"));
            row.set("TOKENURL", config.getString("TOKENURL"));
            row.set("SCOPE", config.getString("SCOPE"));
            
            // Reuses the emptiness check from the read, so exactly one of add or update runs,
            // matching how the row was obtained.
            if (data.isEmpty()) {
                data.addRow(row);
                persistence.add(data);
            } else {
                data.updateRow(row);
                persistence.update(data);
            }
        }
    }
    
    /**
     * Upserts the single main config row. Missing keys fall back to "", 0 or false. PORT given as
     * the string "587" is stored as 587, and non-numeric text stores 0 because optInt returns the
     * default.
     */
    private void saveMailConfig(Persistence persistence, JSONObject config, Long zuid) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ZROPMAILCONFIG"));
        sql.addSelectColumn(new Column(null, "*"));
        DataObject data = persistence.get(sql);
        String authType = config.optString("AUTHTYPE", "");
        
        Row row = data.isEmpty() ? new Row("ZROPMAILCONFIG") : data.getFirstRow("ZROPMAILCONFIG");
        
        row.set("host", config.optString("HOST", ""));
        row.set("mode", config.optString("MODE", ""));
        row.set("authType", authType);
        row.set("useUserEmail", config.optBoolean("USEUSEREMAIL", false));
        row.set("port", config.optInt("PORT", 0));
        row.set("isSSL", config.optBoolean("ISSSL", false));
        row.set("isTLS", config.optBoolean("ISTLS", false));
        row.set("authRequired", config.optBoolean("AUTHREQUIRED", false));
        row.set("username", config.optString("USERNAME", ""));
        row.set("connectionURL", config.optString("CONNECTIONURL", ""));
        
        String mode = config.optString("MODE", "");
        // EWS and Graph configs carrying the sentinel password keep the encrypted value already in
        // the row. Every other case overwrites it, so an SMTP config without auth stores the
        // encryption of an empty string.
        if ((mode.equalsIgnoreCase("EWS") || mode.equalsIgnoreCase("GRAPH")) && config.optString("PASSWORD", "").equals("dont.change.password")) {
            // Keep existing password
        } else {
            row.set("password", EARUtil.encrypt(config.optString("PASSWORD", "")));
        }
        
        row.set("adminEmail", config.optString("USEREMAIL", ""));
        // Records who saved the config (zuid) and when, in epoch milliseconds, on both insert and
        // update.
        row.set("lastModifiedBy", zuid);
        row.set("lastModifiedTime", System.currentTimeMillis());
        
        if (data.isEmpty()) {
            data.addRow(row);
            persistence.add(data);
        } else {
            data.updateRow(row);
            persistence.update(data);
        }
    }
    
    /**
     * Loads the stored config, removes the password, tokens and client secret before returning it,
     * and adds the redirect URL and Graph defaults for the settings form. The client id is not
     * removed. Only ZRSimpleException becomes a status/message reply; other exceptions propagate.
     */
    public JSONObject getMailConfigDetails(ZDBRequest zdbRequest) throws Exception {
        JSONObject mailConfig = new JSONObject();
        try {
            mailConfig = OPMailUtil.loadMailConfigfromDB();
            List<String> sensitiveKeys = Arrays.asList("REFRESHTOKEN", "ACCESSTOKEN", "PASSWORD", "CLIENTSECRET");
            sensitiveKeys.forEach(mailConfig::remove);
            mailConfig.put("redirectURL", getRedirectURLForMailConfig());
            mailConfig.put("DEFAULT_GRAPH_SCOPE", "Mail.ReadWrite,Mail.Send.Shared,offline_access");
            mailConfig.put("DEFAULT_GRAPH_URL", "https://graph.microsoft.com/v1.0");
        } catch (ZRSimpleException ze) {
            mailConfig.put("status", "error");
            mailConfig.put("message", ze.toString());
        }
        return mailConfig;
    }
    
    /**
     * The result is the server URL followed by the fixed JSP path, with no separator added. Both
     * the token exchange and the settings reply use it, so they stay identical.
     */
    private static String getRedirectURLForMailConfig() throws Exception {
        return APIFactoryProvider.getZRGeneralUtil().getServerURL() + "/mail/ZAOPOAUTH2ResponseRedirect.jsp";
    }
    
    /**
     * Saving is delegated to OPMailUtil. Any exception becomes a localized error message, and the
     * exception text is logged only at INFO level.
     */
    public JSONObject saveMailConfigDetails(ZDBRequest zdbRequest) throws Exception {
        JSONObject json = new JSONObject();
        I18NMap i18n = I18NAPI.get(zdbRequest);
        try {
            OPMailUtil.checkNSaveMailServerSettingsForDB(zdbRequest);
            json.put("status", "success");
            json.put("message", i18n.g("zrop.mailconfig.saved.successfully"));
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Mail Server settings failure: {0}", new Object[]{e.toString()});
            json.put("status", "error");
            json.put("message", i18n.g("zrop.mailconfig.saved.js.failure"));
        }
        return json;
    }
    
    /**
     * Builds a config from the request without saving it, so settings can be tried before they are
     * stored. On success, the reply names the current user's primary email as the test recipient.
     */
    public JSONObject testMailConfigDetails(ZDBRequest zdbRequest) throws Exception {
        JSONObject json = new JSONObject();
        I18NMap i18n = I18NAPI.get(zdbRequest);
        try {
            JSONObject config = constructMailConfig(zdbRequest);
            OPMailUtil.sendTestMail(config, zdbRequest);
            json.put("status", "success");
            json.put("message", i18n.f("zrop.mailconfig.test.mail.success", new Object[]{ZAAccountsUtil.getCurrentUser().getPrimaryEmail()}));
        } catch (Exception e) {
            handleMailTestException(e, json, zdbRequest, i18n);
        }
        return json;
    }
    
    /**
     * Classifies the failure by substrings of its message, checked in order, and the first match
     * wins. For example, a message containing both "AuthenticationFailedException" and "AADSTS"
     * gets the localized auth error. A null message is treated as "" and falls through to the
     * general error, which includes the domain's support mail id.
     */
    private void handleMailTestException(Exception e, JSONObject json, ZDBRequest req, I18NMap i18n) {
        json.put("status", "error");
        String message = e.getMessage() != null ? e.getMessage() : "";
        LOGGER.log(Level.SEVERE, "Test mail failed with exception: {0}", message);
        
        if (message.contains("MailConnectException")) {
            json.put("message", i18n.g("zrop.mailconfig.test.mail.connerr"));
        } else if (message.contains("AuthenticationFailedException")) {
            json.put("message", i18n.g("zrop.mailconfig.test.mail.autherr"));
        } else if (message.contains("ErrorAccessDenied") || message.contains("Access is denied")) {
            // These three branches return fixed English text with the raw exception message
            // appended, instead of an i18n key.
            json.put("message", "Access denied. Please ensure the Azure AD application has Mail.Send application permission with admin consent granted. Error: " + message);
        } else if (message.contains("invalid_client") || message.contains("AADSTS")) {
            json.put("message", "Azure AD authentication failed. Please verify Client ID, Client Secret, and Tenant ID are correct. Error: " + message);
        } else if (message.contains("invalid_scope")) {
            json.put("message", "Invalid scope configuration. For client credentials flow, ensure proper application permissions are configured in Azure AD. Error: " + message);
        } else {
            json.put("message", i18n.f("zrop.mailconfig.general.error", new Object[]{ZADomainAPI.getDefaultInst(req).getSupportMailId(req)}));
        }
    }
    
    /**
     * Runs the given SQL as-is with no bind parameters, inside a new transaction through a
     * callback that reports success by returning true.
     */
    public void updatePrimaryEmail(final String sql) throws Exception {
        TransactionUtil.InvokeInsideTransaction iit = new TransactionUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                SQLQueryAPI.executeUpdate(sql, null);
                return true;
            }
        };
        TransactionUtil.invokeInNewTransaction(iit, null);
        LOGGER.info("primary email updated successfully.");
    }
    
    /**
     * Loads the IAM YAML file, edits the map under aaaserver and system.configurations in place,
     * and writes the whole file back. It then also sets admin.emailid through setSysConfInIAMYml
     * and writes NOTIFICATIONS_MAIL_ID into zadomain.properties. Any failure, including a missing
     * section or key, is logged with the file path and rethrown.
     */
    public void updateMailConfigInIAM(JSONObject mailprops) throws Exception {
        try {
            Map<String, Object> iamConfMap = ZDBFileUtil.readYamlFile(ZDBUtil.IAM_OPCONF_YAML);
            Map<String, Object> aaaServerMap = (Map<String, Object>) iamConfMap.get("aaaserver");
            Map<String, String> sysConfMap = (Map<String, String>) aaaServerMap.get("system.configurations");
            
            // Boolean.parseBoolean gives true only for "true" in any case. Any other value picks
            // the admin user's email instead of the configured admin mail id.
            String originalAdminMailId = Boolean.parseBoolean(mailprops.getString("USEUSEREMAIL")) ? OPMailUtil.getAdminEmailId() : ZROPUtil.getAdminUserEmail();
            String propsFileName = AppResources.getProperty("server.dir") + File.separator + "conf" + File.separator + "domain" + File.separator + "zadomain.properties";
            Properties props = ZDBFileUtil.readPropertiesFile(propsFileName);
            String supportMailId = props.getProperty("SUPPORT_MAIL_ID");
            String mode = mailprops.getString("MODE");
            String authType = mailprops.getString("AUTHTYPE");
            String userEmail = mailprops.getString("USEREMAIL");
            String userName = mailprops.optString("USERNAME", "");
            
            sysConfMap.put("mail.mode", mode);
            sysConfMap.put("mail.authtype", authType);
            sysConfMap.put("admin.emailid", originalAdminMailId);
            sysConfMap.put("support.emailid", supportMailId);
            
            // The key is created before the mode branches, so it exists whichever branch runs.
            ZROPGeneralUtil.createSecretKeyIfNotExists("com.zoho.reports.tp.user.cred", 100000, "AES", 128);
            
            if ("SMTP".equalsIgnoreCase(mode)) {
                sysConfMap.put("mail.smtp.from", userEmail);
                sysConfMap.put("mail.smtp.host", mailprops.optString("HOST", ""));
                sysConfMap.put("mail.smtp.port", mailprops.optString("PORT", ""));
                sysConfMap.put("mail.smtp.starttls.enable", mailprops.optString("ISTLS", "false"));
                sysConfMap.put("mail.smtp.startssl.enable", mailprops.optString("ISSSL", "false"));
                
                String authRequired = mailprops.optString("AUTHREQUIRED", "false");
                // For OAuth, SMTP auth is forced on and no password is written. For basic auth
                // with auth required, the password is stored encrypted and a system property
                // records this. In every other case, auth follows the flag and the username and
                // password are cleared.
                if ("OAUTH".equalsIgnoreCase(authType)) {
                    sysConfMap.put("smtp.username", userName);
                    sysConfMap.put("smtp.auth.enable", "true");
                    sysConfMap.put("smtp.password", "");
                } else if ("BASIC".equalsIgnoreCase(authType) && "true".equalsIgnoreCase(authRequired)) {
                    sysConfMap.put("smtp.username", userName);
                    sysConfMap.put("smtp.auth.enable", authRequired);
                    String password = EARUtil.encrypt(mailprops.optString("PASSWORD", ""));
                    sysConfMap.put("smtp.password", password);
                    ZDBUtil.updateOrInsertSysPropValue("smtp.password.ear.encryption", "true");
                } else {
                    sysConfMap.put("smtp.auth.enable", authRequired);
                    sysConfMap.put("smtp.username", "");
                    sysConfMap.put("smtp.password", "");
                }
            } else if ("EWS".equalsIgnoreCase(mode)) {
                sysConfMap.put("mail.ews.useremail", userEmail);
                sysConfMap.put("mail.ews.connectionURL", mailprops.optString("CONNECTIONURL", ""));
                sysConfMap.put("mail.ews.username", userName);
            } else {
                sysConfMap.put("mail.graph.useremail", userEmail);
                sysConfMap.put("mail.graph.connectionURL", mailprops.optString("CONNECTIONURL", ""));
                sysConfMap.put("mail.graph.username", userName);
            }
            
            ZDBFileUtil.writeIntoYamlFile(iamConfMap, ZDBUtil.IAM_OPCONF_YAML);
            ZDBFileUtil.setSysConfInIAMYml("admin.emailid", originalAdminMailId);
            ZDBFileUtil.writeIntoPropertyFile(propsFileName, "NOTIFICATIONS_MAIL_ID", originalAdminMailId);
            LOGGER.log(Level.INFO, "Successfully updated configuration settings in the yml file");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while updating mail configuration settings in file : " + ZDBUtil.IAM_OPCONF_YAML + " Reason : " + e.getMessage(), e);
            throw e;
        }
    }
    
    /**
     * An empty main table yields an empty JSON object. For OAuth configs, the first OAuth row is
     * merged in after the main row, so a column present in both tables takes the OAuth table's
     * value. Any failure is logged and becomes ZRSimpleException with a generic message.
     */
    public JSONObject getMailConfigDeatailsfromDB(Persistence persistence) throws ZRSimpleException {
        JSONObject mailConfig = new JSONObject();
        try {
            SelectQuery sql = new SelectQueryImpl(new Table("ZROPMAILCONFIG"));
            sql.addSelectColumn(new Column("ZROPMAILCONFIG", "*"));
            DataObject data = persistence.get(sql);
            
            if (!data.isEmpty()) {
                Row row = data.getFirstRow("ZROPMAILCONFIG");
                if (row != null) {
                    mailConfig = addMailConfigtoJson(row, mailConfig);
                }
                if (mailConfig.getString("AUTHTYPE").equalsIgnoreCase("OAUTH")) {
                    SelectQuery oauthQuery = new SelectQueryImpl(new Table("ZROPMailOAuthInfo"));
                    oauthQuery.addSelectColumn(new Column("ZROPMailOAuthInfo", "*"));
                    DataObject oauthData = persistence.get(oauthQuery);
                    if (!oauthData.isEmpty()) {
                        Row oauthRow = oauthData.getFirstRow("ZROPMailOAuthInfo");
                        if (oauthRow != null) {
                            mailConfig = addMailConfigtoJson(oauthRow, mailConfig);
                        }
                    }
                }
            }
            return mailConfig;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception fetching mail config from db", e);
            throw new ZRSimpleException("Exception fetching mail config from DB");
        }
    }
    
    /**
     * Copies every column into mailConfig under its upper-cased name, with null values read as "".
     * Columns that upper-case to one of the five secret names are decrypted. For example, the
     * "password" column written by saveMailConfig is returned decrypted as PASSWORD, and
     * "authType" becomes the AUTHTYPE key that getMailConfigDeatailsfromDB checks.
     */
    private JSONObject addMailConfigtoJson(Row row, JSONObject mailConfig) throws Exception {
        List<String> cols = row.getColumns();
        ArrayList<String> encryptedCols = new ArrayList<>();
        encryptedCols.add("PASSWORD");
        encryptedCols.add("CLIENTID");
        encryptedCols.add("CLIENTSECRET");
        encryptedCols.add("REFRESHTOKEN");
        encryptedCols.add("ACCESSTOKEN");
        
        for (String col : cols) {
            String val = row.get(col) == null ? "" : row.get(col).toString();
            if (encryptedCols.contains(col.toUpperCase())) {
                mailConfig.put(col.toUpperCase(), EARUtil.decrypt(val));
            } else {
                mailConfig.put(col.toUpperCase(), val);
            }
        }
        return mailConfig;
    }
}
