/*
 * Serves an administration endpoint that dispatches GET and POST requests on the trimmed,
 * case-insensitive "task" parameter. Tasks cover mail server testing and saving, proxy, rebranding
 * and advanced settings, user notifications, the administrator's primary email, license extension
 * mail, feedback forms, license usage, the workspace list and backup scheduling. Each branch
 * mostly writes a small JSON or plain-text reply and hands the real work to settings, license,
 * mail and persistence helpers. Backup tasks read and write two linked stores: the backup task's
 * input properties and the calendar columns of the backup schedule. The private helpers keep the
 * stored skip count one less than the interval users see.
 */
package com.adventnet.zoho.db.onpremise.servlets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.backup.DbBackupTask;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.gallery.constants.ZDBTemplateAPIConstants;
import com.adventnet.zoho.db.gallery.util.ZDBTemplateAPIUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.login.ZDBLoginUtil;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseConstants;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.onpremise.server.util.InstallTxt;
import com.adventnet.zoho.db.onpremise.server.util.ProxyUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPRebrandUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPAddOnSettingsUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPAdvSettingsUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPConstants;
import com.adventnet.zoho.db.onpremise.settings.ZROPIAMHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.onpremise.global_notification.ZDBEventNotificationUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.db.util.ZRSimpleException;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.me.tools.zcutil.METrack;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.SendFailedException;
import javax.mail.internet.AddressException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.JFileChooser;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.mail.EmailException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the two constants interfaces so their constants can be used without a qualifier. The
 * servlet keeps no per-request state in fields, so every branch works only on its own locals.
 */
public class AdminConfigServlet extends HttpServlet implements ZDBIntegConstants, ZDBTemplateAPIConstants {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(AdminConfigServlet.class.getName());

