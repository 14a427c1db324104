/*
 * Exposes one POST endpoint whose ZDBACTION parameter picks a handler, and every handler returns
 * an org.json object that doPost writes back as the JSON response body. Most handlers rebuild the
 * request as a new server-side POST to a private servlet on the same host, reusing the caller's
 * AUTHTOKEN. Those handlers then merge the inner JSON reply with a status flag and the token. On a
 * failed reply that asks for a re-login, a handler calls itself once more with its retry flag set.
 * INIT, LOGIN, SENDREQACCESSMAIL and DISABLECHAT do their work in this process through setup, mail
 * and settings helpers instead.
 */
package com.adventnet.zoho.db.onpremise.servlets;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.onpremise.settings.SettingsManager;
import com.adventnet.zoho.db.qa.InitialSetup;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.google.gson.JsonObject;
import com.zoho.reports.connector.TargetURL;

import java.io.IOException;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/** Handles the Jira plugin actions, forwarding most of them to the internal servlets,
 * and writes the result as JSON.
 */
public class ZROPJiraPluginPublicServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(ZROPJiraPluginPublicServlet.class.getName());

    private static final String LOGIN_NAME = "admin";
    private static final String PASSWORD = "admin";

    /**
     * Dispatches on ZDBACTION and always answers with a JSON body, so the request must carry
     * ZDBACTION. Each handler that forwards is started with its retry flag false, which allows
     * that handler exactly one retry of its inner call.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        JSONObject resultJson = new JSONObject();
        String action = req.getParameter("ZDBACTION");
        LOGGER.log(Level.INFO,"###ZROPJiraPluginPublicServlet invoked - Action is: {0}",action);
        // The first six action names are compared after trim(), so a value such as " INIT " still
        // matches. The last four further down are compared exactly.
        if (action.trim().equals("INIT")) {
            resultJson = init(req);
        }
        else if (action.trim().equals("LOGIN")) {
            resultJson = login(req);
        }else if (action.trim().equals("ADDORG")) {
            resultJson = addJiraOrg(req,action,false);
        }
        else if(action.trim().equals("ASSOCIATEADMINS")){
            resultJson = associateAdmins(req,action,false);
        }
        else if(action.trim().equals("MAILSETTINGS")){
            resultJson = mailSettings(req,false);
        }
        else if(action.trim().equals("STARTINTEG")) {
            resultJson = startJiraInteg(req,action,false);
        }
        else if(action.trim().equals("SHAREINFO")) {
            resultJson = getShareInfo(req,action,false);
        }
        else if(action.equals("SENDREQACCESSMAIL")) {
            resultJson = sendRequestAccessMail(req);
        }
        else if(action.equals("STOPSCHEDULE")) {
            resultJson = stopSchedule(req,action,false);
        }
        else if(action.equals("UPDATEEMAIL")) {
            resultJson = updateIAMEmailId(req,action,false);
        }else if(action.equals("DISABLECHAT")) {
            resultJson = disableChat(req);
        }
        // When no branch matched, resultJson is still the fresh empty object, so the body is the
        // two characters {}.
        resp.setContentType("application/json");
        resp.getWriter().println(resultJson);
    }

    /**
     * Runs the admin first-login step, but only once a template-populated flag has been recorded.
     * The result has status "success" only when that flag reads "true" and the login call returns
     * without throwing. Any other task value, or an empty adminUsername, skips everything and
     * returns {} with no status key.
     */
    private JSONObject init(HttpServletRequest req) {
        JSONObject resultJson = new JSONObject();
        String status = "failure";
        try {
            String task = req.getParameter("task");
            String adminusername = req.getParameter("adminUsername");
            String adminPwd = req.getParameter("adminPwd");
            String adminEmailId = req.getParameter("adminEmail");
            String language = req.getParameter("language");
            // task must be present: a missing task throws here, and the outer catch turns that
            // into a status "failure" object with no message.
            if (task.equals("loginAsAdmin") && (adminusername != null && !"".equals(adminusername))) {
                boolean isTemplatePopulated = false;
                String message = "";
                try {

                    LOGGER.log(Level.INFO,"#ZROPJiraPluginPublicServlet# - init - going to chk whether Jira Server Template has populated or not");
                    String jiraTemplateFlagKey = "Jira_Software_Server_Template_Populated";

                    // The lookup goes through ZDBUtil.getZdbSysProbValue, and only the exact
                    // string "true" counts as populated. Any other value or null leaves
                    // isTemplatePopulated false, and a thrown exception also leaves it false.
                    String jiraTemplatePopulated = ZDBUtil.getZdbSysProbValue(jiraTemplateFlagKey);

                    LOGGER.log(Level.INFO,"#ZROPJiraPluginPublicServlet# - init - Jira Template Populated : {0}",jiraTemplatePopulated);
                    if("true".equals(jiraTemplatePopulated)){
                        isTemplatePopulated = true;
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE,"#ZROPJiraPluginPublicServlet# - init - Problem in checking isTempDBPopulated..{0}",e.getMessage());
                    message = "Template poulation failed";
                }
                // Both a failed flag lookup and a flag that is not "true" end here with the same
                // "Template poulation failed" message and status "failure". The login step is
                // never attempted in either case.
                if (isTemplatePopulated) {
                    try {
                        LOGGER.log(Level.INFO,"#ZROPJiraPluginPublicServlet# - init - loginAsAdmin called..");
                        // The admin credentials, email and language from the request are passed to
                        // InitialSetup along with the "/ZDBHome.cc?" path. Success is judged only
                        // by the absence of an exception.
                        InitialSetup.invokeActionForAPlusPlugin("/ZDBHome.cc?", adminusername, adminPwd, adminEmailId, language, req);
                        status = "success";
                        message = "Login action success";
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE,"#ZROPJiraPluginPublicServlet# - init - Problem in invoke login actionForAPlusPlugin call..{0}",
                                e.getMessage());
                        message = "Login action failed";
                    }
                }else {
                    message = "Template poulation failed";
                }

                // status and message are written only inside the loginAsAdmin branch, which is why
                // a non-matching task returns an empty object.
                resultJson.put("status", status);
                resultJson.put("message", message);
            }
        }
        catch(Exception e) {
            // Reached for exceptions thrown outside the inner try blocks, such as a null task.
            // status is still "failure" at this point, because no success assignment could have
            // run.
            resultJson.put("status", status);
            LOGGER.log(Level.SEVERE,"#ZROPJiraPluginPublicServlet# - init - Problem in invoking ZROPJiraInitServlet. Error:{0} Trace:{1}",new Object[]{e.getMessage(),e});
        }
        return resultJson;
    }

    /**
     * Exchanges the USERNAME and PASSWORD parameters for a token through
     * InitialSetup.createAuthToken. The forwarding actions then send that token as AUTHTOKEN.
     */
    private JSONObject login(HttpServletRequest req) {
        JSONObject resultJson = new JSONObject();
        try {
            String username = req.getParameter("USERNAME");
            String password = req.getParameter("PASSWORD");


            // Any exception, including one for bad or missing credentials, skips the two puts
            // below. The result then has status "failure" and no token key.
            String authToken = InitialSetup.createAuthToken(username,password);
            resultJson.put("status","success");
            resultJson.put("token", authToken);
            LOGGER.log(Level.INFO, "###ZROPJiraPluginPublicServlet - login - executed successfully.");
        }
        catch(Exception e) {
            resultJson.put("status","failure");
            LOGGER.log(Level.SEVERE, "###ZROPJiraPluginPublicServlet - login - Error in login task. Stacktrace: {0}", e);
        }
        return resultJson;
    }

    /**
     * Forwards ADDORG to the private servlet on the same host, sending the action, the caller's
     * token and the fixed "reportsapi" scope. isGenAuthToken is false on the first call and true
     * on the single retry. The same shape repeats in the other forwarding handlers.
     */
    private JSONObject addJiraOrg(HttpServletRequest req,String action,boolean isGenAuthToken) throws IOException {
        String authToken = req.getParameter("AUTHTOKEN");
        JSONObject returnJson = new JSONObject();
        try {
            int port = ZDBUtil.getPort(false);
            LOGGER.log(Level.INFO,"###PORT: {0}",port);
            String url1 = "http://"+req.getServerName() + ":"+port + "/ZROPJiraPluginPrivateServlet";
            TargetURL url = new TargetURL(url1, TargetURL.Method.POST);
            url.addParam("ZDBACTION",action, false, false, false);
            url.addParam("authtoken", authToken, false, false, false);
            url.addParam("scope","reportsapi", false, false, false);
            // execute() returns the HTTP status code. Only 200 is treated as success, and every
            // other code goes to the re-login check.
            int status = url.execute();
            if (status == 200) {
                String result = url.getResponseAsString();
                // The inner reply must be a JSON object, or the parse throws into the catch below.
                // status and AUTHTOKEN are put after parsing, so they overwrite any keys of the
                // same name in the inner reply.
                returnJson = new JSONObject(result);
                returnJson.put("status","success");
                returnJson.put("AUTHTOKEN", authToken );
                LOGGER.log(Level.INFO, "###ZROPJiraPluginPublicServlet - addJiraOrg - servlet invoked. Result Json is: {0}",returnJson.toString());
            }else {
                String response = url.getResponseAsString();
                // The retry runs only on the first attempt and only when the error body contains
                // the re-login text. The nested call reads AUTHTOKEN from the same request, so it
                // sends identical parameters, and its result replaces returnJson. Because the
                // nested call passes true, there is never more than one retry.
                if (!isGenAuthToken && response.contains("You need to (re)login to perform this operation")) {
                    LOGGER.log(Level.INFO,"###ZROPJiraPluginPublicServlet - addJiraOrg - AuthToken is invalid. Going to try the API again.");
                        returnJson = addJiraOrg(req,action,true);
                }else{
                    returnJson.put("status","failure");
                    LOGGER.log(Level.SEVERE, "###ZROPJiraPluginPublicServlet - addJiraOrg - servlet invoke failed. Status code is: {0}", status);
                }
            }

            return returnJson;
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE,"###ZROPJiraPluginPublicServlet - addJiraOrg - Error in : Stacktrace: {0}",e);
            returnJson.put("status","failure");
            return returnJson;
        }
    }

    /**
     * Forwards ASSOCIATEADMINS to the private servlet with ORGID and two comma-joined email lists.
     * It follows the same 200 and single-retry rules as addJiraOrg.
     */
    private JSONObject associateAdmins(HttpServletRequest req, String action,boolean isGenAuthToken) {
        JSONObject resJson = new JSONObject();
        String authToken = req.getParameter("AUTHTOKEN");
        String urlString;
        try {
            String  response;
            String orgId = req.getParameter("ORGID");
            // getParameter is checked first so that an absent parameter yields null rather than an
            // array. getParameterValues then collects every repeated ADDEMAILS or REMOVEEMAILS
            // value.
            String[] addEmailIds = (req.getParameter("ADDEMAILS")!=null) ? req.getParameterValues("ADDEMAILS"):null;
            String[] removeEmailIds =  (req.getParameter("REMOVEEMAILS")!=null) ? req.getParameterValues("REMOVEEMAILS"):null;
            // Repeated values are flattened for the inner call. For example, ADDEMAILS=a and
            // ADDEMAILS=b become "a,b", and an absent list becomes "", so the inner servlet always
            // receives both parameters.
            String addEmailIdsCommaSep = (addEmailIds != null) ? String.join(",",addEmailIds) : "";
            String removeEmailIdsCommaSep = (removeEmailIds != null) ? String.join(",",removeEmailIds) : "";
            int port = ZDBUtil.getPort(false);
            urlString = "http://"+req.getServerName() + ":"+port + "/ZROPJiraPluginPrivateServlet";

            TargetURL url = new TargetURL(urlString, TargetURL.Method.POST);
            LOGGER.log(Level.INFO, "###ZROPJiraPluginPublicServlet - associateAdmins - URL is: {0} OrgId: {1} AddEmailIds: {2} RemoveEmailIds: {3}",new Object[]{url,orgId,addEmailIdsCommaSep,removeEmailIdsCommaSep});

            url.addParam("ZDBACTION",action, false, false, false);
            url.addParam("authtoken", authToken, false, false, false);
            url.addParam("scope","reportsapi", false, false, false);
            url.addParam("ORGID",orgId, false, false, false);
            url.addParam("ADDEMAILS",addEmailIdsCommaSep, false, false, false);
            url.addParam("REMOVEEMAILS",removeEmailIdsCommaSep, false, false, false);

            int status = url.execute();
            if (status == 200) {
                response = url.getResponseAsString();
                // The inner reply is parsed first, and status and AUTHTOKEN are then added on top
                // of it.
                resJson = new JSONObject(response);
                resJson.put("status","success");
                resJson.put("AUTHTOKEN", authToken);
                LOGGER.log(Level.INFO, "###ZROPJiraPluginPublicServlet - associateAdmins - servlet invoked. Result json is: {0}",resJson.toString());
            }else {
                response = url.getResponseAsString();
                // Same one-shot retry as addJiraOrg: the nested call rebuilds both lists from the
                // same request and sends them again unchanged.
                if (!isGenAuthToken && response.contains("You need to (re)login to perform this operation")) {
                    LOGGER.log(Level.INFO,"###ZROPJiraPluginPublicServlet - associateAdmins - AuthToken is invalid. Going to try the API again.");
                        resJson = associateAdmins(req,action,true);
                }else {
                    resJson.put("status", "failure");
                    LOGGER.log(Level.SEVERE, "###ZROPJiraPluginPublicServlet - associateAdmins - servlet invoke failed. Status is: {0}",status);
                }
            }
            return resJson;
        }
        catch (Exception e) {
            resJson.put("status", "failure");
            LOGGER.log(Level.SEVERE, "###ZROPJiraPluginPublicServlet - associateAdmins - Error in ZROPJiraAssociateAdminsPublicServlet - stacktrace: {0}", e);
            return resJson;
        }
    }

    /**
     * Proxies mail-server settings to the ZROPBackEndAdminConfig servlet rather than the private
     * plugin servlet. The task parameter decides which fields are copied, and the reply rules
     * match addJiraOrg.
     */
    private JSONObject mailSettings(HttpServletRequest req, boolean isGenAuthToken) {

        String task = "";
        JSONObject returnJson = new JSONObject();
        String authToken = req.getParameter("AUTHTOKEN");
        try {
            int port = ZDBUtil.getPort(false);
            // task is read inside the try, so a missing task makes equalsIgnoreCase throw below.
            // The catch then returns a failure object that logs task as null.
            task = req.getParameter("task");
            String urlString = "http://"+req.getServerName() + ":"+port + "/ZROPBackEndAdminConfig";
            TargetURL url = new TargetURL(urlString, TargetURL.Method.POST);
            LOGGER.log(Level.INFO, "###ZROPJiraPluginPublicServlet - mailSettings -  task is: {0} and URL is: {1}",new Object[]{task,url});

            // Saving and testing share one parameter set, and task is matched case-insensitively.
            // Only the primary server fields (suffix 1) are copied from the request, and secondary
            // is always sent as "false".
            if (task.equalsIgnoreCase("savemail") || task.equalsIgnoreCase("TestPrimaryMailServer")) {
                url.addParam("authtoken", authToken, false, false, false);
                url.addParam("scope","reportsapi", false, false, false);
                url.addParam("task",task, false, false, false);
                url.addParam("adminemailid",req.getParameter("adminemailid"), false, false, false);
                url.addParam("language",req.getParameter("language"), false, false, false);
                url.addParam("host1",req.getParameter("host1"), false, false, false);
                url.addParam("port1",req.getParameter("port1"), false, false, false);
                url.addParam("adminEmail1",req.getParameter("adminEmail1"), false, false, false);
                url.addParam("isauth1",req.getParameter("isauth1"), false, false, false);
                url.addParam("username1",req.getParameter("username1"), false, false, false);
                url.addParam("password1",req.getParameter("password1"), false, false, false);
                url.addParam("isTLS1",req.getParameter("isTLS1"), false, false, false);
                url.addParam("isSSL1",req.getParameter("isSSL1"), false, false, false);
                url.addParam("secondary","false", false, false, false);
            }else if(task.equalsIgnoreCase("getmaildata")){
                url.addParam("authtoken", authToken, false, false, false);
                url.addParam("scope","reportsapi", false, false, false);
                url.addParam("task","maildata", false, false, false);
                url.addParam("adminemailid",req.getParameter("adminemailid"), false, false, false);
                url.addParam("language",req.getParameter("language"), false, false, false);
            }
            // Any other task value adds no parameters at all, yet the POST is still executed, with
            // no token.
            int status = url.execute();
            if (status == 200) {
                String result = url.getResponseAsString();
                returnJson = new JSONObject(result);
                returnJson.put("status","success");
                returnJson.put("AUTHTOKEN", authToken);
                LOGGER.log(Level.INFO, "###ZROPJiraPluginPublicServlet - mailSettings - servlet invoked successfully for Action: {0}. Response is: {1}",new Object[]{task,returnJson.toString()});
            }else {
                String response = url.getResponseAsString();
                if (!isGenAuthToken && response.contains("You need to (re)login to perform this operation")) {
                    LOGGER.log(Level.INFO,"###ZROPJiraPluginPublicServlet - mailSettings - AuthToken is invalid. Going to try the API again.");
                        // The nested call reads task and every mail field again from the same
                        // request, so the retry sends the same form.
                        returnJson = mailSettings(req,true);
                }else {
                    returnJson.put("status", "failure");
                    LOGGER.log(Level.SEVERE, "###ZROPJiraPluginPublicServlet - mailSettings - servlet invoke failed for Action: {0}",task);
                }
            }
            return returnJson;
        }
        catch (Exception e) {
            returnJson.put("status", "failure");
            LOGGER.log(Level.SEVERE, "###ZROPJiraPluginPublicServlet - mailSettings - Error in Action: {0} Stacktrace: {1}",new Object[]{task,e.getMessage()});
            return returnJson;
        }
    }

    /**
     * Reports whether USEREMAIL may view the shared data, along with that user's zuid. Only the
     * hasPermission value is taken from the inner reply, and the rest of that reply is dropped.
     */
    private JSONObject getShareInfo(HttpServletRequest req, String action,boolean isGenAuthToken) {
        JSONObject shareInfoJson = new JSONObject();
        String userEmail = req.getParameter("USEREMAIL");


        String authToken = req.getParameter("AUTHTOKEN");
        try {
            int port = ZDBUtil.getPort(false);
            // The zuid is resolved before any HTTP call. If the lookup throws, no request is sent
            // and the result is a plain failure.
            long zuid = ZDBZIDUtil.getZUIDFromEmailId(userEmail);
            String urlString = "http://"+req.getServerName() + ":"+port + "/ZROPJiraPluginPrivateServlet";
            TargetURL url = new TargetURL(urlString,TargetURL.Method.POST);
            LOGGER.log(Level.INFO, "###ZROPJiraPluginPublicServlet - getShareInfo -  Action is: {0} and URL is: {1}",new Object[]{action,url});
            url.addParam("ZDBACTION",action, false, false, false);
            url.addParam("authtoken", authToken, false, false, false);
            url.addParam("scope","reportsapi", false, false, false);
            url.addParam("USEREMAIL", userEmail, false, false, false);
            int status = url.execute();
            if (status == 200) {
                String response = url.getResponseAsString();
                // CRLF pairs are stripped from the reply before it is parsed as JSON.
                response = response.replace("\r\n", "");
                JSONObject hasViewPermission = new JSONObject(response);
                shareInfoJson.put("status","success");
                shareInfoJson.put("zuid",zuid);
                // JSONObject.get throws when hasPermission is absent. The catch then turns an
                // otherwise successful 200 reply into status "failure".
                shareInfoJson.put("hasViewPermission",hasViewPermission.get("hasPermission"));
                shareInfoJson.put("AUTHTOKEN",authToken);
                LOGGER.log(Level.INFO, "###ZROPJiraPluginPublicServlet - getShareInfo - servlet invoked. Result Json is: {0}",shareInfoJson.toString());
            }else {
                String response = url.getResponseAsString();
                if (!isGenAuthToken && response.contains("You need to (re)login to perform this operation")) {
                    LOGGER.log(Level.INFO,"###ZROPJiraPluginPublicServlet - getShareInfo - AuthToken is invalid. Going to try the API again.");
                        shareInfoJson = getShareInfo(req,action,true);
                }else {
                    shareInfoJson.put("status","failure");
                    LOGGER.log(Level.SEVERE, "###ZROPJiraPluginPublicServlet - getShareInfo - servlet invoke failed. Status is: {0}",status);
                }
            }
            return shareInfoJson;
        }
        catch (Exception e) {
            shareInfoJson.put("status","failure");
            LOGGER.log(Level.SEVERE, "###ZROPJiraPluginPublicServlet - getShareInfo - Error in task. Stacktrace: {0}", e);
            return shareInfoJson;
        }
    }

    /**
     * Starts the data sync by forwarding the connection details to the private servlet, together
     * with a fixed module list, schedule, cleanup and workspace name and description. Only the
     * token, auth mode, account, service and the admin's time zone come from the request.
     */
    private JSONObject startJiraInteg(HttpServletRequest req,String action,boolean isGenAuthToken) {
        JSONObject resJson = new JSONObject();
        String authToken = req.getParameter("AUTHTOKEN");
        try {
            String authMode = req.getParameter("AUTH_MODE");
            String adminEmail = req.getParameter("ADMINEMAIL");
            String account = req.getParameter("ACCOUNT");
            String token = req.getParameter("TOKEN");
            String service = req.getParameter("SERVICE");


            int  status;
            String response;
            int port = ZDBUtil.getPort(false);
            String urlString = "http://"+req.getServerName() + ":"+port + "/ZROPJiraPluginPrivateServlet";
            TargetURL url = new TargetURL(urlString, TargetURL.Method.POST);
            // The admin's stored zone ID is turned into a short standard-time name, because
            // daylight is false. For example, "America/New_York" gives "EST". Java's TimeZone maps
            // an unknown ID to GMT, so an unrecognised zone still sends a value.
            String userTimeZone = ZDBZIDUtil.getUserTimeZone(adminEmail);
            String displayTimeZone = (TimeZone.getTimeZone(userTimeZone)).getDisplayName(false, TimeZone.SHORT);
            LOGGER.log(Level.INFO, "###ZROPJiraPluginPublicServlet - startJiraInteg - URL is: {0} Timezone is: {1} ZDBACTION is:{2}",new Object[]{url,displayTimeZone,action});

            url.addParam("ZDBACTION",action, false, false, false);
            url.addParam("authtoken", authToken, false, false, false);
            url.addParam("AUTH_MODE",authMode, false, false, false);
            url.addParam("ACCOUNT",account, false, false, false);
            // Only TOKEN is run through EARUtil.encrypt before it is sent. Every other field goes
            // across unchanged.
            url.addParam("TOKEN", EARUtil.encrypt(token), false, false, false);
            url.addParam("SERVICE",service, false, false, false);
            url.addParam("scope", "reportsapi", false, false, false);
            // The selected modules are sent as a literal JSON array string, so changing which
            // modules are synced means editing this string.
            url.addParam("ZOHO_SELECTED_MODULES","[\"Software Issues\",\"Linked Software Issues Mapping\",\"Software Worklogs\",\"Software Projects\",\"Software Versions\",\"Software Components\",\"Software Issue Types\",\"Software Users\",\"Software Fix Versions\",\"Affected Software Versions\",\"Software Components and Issue Mapping\",\"Sprints\",\"Sprints Mapping\",\"Software Projects vs Users\",\"Software Custom Fields\",\"Date\",\"Timekey\"]", false, false, false);
            url.addParam("SCHTIMEZONE",displayTimeZone, false, false, false);
            // The schedule interval and the cleanup value are fixed literals here, not request
            // parameters.
            url.addParam("SCHEDULETIME","30_minutes", false, false, false);
            url.addParam("CLEANUPMONTHS","12", false, false, false);
            url.addParam("DATABASENAME","Jira Software Analytics", false, false, false);
            url.addParam("DATABASEDESC","Jira Software Analytics workspace providing insightful reports and dashboards on the data collected.", false, false, false);
            status = url.execute();
            if(status == 200) {
                response = url.getResponseAsString();
                LOGGER.log(Level.INFO, "###ZROPJiraPluginPublicServlet - startJiraInteg - http response is: {0}",response);
                resJson = new JSONObject(response);
                resJson.put("status","success");
                resJson.put("AUTHTOKEN",authToken);
                LOGGER.log(Level.INFO, "###ZROPJiraPluginPublicServlet - startIntegration - servlet invoked. Result json is: {0}",resJson);
            }else {
                response = url.getResponseAsString();
                if (!isGenAuthToken && response.contains("You need to (re)login to perform this operation")) {
                    LOGGER.log(Level.INFO,"###ZROPJiraPluginPublicServlet - startJiraInteg - AuthToken is invalid. Going to try the API again.");
                        // The retry recomputes the time zone and encrypts the token again from the
                        // same request before resending.
                        resJson = startJiraInteg(req,action,true);
                }else {
                    resJson.put("status", "failure");
                    LOGGER.log(Level.SEVERE,"###ZROPJiraPluginPublicServlet - startJiraInteg - servlet invoke failed. Status is: {0}",status);
                }
            }
            return resJson;
        }
        catch (Exception e) {
            resJson.put("status","failure");
            LOGGER.log(Level.SEVERE,"###ZROPJiraPluginPublicServlet  - startJiraInteg - Error in the task. Stacktrace: {0}",e);
            return resJson;
        }
    }

    /**
     * Emails the configured admin to ask for access on behalf of the current user. The result
     * reports whether mail is configured and whether a mail was sent. Both flags are the strings
     * "true" or "false", not JSON booleans.
     */
    private JSONObject sendRequestAccessMail(HttpServletRequest req) {
        JSONObject resultJson = new JSONObject();
        try {
            LOGGER.log(Level.INFO,"###ZROPJiraPluginPublicServlet - sendRequestAccessMail - task started.");
            // When mail is not configured, status is still "success"; callers must read
            // isMailSaved to tell this case apart.
            if (APIFactoryProvider.getZRMailAPI().isMailConfigured()) {
                LOGGER.log(Level.INFO,"###ZROPJiraPluginPublicServlet - sendRequestAccessMail - Mail settings saved. Going to send request access mail.");
                resultJson.put("isMailSaved","true");
                String adminEmailId = OPMailUtil.getAdminEmailId();
                // The requesting user's address is taken from the ZDBRequest wrapper, not from a
                // request parameter.
                ZDBRequest zdbRequest = new ZDBRequestHttpImpl(req);
                String userEmailId = zdbRequest.getEmailId();
                LOGGER.log(Level.INFO,"###ZROPJiraPluginPublicServlet - sendRequestAccessMail - To: {0} From: {1}",new Object[]{adminEmailId,userEmailId});
                String sub = I18NAPI.get(zdbRequest).g("zrop.conn.jiraplugin.reqaccess.mailsub");
                // Subject and body come from i18n keys in the request's locale, and the body is
                // formatted with the user's email as its argument.
                String body = I18NAPI.get(zdbRequest).f("zrop.conn.jiraplugin.reqaccess.mailcontent", new Object[]{userEmailId});
                // isMailSent is set to "true" only after send returns, so a send that throws
                // leaves status "failure" with isMailSent "false".
                OPMailUtil.send(sub, body, adminEmailId, userEmailId, adminEmailId, true, true, null, null);
                resultJson.put("status","success");
                resultJson.put("isMailSent","true");
            }else {
                LOGGER.log(Level.INFO,"###ZROPJiraPluginPublicServlet - sendRequestAccessMail - Mail setting is not saved.");
                resultJson.put("status","success");
                resultJson.put("isMailSaved","false");
                resultJson.put("isMailSent","false");
            }
            LOGGER.log(Level.INFO,"###ZROPJiraPluginPublicServlet - sendRequestAccessMail - task executed. Result Json: {0}",resultJson.toString());
        }
        catch (Exception ex) {
            resultJson.put("status","failure");
            resultJson.put("isMailSent","false");
            LOGGER.log(Level.SEVERE,"###ZROPJiraPluginPublicServlet - sendRequestAccessMail - task failed. Reason: {0} Result Json: {1} Trace: {2}",new Object[]{ex.getMessage(),resultJson.toString(),ex});
        }
        return resultJson;
    }

    /**
     * Forwards STOPSCHEDULE with the DBID to the private servlet, using the same single re-login
     * retry as the other forwarding handlers.
     */
    private JSONObject stopSchedule(HttpServletRequest req, String action,boolean isGenAuthToken) {
        String authToken = req.getParameter("AUTHTOKEN");
        JSONObject returnJson = new JSONObject();
        try {
            int port = ZDBUtil.getPort(false);
            String urlString = "http://"+req.getServerName() + ":"+port + "/ZROPJiraPluginPrivateServlet";
            TargetURL url = new TargetURL(urlString, TargetURL.Method.POST);
            String dbId = req.getParameter("DBID");
            url.addParam("ZDBACTION",action, false, false, false);
            url.addParam("authtoken", authToken, false, false, false);
            url.addParam("scope","reportsapi", false, false, false);
            url.addParam("DBID", dbId, false, false, false);
            int status = url.execute();
            if (status == 200) {
                String result = url.getResponseAsString();
                // On success only AUTHTOKEN is added to the reply. The caller sees whatever status
                // keys the inner servlet returned, with no "success" put here.
                returnJson = new JSONObject(result);
                returnJson.put("AUTHTOKEN", authToken );
                LOGGER.log(Level.INFO, "###ZROPJiraPluginPublicServlet - stopSchedule - servlet invoked. Result Json is: {0}",returnJson.toString());
            }else {
                String response = url.getResponseAsString();
                if (!isGenAuthToken && response.contains("You need to (re)login to perform this operation")) {
                    LOGGER.log(Level.INFO,"###ZROPJiraPluginPublicServlet - stopSchedule - AuthToken is invalid. Going to try the API again.");
                        returnJson = stopSchedule(req,action,true);
                }else {
                    returnJson.put("status", "failure");
                    LOGGER.log(Level.SEVERE, "###ZROPJiraPluginPublicServlet - stopSchedule - servlet invoke failed. Status code is: {0}", status);
                }
            }
            return returnJson;
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE,"###ZROPJiraPluginPublicServlet - stopSchedule - Error in : Stacktrace: {0}",e);
            returnJson.put("status","failure");
            return returnJson;
        }
    }

    /**
     * Forwards UPDATEEMAIL with a numeric ZUID and the new address. On success it adds only
     * AUTHTOKEN to the inner reply, like stopSchedule.
     */
    private JSONObject updateIAMEmailId(HttpServletRequest req, String action,boolean isGenAuthToken) {
        String authToken = req.getParameter("AUTHTOKEN");
        JSONObject returnJson = new JSONObject();
        try {
            int port = ZDBUtil.getPort(false);
            String urlString = "http://"+req.getServerName() + ":"+port + "/ZROPJiraPluginPrivateServlet";
            TargetURL url = new TargetURL(urlString, TargetURL.Method.POST);
            // The ZUID is parsed before any call, so a missing or non-numeric value throws into
            // the catch and yields "failure" without contacting the servlet.
            long zuId = Long.parseLong(req.getParameter("ZUID"));
            String newEmailId = req.getParameter("NEWEMAILID");
            url.addParam("ZDBACTION",action, false, false, false);
            url.addParam("authtoken", authToken, false, false, false);
            url.addParam("scope","reportsapi", false, false, false);
            // The value sent is the re-printed number rather than the raw text, so "007" goes out
            // as "7" and "+42" as "42".
            url.addParam("ZUID", Long.toString(zuId), false, false, false);
            url.addParam("NEWEMAILID", newEmailId, false, false, false);
            int status = url.execute();
            if (status == 200) {
                String result = url.getResponseAsString();
                returnJson = new JSONObject(result);
                returnJson.put("AUTHTOKEN", authToken );
                LOGGER.log(Level.INFO, "###ZROPJiraPluginPublicServlet - updateIAMEmailId - servlet invoked. Result Json is: {0}",returnJson.toString());
            }else {
                String response = url.getResponseAsString();
                if (!isGenAuthToken && response.contains("You need to (re)login to perform this operation")) {
                    LOGGER.log(Level.INFO,"###ZROPJiraPluginPublicServlet - updateIAMEmailId - AuthToken is invalid. Going to try the API again.");
                        returnJson = updateIAMEmailId(req,action,true);
                }else {
                    returnJson.put("status", "failure");
                    LOGGER.log(Level.SEVERE, "###ZROPJiraPluginPublicServlet - updateIAMEmailId - servlet invoke failed. Status code is: {0}", status);
                }
            }
            return returnJson;
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE,"###ZROPJiraPluginPublicServlet - updateIAMEmailId - Error occurred. Reason: {0} Stacktrace: {1}",new Object[]{e.getMessage(),e});
            returnJson.put("status","failure");
            return returnJson;
        }
    }

    /**
     * Turns off the chat setting by saving "false" under zrop.chat.js.enabled through the advanced
     * settings manager. Unlike the other handlers it has no try/catch, so an exception here leaves
     * doPost without writing a JSON body.
     */
    private JSONObject disableChat(HttpServletRequest req) {
        LOGGER.log(Level.INFO,"###ZROPJiraPluginPublicServlet - DisableChat task started");
        ZDBRequest zdbRequest = new ZDBRequestHttpImpl(req);
        I18NMap i18n = I18NAPI.get(zdbRequest);
        // The settings manager receives the request's I18NMap and returns a Gson JsonObject.
        JsonObject gson = SettingsManager.getAdvSettingsManager().saveAdvancedSetting("zrop.chat.js.enabled", "false",i18n);

        // The Gson result is serialised and parsed again into an org.json object, because doPost
        // writes org.json values.
        JSONObject returnJson = new JSONObject(gson.toString());
        LOGGER.log(Level.INFO, "###ZROPJiraPluginPublicServlet - DisableChat task executed. Result is: {0}",returnJson.toString());
        return returnJson;
    }
}