    /**
     * Compares the trimmed task name against each known name in turn, case-insensitively, and runs
     * the first branch that matches. A task that matches no branch writes an empty response. Most
     * branches catch their own exceptions and report them as a JSON status and message instead of
     * an HTTP error.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.info(" called with the task: " + request.getParameter("task"));
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        I18NMap i18n = I18NAPI.get(req);

        // The same raw parameter is trimmed again in each comparison below, so a value such as "
        // savemail " still selects its branch.
        String task = request.getParameter("task");

        // Both test tasks share testMailSettings; the last argument picks the server, 1 for
        // primary and 2 for secondary, which also chooses the message keys.
        if (task.trim().equalsIgnoreCase("TestPrimaryMailServer")) {
            response.setContentType("text/json");
            JsonObject json = testMailSettings(req, i18n, 1);
            response.getWriter().print(json.toString());
        } else if (task.trim().equalsIgnoreCase("TestSecondaryMailServer")) {
            response.setContentType("text/json");
            JsonObject json = testMailSettings(req, i18n, 2);
            response.getWriter().print(json.toString());
        } else if (task.trim().equalsIgnoreCase("savemail")) {
            JsonObject json = new JsonObject();
            response.setContentType("text/json");
            try {
                OPMailUtil.checkNSaveMailServerSettingsForDB(req);
                json.addProperty("status", "success");
                json.addProperty("message", "zrop.mailconfig.saved.js.successfully");
            } catch (Exception e) {
                LOGGER.severe("zrop.mailconfig.saved.js.failure: " + e.toString());
                json.addProperty("status", "error");
                json.addProperty("message", "zrop.mailconfig.saved.js.failure");
            }
            response.getWriter().print(json.toString());
        } else if (task.trim().equalsIgnoreCase("maildata")) {
            JsonObject json = new JsonObject();
            try {
                json = OPMailUtil.getMailConfigJSON();
            } catch (ZRSimpleException ze) {
                json.addProperty("status", "error");
                json.addProperty("message", ze.toString());
                ze.printStackTrace();
            }
            response.setContentType("text/json");
            response.getWriter().print(json.toString());
        } else if (task.trim().equalsIgnoreCase("saverebrand")) {
            // Rebrand settings are saved only when the administrator user's payment status allows
            // rebranding. An exception in this branch is only printed, and nothing is written to
            // the response.
            try {
                if (ZDBPaymentAPI.getRebrandStatus(ZROPUtil.getAdminUserId(), new ZDBRequestHttpImpl(request))) {
                    JsonObject json = ZROPRebrandUtil.updateRebrandSettings(request, response);
                    response.setContentType("text/json");
                    response.getWriter().print(json.toString());
                } else {
                	// The refusal message is an HTML link to the license tab under the request's
                	// context path, with localized link text, so the client can render it
                	// directly.
                	String message = "<a style=\"line-height:40px; vertical-align:middle\" href=" + request.getContextPath() +"/ZROPSettings.cc#licencetab" + ">" + i18n.g("zrop.rebranding.upgrade_msg") + "</a>";
                    response.setContentType("text/json");
					response.getWriter().print(new JSONObject().put("message", message).put("status", "error"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (task.trim().equalsIgnoreCase("saveproxy")) {
            JsonObject json = new JsonObject();
            try {
                ProxyUtil.setProxy(req);
                json.addProperty("status", "success");
                json.addProperty("message", "zrop.proxy.js.proxy.set.successfully");
            } catch (Exception e) {
                e.printStackTrace();
                json.addProperty("status", "error");
                json.addProperty("message", "zrop.proxy.js.error.while.proxy.set");
            }
            response.setContentType("text/json");
            response.getWriter().print(json);

        } else if (task.trim().equalsIgnoreCase("proxydata")) {
            JsonObject json = new JsonObject();
            try {
                json = ProxyUtil.loadProxyData();
            } catch (Exception e) {
                e.printStackTrace();
                json.addProperty("status", "error");
                json.addProperty("message", "zrop.proxy.js.error.while.proxy.load");
            }
            response.setContentType("text/json");
            response.getWriter().print(json.toString());
        } else if (task.trim().equalsIgnoreCase("saveadv")) {
            String key = req.getParameter("key");
            String val = req.getParameter("val");
            JsonObject json = ZROPAdvSettingsUtil.saveAdvancedSetting(key, val, i18n);
            response.setContentType("text/json");
            response.getWriter().print(json.toString());
        } else if (task.trim().equalsIgnoreCase("loadpoweredby")) {
            JsonObject json = new JsonObject();
            try {
                json = ZROPRebrandUtil.getPoweredBYOption();
            } catch (Exception e) {
                e.printStackTrace();
                json.addProperty("status", "error");
                json.addProperty("message", "zrop.rebrand.load.poweredby.error");
            }
            response.setContentType("text/json");
            response.getWriter().print(json.toString());
        } else if (task.trim().equalsIgnoreCase("getNotification")) {
            try {
                Properties props = new Properties();
                JSONArray notifications = new JSONArray();
                // The setting is compared as the string "true", ignoring case; any other value
                // skips event notifications but still allows template notices below.
                if (ZROPAdvSettingsUtil.isNotificationsEnabled().equalsIgnoreCase("true")) {
                	
                    // Each event entry is reshaped into an object with id, cssclass and value
                    // keys. A null result from eventOverall leaves the array empty.
                    JSONArray event_notifications = ZDBEventNotificationUtil.eventOverall();

                    if (event_notifications != null) {
                        for (int i = 0; i < event_notifications.length(); i++) {
                            JSONObject creatorNotif = new JSONObject();
                            JSONObject indvidualNotifications = event_notifications.getJSONObject(i);
                            // The RECORD_ID value becomes the notification's id, which is what
                            // later clear and mark-read requests send back. The CREATOR_ID value
                            // only decides which branch below handles the entry.
                            String creatorID = indvidualNotifications.get("RECORD_ID").toString();
                            String id = indvidualNotifications.get("CREATOR_ID").toString();
                            creatorNotif.put("id", creatorID);
                            String cssclass = indvidualNotifications.get("iconClass").toString();
                            creatorNotif.put("cssclass", cssclass);
                            String desc = indvidualNotifications.get("Description").toString();
                            // HTML entities are decoded by the library first, then by hand for
                            // remaining named entities, including the non-standard &dquot; and
                            // &squot;. For example "&amp;quot;Hi&amp;quot;" becomes
                            // "&quot;Hi&quot;" after unescapeHtml4 and then "\"Hi\"" after the
                            // replacements. &amp; is replaced last, so text produced by that step
                            // is not decoded again.
                            desc = StringEscapeUtils.unescapeHtml4(desc);
                            desc = desc.replaceAll("&dquot;", "\"");
                            desc = desc.replaceAll("&quot;", "\"");
                            desc = desc.replaceAll("&squot;", "'");
                            desc = desc.replaceAll("&lt;", "<");
                            desc = desc.replaceAll("&gt;", ">");
                            desc = desc.replaceAll("&amp;", "&");
                            if (indvidualNotifications.has("Title")) {
                                String title = indvidualNotifications.get("Title").toString();
                                creatorNotif.put("value", "<b>" + title + "</b>" + "<br>" + desc);
                            } else {
                                creatorNotif.put("value", desc);
                            }
                            // Entries whose creator id is "9999" are shown only while mail is not
                            // configured; once OPMailUtil reports it is configured, the entry is
                            // marked cleared and left out of the reply.
                            if (id.equals("9999")) {
                                if (OPMailUtil.isConfigured()) {
                                    ZDBEventNotificationUtil.setClearedStatus(creatorID);
                                } else {
                                    notifications.put(creatorNotif);
                                }
                            } else if (id.equals("9998")) {
                                ZROPLicense.ZROPLicenseExpiryState stateObj = ZROPLicense.getInstance().getLicenseExpiryState();
                                ZROPLicenseConstants.ExpiryState expiryState = stateObj.getState();
                                if (expiryState != ZROPLicenseConstants.ExpiryState.Clear && ZDBUtil.isOrgAdminUser()) {
                                    notifications.put(creatorNotif);
                                }
                                if (expiryState == ZROPLicenseConstants.ExpiryState.Clear) {
                                    ZDBEventNotificationUtil.setClearedStatus(creatorID);
                                }
                            } else {
                                notifications.put(creatorNotif);

                            }
                        }
                    }
                    LOGGER.info("EVENT NOTIFICATION SERVLET -->" + notifications.toString());

                }
                // Long.parseLong throws NumberFormatException on a non-numeric dbId. The general
                // catch below handles it, and then no response is written for this request.
                if(request.getParameter("dbId") != null && AppResources.getBoolean("zdb.template.gallery.feature.enabled"))
                {
                    Long dbId = Long.parseLong(request.getParameter("dbId"));
                    DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId,req);
                    String databaseName = dbConfig.getDBName();
                    Map<String, List<String>> templateIdsListFromTemplateSpace = ZDBTemplateAPIUtil.fetchNewTemplateGalleryListUsingVersion(dbId,req);
                    if (templateIdsListFromTemplateSpace != null && !templateIdsListFromTemplateSpace.isEmpty()) {
                        LOGGER.info("EVENT NOTIFICATION SERVLET -->" + notifications.toString());
                        // One notice is added for each service id returned under the
                        // "serviceIdList" key. Its text is formatted from the workspace name, the
                        // dbId and the service, and its id is the literal string "null".
                        List<String> serviceIdList = templateIdsListFromTemplateSpace.get("serviceIdList");
                        for(String service: serviceIdList)
                        {
                            JSONObject templateNotif = new JSONObject();
                            templateNotif.put("cssclass", "zrop-reminder");
                            templateNotif.put("value", i18n.f("zrpt.template.notification", databaseName, dbId,service));
                            // The literal "null" id sets template notices apart from event
                            // notices, which carry a record id.
                            templateNotif.put("id", "null");
                            notifications.put(templateNotif);
                        }
                    }
                }
                // The reply is written only after both lists are complete. Either catch block
                // below only logs, so a failure leaves the response empty.
                response.setContentType("text/json");
                response.getWriter().print(notifications.toString());
            } catch (JSONException e) {
                LOGGER.info("EVENT NOTIFICATION SERVLET FAILED -->" + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                LOGGER.info("TEMPLATE NOTIFICATION FAILED -->" + e.getMessage());
                e.printStackTrace();
            }
        } else if (task.trim().equalsIgnoreCase("clearNotification")) {
            String creatorID = request.getParameter("creatorID");
            ZDBEventNotificationUtil.setClearedStatus(creatorID);
        } else if (task.trim().equalsIgnoreCase("markNotificationAsRead")) {
            String creatorID = request.getParameter("creatorID");
            ZDBEventNotificationUtil.markReadStatus(creatorID);
        } else if (task.trim().equalsIgnoreCase("updateShowOneOneSessionProp")) {
            // The property is always written as "false"; this branch takes no value from the
            // request.
            final Boolean showOneonOneSession = false;
            try {
                TransactionUtil.InvokeInsideTransaction iit = new TransactionUtil.InvokeInsideTransaction() {

                    @Override
                    public boolean executeCode(Object callBackData) throws Exception {
                        ZDBUserProps.updateUserProp("show.oneOnOne.session", showOneonOneSession.toString(), ZDBSecurityAPI.getZUID());
                        return true;
                    }
                };
                // Runs the property update in a new transaction, separate from any transaction
                // already open on this thread. Failures are only printed.
                TransactionUtil.invokeInNewTransaction(iit, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (task.trim().equalsIgnoreCase("getShowOneOneSessionProp")) {
            String showSession = null;
            try {
                // The property defaults to "true" when unset. If the lookup throws, showSession
                // stays null and PrintWriter prints the text "null".
                showSession = ZDBUserProps.getUserProp("show.oneOnOne.session", null, "true", ZDBSecurityAPI.getZUID());
            } catch (Exception e) {
                e.printStackTrace();
            }
            response.getWriter().print(showSession);
        } else if (task.trim().equalsIgnoreCase("switchUI")) {
            Boolean switchUi = Boolean.valueOf(Boolean.parseBoolean(request.getParameter("toNewUI")));
            // Reloads app.properties from the conf folder under server.home into AppResources. No
            // response body is written.
            String filePath = AppResources.getProperty("server.home") + File.separator + "conf" + File.separator + "app.properties";
            AppResources.load(null, filePath);
        } else if (task.trim().equalsIgnoreCase("updateAliasUrl")) {
            String hostName = req.getParameter("hostname");
            JsonObject json = ZROPAdvSettingsUtil.updateAliasUrl(hostName, i18n);
            response.setContentType("text/json");
            response.getWriter().print(json.toString());
        } else if (task.trim().equalsIgnoreCase("savePrimaryMail")) {
            JsonObject json = new JsonObject();
            User user = IAMUtil.getCurrentUser();
            ZROPIAMHandler zropIamHandler = ZROPIAMHandler.getInstance();
            String oldEmail = user.getPrimaryEmail();
            String primarymail = req.getParameter("adminemailid");
            String language = req.getParameter("language");
            boolean isEmailUpdated = true;
            boolean isLanguageSet = true;
            try {
                // User details are read before the email changes, so the country and timezone
                // saved with the new language at the end are the values the user already had.
                JsonObject userDetails = zropIamHandler.fetchUserDetails(req);
                Long zuid = req.getZUID();
                // The new address is added as primary before the old one is deleted, so the
                // account always has a primary address while the change runs.
                IAMProxy.getInstance().getUserAPI().addEmail(user.getZUID(), primarymail, true, true);
                LOGGER.log(Level.INFO, "Trying to delete old email" + oldEmail);
                IAMProxy.getInstance().getUserAPI().deleteEmail(oldEmail);
                LOGGER.log(Level.INFO, ":::: Step 2 ENDS:::::");

                LOGGER.log(Level.INFO, ":::: Step 3::::: : clearing the cache-> ");
                // Clears the cached ticket data so the user lookup below reads the new primary
                // address instead of a cached one.
                TicketManager.clearCache(IAMUtil.getTicket(request));
                LOGGER.log(Level.INFO, "::::Modify Pre Pkg Administrator Mail ID Step 3 ENDS:::::");
                LOGGER.log(Level.INFO, "::::Modify Pre Pkg Administrator Mail ID Step 4::::: : getUser using UserAPI and set current user-> ");
                user = IAMProxy.getInstance().getUserAPI().getUser(user.getZUID());
                // If the fetched user still shows the old address, the current user is reset to
                // null and fetched once more before being set for this thread.
                if (oldEmail.equalsIgnoreCase(user.getPrimaryEmail())) {
                    IAMUtil.setCurrentUser(null);
                    user = IAMProxy.getInstance().getUserAPI().getUser(user.getZUID());
                }
                IAMUtil.setCurrentUser(user);
                LOGGER.log(Level.INFO, "::::Step 4 ENDS::::: : ");
                // Updates shared workspace configuration that refers to this user's email, so
                // other users see the new address.
                ZDBLoginUtil.updateSharedDBConfigForChangedEmailId(user.getZUID());
                LOGGER.log(Level.INFO, "::::Step 5 DB CACHE CLEARED::::: : ");
                try {
                    // The SQL template receives the user's ZUID and the new address. A failure
                    // here only sets isEmailUpdated to false; the file and profile updates below
                    // still run.
                    Object[][] updatePrimaryMail = new Object[][]{
                        {"OLD_OWNER_ZUID", user.getZUID()},
                        {"NEW_USER_EMAILID", primarymail}
                    };
                    String sql = SQLQueryAPI.getSQLString("ZDBUpdateManageUserListEmailID", updatePrimaryMail);
                    updatePrimaryEmail(sql);
                } catch (Exception e) {
                    e.printStackTrace();
                    isEmailUpdated = false;
                }
                // update in property file
                ZDBFileUtil.writeIntoPropertyFile(ZROPConstants.ZA_DOMAIN_PROPS, "AUDIT_MAIL_ID", primarymail); //no i18n
                ZDBFileUtil.writeIntoPropertyFile(ZROPConstants.INSTALL_TXT, "user.emailid", primarymail);       //no i18n
                // InstallTxt is re-initialized after install.txt is written, so later reads in
                // this process see the new user.emailid.
                InstallTxt.initProps();

                // The same address is written as both admin and support email in the IAM system
                // configuration.
                ZDBFileUtil.setSysConfInIAMYml("admin.emailid", primarymail);
                ZDBFileUtil.setSysConfInIAMYml("support.emailid", primarymail);

                // saveUserProfile's boolean becomes isLanguageSet, so a language save that reports
                // failure does not affect isEmailUpdated.
                String country = userDetails.get("country").getAsString();
                String timezone = userDetails.get("timezone").getAsString();
                isLanguageSet = zropIamHandler.saveUserProfile(zuid, null, 0, timezone, country, language);

            } catch (IAMException e) {
                LOGGER.log(Level.WARNING, "::::changing Administrator Mail ID IAMException occured: " + e.getMessage());
                e.printStackTrace();
                isEmailUpdated = false;
            } catch (Exception e1) {
                e1.printStackTrace();
                isEmailUpdated = false;
                isLanguageSet = false;
            }
            json.addProperty("isEmailUpdated", isEmailUpdated);
            json.addProperty("isLanguageSet", isLanguageSet);
            response.setContentType("text/json");
            response.getWriter().print(json.toString());
        } else if (task.trim().equalsIgnoreCase("getLicenseExtension")) {
            // Builds an HTML mail about the current license and sends it from the admin to the
            // support address. The phone number defaults to "-", the reason to "Others" and usage
            // details to included.
            String phoneNo = (req.getParameter("phoneNo") == null) ? "-" : req.getParameter("phoneNo");

            boolean isIncludeUsage = req.getBooleanParam("includeUsage", true);
            String reasonForExtn = (req.getParam("reason") == null) ? "Others" : req.getParam("reason");
            ZROPLicense zropLicense = ZROPLicense.getInstance();
            // Saved old license properties, when present, give the edition and license type in
            // force before the current license. Without them, the current edition and type R are
            // assumed.
            Properties oldProperties = zropLicense.getOldLicenseProperties();
            // Edition.valueOf and LicenseType.valueOf throw IllegalArgumentException if the stored
            // names match no constant, and this line is outside any try block.
            ZROPLicenseConstants.Edition oldEdition = (oldProperties != null) ? ZROPLicenseConstants.Edition.valueOf(oldProperties.getProperty("oldEdition")) : zropLicense.getEdition();
            ZROPLicenseConstants.LicenseType oldLicenseType = (oldProperties != null) ? ZROPLicenseConstants.LicenseType.valueOf(oldProperties.getProperty("oldLicType")) : ZROPLicenseConstants.LicenseType.R;

            I18NMap englishI18n = I18NAPI.get(req, "en", "US", "");
            ZROPLicense lic = ZROPLicense.getInstance();
            // Once the license has expired, the mail reports the old edition instead of the
            // current one.
            String edition = (lic.isLicenseExpired()) ? oldEdition.toString() : zropLicense.getEdition().toString();
            String Customername = (req.getParameter("name") == null) ? lic.getCustomerName() : req.getParameter("name");
            String licenseType = englishI18n.g(lic.getLicenseType().getI18nKey());
            String ExpiryDate = englishI18n.g(lic.getExpiryDate());

            String fromAddress = ((req.getParameter("adminemailid") == null) ? IAMUtil.getCurrentUser().getPrimaryEmail() : req.getParameter("adminemailid"));

            String toAddr = "";
            String productName = "";
            try {
                toAddr = ZADomainAPI.getSupportMailId();
                productName = ZADomainAPI.getProductName();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            boolean multiLanguageSupported = lic.isMultiLanguageSupported();
            String Version = lic.getLicenseVersion();
            boolean Rebranding = lic.getLicenseAddons().get("Rebranding").isEnabled();
            long LicenseCount = (lic.getLicenseCategoriesForApplication().get("Users")).getLicenseCount();
            long UsedCount = (lic.getLicenseCategoriesForApplication().get("Users")).getUsedCount();
            
            String connectors = ZROPLicenseUtil.getAllowedConnListForLic().toString();
            // The HTML begins with an opening div. Both table builders below close it, and for any
            // other edition the div stays open, though no mail is then sent.
            String html = "<div style='font-size: 14px; width: 90%; font-family: Helvetica, Arial; background-color: #fff;"
                    + " color: #505050; margin: 10px 20px;'>";

            // Professional and Standard share one table layout. Personal gets a shorter upgrade
            // table below, and other editions get no table.
            if (lic.getEdition() == ZROPLicenseConstants.Edition.Professional || lic.getEdition() == ZROPLicenseConstants.Edition.Standard) {
                // Expired licenses get a renewal text when the old edition was Professional and a
                // personal extension text otherwise. Trial and evaluation types (T or E) get an
                // extension text, and a registered license that has not expired gets no intro
                // paragraph.
                if (zropLicense.getLicenseState().toString().equals("Expired")) {                    
                        String body = (oldEdition == ZROPLicenseConstants.Edition.Professional)
                                ? "<p>The following user license has expired. The user has requested for a license renewal on " + productName + ".<br /></p>"
                                : "<p>The following personal edition user has requested for another 1 year extension of the free license <br /></p>";
                    	html += body;
                } 
                else if (lic.getLicenseType() == ZROPLicenseConstants.LicenseType.T || lic.getLicenseType() == ZROPLicenseConstants.LicenseType.E) {
                    html += "<p>The following user has requested for a license extension on " + productName + ".<br /></p>";
                }

                html += "<br /><table style='font-size:14px; width:100%; background-color:#fff; border-collapse: collapse;border: 1px solid black;'><tbody>";
                html += "<tr><td style='border: 1px solid black;'>User Email</td><td style='border: 1px solid black;'>" + fromAddress + "</td></tr>";
                html += "<tr><td style='border: 1px solid black;'>Phone</td><td style='border: 1px solid black;'>" + phoneNo + "</td></tr>";
                html += "<tr><td style='border: 1px solid black;'>Reason for Extn</td><td style='border: 1px solid black;'>" + reasonForExtn + "</td></tr>";                
                
                // With usage included, an expired license shows only consumed counts. A license
                // that has not expired also shows the customer name and the total user and
                // concurrent-viewer licenses.
                if (isIncludeUsage) {
                	if(!zropLicense.getLicenseState().toString().equals("Expired")) {
                    	html += "<tr><td style='border: 1px solid black;'>Customer Name</td><td style='border: 1px solid black;'>" + Customername + "</td></tr>";                        
                    	html += "<tr><td style='border: 1px solid black;'>Total user licenses</td><td style='border: 1px solid black;'>" + LicenseCount + "</td></tr>";
                	}
                	html += "<tr><td style='border: 1px solid black;'>Consumed user licenses</td><td style='border: 1px solid black;'>" + UsedCount + "</td></tr>";
                	if(!zropLicense.getLicenseState().toString().equals("Expired")) {
                		// The concurrent viewer total is read from the "PublishUser" category only
                		// when publish user licensing applies; otherwise 0 is shown.
                		long publishLicCount = ZROPLicenseUtil.isPublishUserLicense() ? lic.getLicenseCategoriesForApplication().get("PublishUser").getLicenseCount(): 0;
                		long publishLicUsed = ZROPLicenseUtil.getUsedPublishSessionCount();
                		html += "<tr><td style='border: 1px solid black;'>Total Concurrent Viewers</td><td style='border: 1px solid black;'>" + publishLicCount + "</td></tr>";
                		html += "<tr><td style='border: 1px solid black;'>Consumed Concurrent Viewers</td><td style='border: 1px solid black;'>" + publishLicUsed + "</td></tr>";
                	}
                	else {
                		long publishLicUsed = ZROPLicenseUtil.getUsedPublishSessionCount();
                		html += "<tr><td style='border: 1px solid black;'>Consumed Concurrent Viewers</td><td style='border: 1px solid black;'>" + publishLicUsed + "</td></tr>";
                	}
                }
                // Rebranding, multi-language and license type rows appear only while the license
                // state is not "Expired". Expiry date, edition, version and allowed connectors are
                // always listed.
                if(!zropLicense.getLicenseState().toString().equals("Expired")) {
                	html += "<tr><td style='border: 1px solid black;'>Rebranding</td><td style='border: 1px solid black;'>" + Rebranding + "</td></tr>";                	
                	html += "<tr><td style='border: 1px solid black;'>Multi language</td><td style='border: 1px solid black;'>" + multiLanguageSupported + "</td></tr>";
                	html += "<tr><td style='border: 1px solid black;'>License type</td><td style='border: 1px solid black;'>" + licenseType + "</td></tr>";                	
                }
                html += "<tr><td style='border: 1px solid black;'>Expiry Date</td><td style='border: 1px solid black;'>" + ExpiryDate + "</td></tr>";                
                html += "<tr><td style='border: 1px solid black;'>Edition</td><td style='border: 1px solid black;'>" + edition + "</td></tr>";
                html += "<tr><td style='border: 1px solid black;'>Version</td><td style='border: 1px solid black;'>" + Version + "</td></tr>";                
                html += "<tr><td style='border: 1px solid black;'>Allowed Connectors</td><td style='border: 1px solid black;'>" + connectors + "</td></tr>";
                html += "</tbody></table></div>";
            }
            // The Personal edition gets an upgrade request with customer name, email, version,
            // expiry date and edition only.
            if (lic.getEdition() == ZROPLicenseConstants.Edition.Personal) {
                html += "<p>The following user has requested to upgrade from the Personal edition (free version) to the Professional edition (paid version) of " + productName + ".<br /></p>";
                html += "<br /><table style='font-size:14px; width:100%; background-color:#fff; border-collapse: collapse;border: 1px solid black;'>";
                html += "<tbody><tr><td style='border: 1px solid black;'>Customer Name</td><td style='border: 1px solid black;'>" + Customername + "</td></tr>";
                html += "<tr><td style='border: 1px solid black;'>User Email</td><td style='border: 1px solid black;'>" + fromAddress + "</td></tr>";
                html += "<tr><td style='border: 1px solid black;'>Version</td><td style='border: 1px solid black;'>" + Version + "</td></tr>";
                html += "<tr><td style='border: 1px solid black;'>Expiry Date</td><td style='border: 1px solid black;'>" + ExpiryDate + "</td></tr>";
                html += "<tr><td style='border: 1px solid black;'>Edition</td><td style='border: 1px solid black;'>" + edition + "</td></tr>";
                html += "</tbody></table></div>";
            }

            try {
                JsonObject json = new JsonObject();
                // Only the Professional edition gets the renewal or extension subject. The suffix
                // depends on the old license: T or E types give " license extension request",
                // other types " license renewal request", and a non-Professional old edition "
                // personal edition extension". Without expiry the subject is just the product
                // name.
                if (lic.getEdition() == ZROPLicenseConstants.Edition.Professional) {

                    String defaultSuffix = "";
                    if (lic.isLicenseExpired()) {
                        if (oldEdition == ZROPLicenseConstants.Edition.Professional) {
                            defaultSuffix = (oldLicenseType == ZROPLicenseConstants.LicenseType.T || oldLicenseType == ZROPLicenseConstants.LicenseType.E) ? " license extension request" : " license renewal request";
                        } else {
                            defaultSuffix = " personal edition extension";
                        }
                    }
                    // For example, an expired license whose old edition was Professional with old
                    // type T gets the product name plus " license extension request". The reply
                    // message is then the expired success key, since the license state string is
                    // "Expired".
                    String licreqsub = ZADomainAPI.getProductName() + defaultSuffix;
                    if (zropLicense.getLicenseState().toString().equals("Expired")) {
                        json.addProperty("message", "zrop.register.license.js.expired.successmail.msg");
                    } else if (lic.getLicenseType() == ZROPLicenseConstants.LicenseType.R) {
                        json.addProperty("message", "zrop.license.regmsg.js.successmsg");
                    } else if (lic.getLicenseType() == ZROPLicenseConstants.LicenseType.T || lic.getLicenseType() == ZROPLicenseConstants.LicenseType.E) {
                        licreqsub = ZADomainAPI.getProductName() + " license extension request";
                        json.addProperty("message", "zrop.license.evalmsg.js.successmsg");
                    }

                    ZDBMailUtil.send(licreqsub, html, toAddr, null, fromAddress, true, true, null, null, "user_generated", req.getDomainName(), Long.valueOf(req.getZSOID()));

                }
                // Personal and Standard editions always send an upgrade request subject, even
                // though Standard uses the shared Professional and Standard body. Any edition not
                // checked here sends no mail and gets an empty JSON object.
                if ((lic.getEdition() == ZROPLicenseConstants.Edition.Personal) || (lic.getEdition() == ZROPLicenseConstants.Edition.Standard)) {

                    ZDBMailUtil.send(ZADomainAPI.getProductName() + " license upgrade request", html, toAddr, null, fromAddress, true, true, null, null, "user_generated", req.getDomainName(), Long.valueOf(req.getZSOID()));
                    json.addProperty("message", "zrop.register.license.js.expired.successmail.msg");
                }
                response.setContentType("text/json");
                response.getWriter().print(json.toString());
            } catch (Exception e) {
                JsonObject json = new JsonObject();
                json.addProperty("message", "Error");
                response.setContentType("text/json");
                response.getWriter().print(json.toString());
                e.printStackTrace();
            }
        } else if (task.trim().equalsIgnoreCase("downloadAddOns")) {
            String key = req.getParameter("key");
            String val = req.getParameter("val");
            JsonObject json = null;
            try {
                json = ZROPAddOnSettingsUtil.downloadAddOn(key, i18n);
            } catch (Exception e) {
                e.printStackTrace();
                json = new JsonObject();
                json.addProperty("status", "error");
                json.addProperty("message", i18n.g("zrop.settings.tab.addon.download.fail"));
            }
            response.setContentType("text/json");
            response.getWriter().print(json.toString());
        } else if (task.trim().equalsIgnoreCase("chageStatusOfFeedBackForm")) {
            // User do not want to go for feedback form
            //change the status and dont show the formm again
            try {
                // Sets CANSHOW_FEEDBACK to false for the requesting user, so canShowFeedBack
                // returns false from now on. Failures are only logged, and no body is written.
                TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
                    @Override
                    public boolean executeCode(Object callBackData) throws Exception {
                        ZDBUserProps.updateUserProp("CANSHOW_FEEDBACK", "false", req);
                        return true;
                    }
                }, null);
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "Exception while updating props ::{0}", new Object[]{ex.getMessage()});
            }

        } else if (task.trim().equalsIgnoreCase("submitFeedBackForm")) {
            try {
                // Both properties are updated before the form is posted. The user is therefore
                // marked as submitted and the form stays hidden even if the post below fails.
                TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
                    @Override
                    public boolean executeCode(Object callBackData) throws Exception {
                        ZDBUserProps.updateUserProp("FEEDBACK_SUBMITTED", "true", req);
                        ZDBUserProps.updateUserProp("CANSHOW_FEEDBACK", "false", req);
                        return true;
                    }
                }, null);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception while updating props :{0}", new Object[]{e.getMessage()});
            }
            // The rating is expected as two parts joined by an underscore. For example "4_5" gives
            // ease of use 4 and support and resources 5; a value without an underscore throws
            // ArrayIndexOutOfBoundsException.
            String smileyValue = request.getParameter("rating");
            String easeOfUse = smileyValue.split("_")[0];
            String supportAndResources = smileyValue.split("_")[1];
            Boolean isAnonymous = Boolean.parseBoolean(request.getParameter("isAnonymous"));
            String feedBackComment = request.getParameter("feedBackComment");
            String isNeedHelp = request.getParameter("isNeedHelp");
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
            long zuid = IAMUtil.getCurrentUser().getZUID();
            try {
                // Anonymous feedback replaces the user's email with a fixed placeholder address,
                // though the user's ZUID is still sent in the body.
                String emailID = (!isAnonymous) ? ZDBZIDUtil.getEmailIdFromZUID(zuid) : "anonymous@anonymous.com";
                // License type R is reported as "Registerd" and F as "Free"; every other type is
                // reported as "Evaluation".
                String typeOfUser = ZROPLicense.getInstance().getLicenseType() == ZROPLicenseConstants.LicenseType.R ? "Registerd" : ZROPLicense.getInstance().getLicenseType() == ZROPLicenseConstants.LicenseType.F ? "Free" : "Evaluation";
                String formName = ZDBUtil.IS_APLUS_BUILD ? "Analytics_Plus_FeedBack" : "Analytics_Onpremise_FeedBack";

                String urlStr = "https://creator.zoho.com/api/analytics14/xml/feedback-form-for-aplus-and-zaop/form/" + formName + "/record/add";

                // free-text values are URL-encoded so they cannot add or break form fields
                String encodedComment = feedBackComment == null ? null : URLEncoder.encode(feedBackComment, "UTF-8");
                String encodedNeedHelp = isNeedHelp == null ? null : URLEncoder.encode(isNeedHelp, "UTF-8");

                // The body is form-encoded by hand. Only the comment and help fields are
                // URL-encoded, and a null one is sent as the text "null" because of string
                // concatenation.
                String queryStr = "authtoken=YOUR_AUTH_TOKEN"
                        + "&METrack_Customer_ID=" + METrack.getCustomerID()
                        + "&UserZUID=" + Long.toString(zuid)
                        + "&EaseOfUse_Rating=" + easeOfUse
                        + "&Support_Resources_Rating=" + supportAndResources
                        + "&License_type=" + typeOfUser
                        + "&Date_field=" + formatter.format(new Date())
                        + "&Customer_needs_help=" + encodedNeedHelp
                        + "&Comments=" + encodedComment
                        + "&Email_ID=" + emailID
                        + "&Is_Anonymous=" + (isAnonymous ? "yes" : "No");
                // Posts the body over HTTPS with HttpURLConnection; setDoOutput(true) is needed
                // before the output stream can be opened.
                URL url = new URL(urlStr);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                OutputStream os = con.getOutputStream();
                os.write(queryStr.getBytes());
                os.flush();
                os.close();

                // Only status 200 counts as success. Any other code prints "Failed", while an
                // exception is rethrown below as a RuntimeException carrying only its message.
                int responseCode = con.getResponseCode();
                if (responseCode == 200) {
                    
                    LOGGER.log(Level.INFO, "Feedback submitted to creator form : {0}", new Object[]{formName});
                    response.getWriter().print("Success");
                } else {
                    response.getWriter().print("Failed");
                }
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            }
        } else if (task.trim().equalsIgnoreCase("canShowFeedBack")) {
            boolean feedbackStatus = false;
            long zuid = IAMUtil.getCurrentUser().getZUID();
            try {
                // Reads the user's creation time in milliseconds. A null result fails the
                // unboxing, the catch logs it, and the reply is false.
                long createdTimeInMS = (Long) SQLQueryAPI.getFirstValue(SQLQueryAPI.getSQLString("ZROPGetCreatedTime", new Object[][]{
                    {"ZUID", zuid},}), null);

                // admins always qualify; other users only after more than 2 days
                int days = Math.round(TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - createdTimeInMS));
                // TimeUnit.toDays truncates, so an account aged 2 days and 23 hours counts as 2
                // days and does not qualify, while one aged 3 days does.
                boolean isNonAdmin = !((IAMUtil.getCurrentUser()).isOrgAdmin()) ? (days > 2) : true;
                // The form is shown only when the user qualifies, has not submitted feedback and
                // still has CANSHOW_FEEDBACK set to true. An unset prop parses as false, which
                // keeps the form hidden.
                feedbackStatus = isNonAdmin && !Boolean.parseBoolean(ZDBUserProps.getUserProp("FEEDBACK_SUBMITTED", zuid))//status of feedback submitted
                        && Boolean.parseBoolean(ZDBUserProps.getUserProp("CANSHOW_FEEDBACK", zuid));
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "Exception while fetching userprop :{0}", new Object[]{ex.getMessage()});
            }
            // The printed result also requires METrack's connect status, so without a connection
            // the reply is always false.
            response.getWriter().print(METrack.getZCUtil().getConnectStatus() && feedbackStatus);
        } else if (task.trim().equalsIgnoreCase("fetchLicDetails")) {
            //fetch all the license usage details
            long zuId = -1;
            JsonObject json = new JsonObject();
            try {
                // Collects current and allowed counts for users, mail schedules, publish sessions,
                // workspaces and rows. Keys such as CUURECTSCH are read by the client under
                // exactly these names.
                zuId = req.getZUID();
                int currentUser = APIFactoryProvider.getZRGeneralUtil().getActiveUserCount();
                int allowedUser = ZDBPaymentAPI.getAllowedNoOfSharedUsers(zuId, req);
                int currentSch = ZDBPaymentAPI.getExistingActiveMailScheduleCount(zuId, req);
                int allowedSch = ZDBPaymentAPI.getAllowedNoOfMailSchCount(zuId, req);
                int currentSession =(int)ZROPLicenseUtil.getUsedPublishSessionCount();
                long allowedSession = ZROPLicenseUtil.getAllowedPublishCount();
                int currentWorkspace = (Integer) ZDBPaymentAPI.getExistingUserDBDetails(3, zuId, req);
                int allowedWorkspace = ZDBPaymentAPI.getAllowedNoOfDBs(zuId, req);
                long allowedRows = ZDBPaymentAPI.getAllowedNoOfRows(zuId, req);
                long currentRows = ZROPLicenseUtil.getTotalRowCount(zuId);
                json.addProperty("CURRENTUSER", currentUser);
                json.addProperty("ALLOWEDUSER", allowedUser);
                json.addProperty("CUURECTSCH", currentSch);
                json.addProperty("ALLOWEDSCH", allowedSch);
                json.addProperty("CURRENTSESSION", currentSession);
                json.addProperty("ALLOWEDSESSION", allowedSession);
                json.addProperty("CUURECTWORKSPACE", currentWorkspace);
                json.addProperty("ALLOWEDWORKSPACE", allowedWorkspace);
                json.addProperty("ALLOWEDROWS", allowedRows);
                json.addProperty("CURRENTROWS", currentRows);
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "Exception while fetching license details :{0}", new Object[]{ex.getMessage()});
            }
            // LICDETAILS is added even after a failure above, so the client gets the license text
            // along with any counts added before the error.
            json.addProperty("LICDETAILS", ZROPLicense.getInstance().toString());
            response.getWriter().print(json.toString());
        } else if (task.equalsIgnoreCase("GETDBLIST")) {
            JsonObject resultJson = new JsonObject();
            try {
                String query = SQLQueryAPI.getSQLString("ZROPGETDBList", new Object[][]{
                    {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY},
                    {"EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList()},});
                // Each row from the query holds the workspace id at index 0, its name at 1 and the
                // owner's ZUID at 2.
                ArrayList<Object[]> dbList = SQLQueryAPI.getAsListOfArray(query, null);
                ArrayList resultStrArray = new ArrayList();
                for (Object[] dbData : dbList) {
                    String[] dbDataStr = new String[4];

                    // The array sent to the client is ordered name, row count, owner display name,
                    // workspace id.
                    dbDataStr[0] = dbData[1].toString();
                    dbDataStr[1] = getRowCount((Long) dbData[0]).toString();
                    String name = IAMProxy.getInstance().getUserAPI().getUser(((Long) dbData[2]).longValue()).getDisplayName();
                    // Only the first letter of the owner's display name is upper-cased, so "alice"
                    // becomes "Alice"; an empty name makes substring throw, and the catch writes
                    // no reply.
                    dbDataStr[2] = name.substring(0, 1).toUpperCase() + name.substring(1);
                    dbDataStr[3] = dbData[0].toString();
                    resultStrArray.add(dbDataStr);
                }
                // DBLIST holds the array as a JSON string inside the object, so the client must
                // parse it a second time.
                resultJson.addProperty("DBLIST", new Gson().toJsonTree(resultStrArray).getAsJsonArray().toString());
                response.getWriter().println(resultJson);

            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "Exception while fetching db list :{0}", new Object[]{ex.getMessage()});
            }

        } else if (task.trim().equalsIgnoreCase("savebackupsettings")) {
            String type = "days";
            // Backslashes and forward slashes are both turned into the platform separator. An
            // empty directory defaults to ".." plus the separator plus "Backup".
            String directory = req.getParameter("directory");
            if (directory.length() != 0) {
                directory = directory.replace('\\', File.separatorChar);
                directory = directory.replace('/', File.separatorChar);
            } else {
                directory = ".." + File.separator + "Backup";
            }
            // An empty interval defaults to "3" days, and a retain count of "undefined" from the
            // client defaults to "1".
            String interval = req.getParameter("interval").equals("") ? "3" : req.getParameter("interval");

            String retainCount = req.getParameter("retaincount").equals("undefined") ? "1" : req.getParameter("retaincount");
            // The adminstatus flag is mapped to the values 3 for true and 4 for false, which are
            // stored as the backup task's admin status; getbackupsettings reads 3 back as true.
            int adminstatus = Boolean.parseBoolean(req.getParameter("adminstatus")) ? 3 : 4;
            response.setContentType("text/json");
            JsonObject json = new JsonObject();
            String backTime = req.getParameter("time");
            // The time is given as "HH:MM"; for example "02:30" gives 2 * 60 + 30 = 150 minutes
            // past midnight, which is what setBackupTimeAndInterval stores.
            Long hours = Long.parseLong(backTime.split(":")[0].trim());
            Long minutes = Long.parseLong(backTime.split(":")[1].trim());
            Long backupTime = 60l * hours + minutes;
            boolean status = saveBackupConfigurations(type, directory, interval, retainCount, adminstatus, backupTime);
            if (status) {
                json.addProperty("status", "success");
                json.addProperty("message", i18n.g("zrop.backup.settings.backup.notify.success"));
            } else {
                json.addProperty("status", "error");
                json.addProperty("message", i18n.g("zrop.backup.settings.backup.notify.failure"));
            }
            response.getWriter().print(json.toString());
        } else if (task.trim().equalsIgnoreCase("getbackupsettings")) {
            // Rebuilds the form from the task input properties and the schedule's calendar. The
            // stored relative directory is resolved against the working directory for display.
            Properties oldProps = getBackupConfigurations();
            response.setContentType("text/json");
            JsonObject json = new JsonObject();
            // Integer.parseInt throws if the adminstatus property is missing, and this line is
            // outside any try block.
            json.addProperty("adminstatus", Boolean.valueOf(Integer.parseInt(oldProps.getProperty("fullbackup.adminstatus")) == 3));
            // The stored directory is relative to user.dir, so it is joined to that path and shown
            // in canonical form. If that fails, the stored text is shown instead.
            File temp = new File(System.getProperty("user.dir") + File.separator + oldProps.getProperty("backup.directory"));
            try {

                json.addProperty("directory", temp.getCanonicalPath().toString());
            } catch (Exception e) {
                json.addProperty("directory", oldProps.getProperty("backup.directory"));
            }
            json.addProperty("retaincount", oldProps.getProperty("fullbackup.retaincount"));
            // getBackupSkipFrequency returns the days between runs, already raised back by one
            // from the stored skip count.
            int interval = Integer.parseInt(getBackupSkipFrequency());
            // Any interval other than 1, 3, 5, 7, 14 or 30 days is flagged as custom so the client
            // can show a free-entry field.
            boolean isCustomInterval = !(interval == 1 || interval == 3 || interval == 5 || interval == 7 || interval == 14 || interval == 30);
            json.addProperty("isCustomInterval", isCustomInterval);
            json.addProperty("interval", getBackupSkipFrequency());
            json.addProperty("intervaltype", oldProps.getProperty("fullbackup.intervaltype"));

            String backupTime = getBackupTime();
            String backupHours, backupMinutes;
            // The stored minutes are split into hours and minutes. For example 125 gives "02" and
            // "5"; hours are zero-padded to two digits but minutes are not. A lookup error shows
            // "00" for both.
            if (!backupTime.equals("Error")) {
                int timeMinutes = Integer.parseInt(backupTime);
                int hrs = timeMinutes / 60;
                int mins = timeMinutes % 60;
                backupHours = (hrs < 10 ? "0" : "") + hrs;
                backupMinutes = "" + mins;
            } else {
                backupHours = "00";
                backupMinutes = "00";
            }
            json.addProperty("backupHours", backupHours);
            json.addProperty("backupMinutes", backupMinutes);

            // The helper returns "Error!", compared here ignoring case, when no backup time is
            // found. That case shows the localized "not taken" text.
            String lastSucTime = getLastSuccessfulBackupTime();
            String lastSuccessfulBackupTime = lastSucTime.equalsIgnoreCase("error!") ? i18n.g("zrop.backup.settings.backup.notify.backup.not.taken") : lastSucTime;
            if (!lastSuccessfulBackupTime.equals(i18n.g("zrop.backup.settings.backup.notify.backup.not.taken"))) {
                DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                DateFormat targetFormat = new SimpleDateFormat("MMMM dd, yyyy HH:mm");
                try {
                    // The timestamp is reformatted from year-month-day to a month-name form. A
                    // ParseException leaves the raw text unchanged.
                    Date date = originalFormat.parse(lastSuccessfulBackupTime);
                    lastSuccessfulBackupTime = targetFormat.format(date);
                } catch (ParseException e) {
                }
            }
            // The request counts as local when the remote address starts with "127" or equals the
            // server's local address. The client uses this flag, for example, to offer the
            // server-side location picker.
            Boolean isLocalHost = (request.getRemoteAddr().split("\\.")[0].equals("127") || request.getRemoteAddr().equals(request.getLocalAddr()));
            File exampleBackupDir = new File(System.getProperty("user.dir") + File.separator + ".." + File.separator + "Backup");
            json.addProperty("lastSuccessfulBackupTime", lastSuccessfulBackupTime);
            json.addProperty("isLocalHost", isLocalHost);
            json.addProperty("examplePath", exampleBackupDir.getCanonicalPath().toString());

            response.getWriter().print(json.toString());
        } else if (task.trim().equalsIgnoreCase("openLocationPicker")) {
            JsonObject json = new JsonObject();
            // Opens a Swing folder chooser in the server process, starting at the parent of the
            // working directory. The modal dialog blocks this request thread until it is closed.
            String home = System.getProperty("user.dir");
            String dest = home + File.separator + "..";
            response.setContentType("text/json");
            File choosenDirectory;
            try {

                // In a headless JVM, JFileChooser throws HeadlessException, which the catch turns
                // into the default home/Backup directory.
                JFileChooser chooser = new JFileChooser(dest);
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.showOpenDialog(null);
                LOGGER.log(Level.WARNING, "This is inside the try block of openLocationPicker");

                choosenDirectory = chooser.getSelectedFile();
                // Cancelling the dialog leaves no selection, so the same default home/Backup
                // directory is returned.
                if (choosenDirectory == null) {
                    choosenDirectory = new File(home + File.separator + "Backup");
                }

            } catch (Exception e) {
                choosenDirectory = new File(home + File.separator + "Backup");
            }
            json.addProperty("directory", choosenDirectory.getAbsolutePath());

            response.getWriter().print(json.toString());
        }
    }

    /**
     * Runs the given update statement in a new transaction so it commits on its own. Exceptions
     * propagate to savePrimaryMail, which sets isEmailUpdated to false but continues.
     */
    private void updatePrimaryEmail(String sql) throws Exception {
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
     * POST requests are handled exactly like GET, so every task accepts either method.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.info("called with post request");
        doGet(request, response);
    }

    /**
     * Sends a test mail through the primary server (type 1) or the secondary server (type 2) and
     * turns the result or the exception into a status and message object.
     */
    private JsonObject testMailSettings(ZDBRequest req, I18NMap i18n, int type) {
        JsonObject json = new JsonObject();
        String succMsg = "zrop.mailconfig.test.primary.mail.success";
        String failMsg = "zrop.mailconfig.test.primary.mail.failure";
        // Only type 2 switches to the secondary keys; any other value keeps the primary keys.
        if (type == 2) {
            succMsg = "zrop.mailconfig.test.secondary.mail.success";
            failMsg = "zrop.mailconfig.test.secondary.mail.failure";
        }
        try {
            OPMailUtil.sendTestMail(req, type);
            json.addProperty("status", "success");
            json.addProperty("message", i18n.g(succMsg));
        } catch (ZRSimpleException ze) {
            ze.printStackTrace();
            json.addProperty("status", "error");
            json.addProperty("message", i18n.g(ze.getMessage()));
        } catch (AddressException ae) {
            ae.printStackTrace();
            json.addProperty("status", "error");
            json.addProperty("message", ae.getLocalizedMessage());
        } catch (EmailException ee) {
            ee.printStackTrace();
            json.addProperty("status", "error");
            // For an EmailException, the cause's message is preferred over the exception's own.
            // For a SendFailedException cause, the message one level deeper is used, which is the
            // server's reply.
            failMsg = ee.getCause() != null ? ee.getCause().getLocalizedMessage() : ee.getLocalizedMessage();
            if (ee.getCause() != null && ee.getCause().getClass().equals(SendFailedException.class)) {
                failMsg = ee.getCause().getCause().getLocalizedMessage();
            }
            // This exact SMTP reply, including its trailing newline, is replaced by the localized
            // primary authentication failure text, for both primary and secondary tests.
            if (failMsg.equals("535 5.7.8 Error: authentication failed: authentication failure\n")) {
                failMsg = i18n.g("zrop.mailconfig.test.primary.mail.auth.failure");
            }
            json.addProperty("message", failMsg);
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.severe(failMsg + e.toString());
            json.addProperty("status", "error");
            String addMsg = "";
            try {
                if (e.getLocalizedMessage() != null) {
                    addMsg = e.getLocalizedMessage();
                }
            } catch (Exception e1) {
                e.printStackTrace();
            }
            json.addProperty("message", i18n.g(failMsg) + ":" + addMsg);
        }
        return json;
    }

    /**
     * Saves the directory, retain count and admin status on the backup task, then the time and
     * interval on its schedule. Any exception before the schedule step returns false, and
     * otherwise the schedule step's result is returned.
     */
    private boolean saveBackupConfigurations(String type, String directory, String interval, String retaincount, int adminstatus, Long time) {
        boolean status = true;
        try {
            Path home_to_directory;

            try {
                // The directory is stored relative to the working directory. For example, user.dir
                // /opt/app/bin with directory /opt/app/Backup is stored as ../Backup. If
                // relativize throws, for instance when one path is absolute and the other
                // relative, the path is stored as given.
                Path product_home = Paths.get(System.getProperty("user.dir"));
                Path backup_directory = Paths.get(directory);
                home_to_directory = product_home.relativize(backup_directory);
            } catch (Exception e) {
                home_to_directory = Paths.get(directory);
            }

            SchedulerBean sb = new SchedulerBean();
            // Finds the backup task's input row by matching TASK_ID to the id registered for
            // "FWBackupTask"; getBackupConfigurations repeats the same lookup.
            long taskID = (Long) PersistenceUtil.getPersistence().get("Task_Input", new Criteria(new Column("Task_Input", "TASK_ID"), PersistenceUtil.getIDByNameForTask("FWBackupTask"), 0)).getFirstValue("Task_Input", "TASK_INPUT_ID");
            Properties newBackupProps = new Properties();
            // The properties always record an interval of -1 and type days, because the real
            // interval lives in the schedule's calendar set below.
            newBackupProps.setProperty("backup.directory", home_to_directory.toString());
            newBackupProps.setProperty("fullbackup.interval", "-1");
            newBackupProps.setProperty("fullbackup.intervaltype", "days");
            newBackupProps.setProperty("fullbackup.retaincount", retaincount);
            // Admin status is written before the properties and schedule. A later failure leaves
            // it changed while the method reports false.
            sb.setTaskInputAdminStatus(taskID, adminstatus);
            DbBackupTask.setBackupConfigurations(newBackupProps);

            // The schedule's result decides the return value, so a failed schedule update reports
            // failure even though the task settings were saved.
            status = setBackupTimeAndInterval(time, interval);

        } catch (Exception e) {
            status = false;
            LOGGER.log(Level.WARNING, "An error in backup configurations");
        }
        return status;
    }

    /**
     * Returns the backup task's properties plus the admin status. Any exception returns an empty
     * Properties object.
     */
    private Properties getBackupConfigurations() {
        try {
            SchedulerBean sb = new SchedulerBean();
            long taskID = (Long) PersistenceUtil.getPersistence().get("Task_Input", new Criteria(new Column("Task_Input", "TASK_ID"), PersistenceUtil.getIDByNameForTask("FWBackupTask"), 0)).getFirstValue("Task_Input", "TASK_INPUT_ID");
            int adminstatus = sb.getTaskInputAdminStatus(taskID);
            // The task's properties are passed as defaults, so getProperty falls back to them
            // while setProperty only adds local entries such as the admin status.
            Properties oldProps = new Properties(DbBackupTask.getBackupConfigurations());
            oldProps.setProperty("fullbackup.adminstatus", "" + adminstatus);
            return oldProps;
        } catch (Exception e) {
            return new Properties();
        }
    }

    /**
     * Writes the run time and the skip count into the calendar of the "FWBackupSchedule" schedule
     * and passes the updated data object to the Scheduler bean. Any exception returns false.
     */
    private boolean setBackupTimeAndInterval(long timeOfDay, String interval) {
        boolean status = true;
        try {
            Persistence p = PersistenceUtil.getPersistence();
            DataObject dao = p.getForPersonality("Schedule_Pers", new Criteria(new Column("Schedule", "SCHEDULE_NAME"), "FWBackupSchedule", 0));
            // Calendar column 4 is set to "Minutes", the unit used for the time-of-day value
            // written to column 3.
            dao.set("Calendar", 4, "Minutes");
            //timeOfDay thing, which is in minutes, like, 3:00am == 60*3+0 == 180
            dao.set("Calendar", 3, Long.valueOf(timeOfDay));
            // stored as days to skip between runs, so one less than the interval
            int intervalDays = Integer.parseInt(interval);
            // For example, an interval of "3" stores 2 and "1" stores 0. Zero or a negative
            // interval also stores 0, so it reads back as 1 day.
            if (intervalDays <= 0) {
                intervalDays = 0;
            } else {
                --intervalDays;
            }
            dao.set("Calendar", 11, Integer.valueOf(intervalDays));
            // The change is applied through Scheduler.updateSchedule with the same data object,
            // not written to persistence directly.
            Scheduler s = (Scheduler) BeanUtil.lookup("Scheduler");
            s.updateSchedule(dao);
        } catch (Exception e) {
            status = false;
        }
        return status;
    }

    /**
     * Returns the first value in calendar column 3, the backup time in minutes, as text. "Error"
     * is returned when the column has no value or the lookup throws.
     */
    private String getBackupTime() {
        try {
            Persistence p = PersistenceUtil.getPersistence();
            DataObject dao = p.getForPersonality("Schedule_Pers", new Criteria(new Column("Schedule", "SCHEDULE_NAME"), "FWBackupSchedule", 0));
            Iterator<Long> ite = dao.get("Calendar", 3);
            if (!ite.hasNext()) {
                return "Error";
            } else {
                return ite.next().toString();
            }
        } catch (Exception e) {
            return "Error";
        }
    }

    /**
     * Returns the skip count from calendar column 11 plus one, so a stored 2 reads as "3". "Error"
     * is returned if the value is missing or the lookup throws.
     */
    private String getBackupSkipFrequency() {
        try {
            Persistence p = PersistenceUtil.getPersistence();
            DataObject dao = p.getForPersonality("Schedule_Pers", new Criteria(new Column("Schedule", "SCHEDULE_NAME"), "FWBackupSchedule", 0));
            Iterator<Integer> ite = dao.get("Calendar", 11);
            if (!ite.hasNext()) {
                return "Error";
            } else {
                // A null value here throws when unboxed, and the catch turns it into "Error".
                int temp = ite.next();
                ++temp;     //converting 0 to 1 (every day)
                return "" + temp;
            }
        } catch (Exception e) {
            return "Error";
        }
    }

    /**
     * Reads the first row of the "GetLastBackupTime" query. Any failure, including an empty
     * result, returns "Error!", which getbackupsettings matches ignoring case.
     */
    private String getLastSuccessfulBackupTime() {
        try {
            String enableOnlineBackup = SQLQueryAPI.getSQLString("GetLastBackupTime");
            List lastSuccessfulTimeList = SQLQueryAPI.getAsList(enableOnlineBackup, 1, new RptSQLAdapter(null));
            String lastSuccessfulTime = lastSuccessfulTimeList.get(0).toString();
            // Everything from the first dot on is dropped, so a time ending in ":45.123" loses
            // ".123" and the date format can parse the rest.
            return lastSuccessfulTime.split("\\.")[0];
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "!!!Error in fetching last successful time" + "\nCause: ", e.getStackTrace());
            return "Error!";
        }
    }

    /**
     * Counts the rows of one workspace for the same services and excluded users as the workspace
     * list. Any failure is logged and 0 is returned.
     */
    private Long getRowCount(Long dbId) {
        Long count = 0l;
        try {
            String query = SQLQueryAPI.getSQLString("ZROPDBRowCount", new Object[][]{
                {"DBID", dbId},
                {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY},
                {"EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList()},});
            // The query returns a BigDecimal, which is narrowed with longValue.
            count = ((BigDecimal) SQLQueryAPI.getFirstValue(query, null)).longValue();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception while getting row count :{0}", new Object[]{ex.getMessage()});
        }
        return count;
    }

}
