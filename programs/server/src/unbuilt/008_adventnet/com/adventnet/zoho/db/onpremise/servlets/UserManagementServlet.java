/*
 * Serves user-administration requests for the on-premise server over HTTP by switching on the TASK
 * parameter and handing the work to ZROPUserMgmtHandler and a few utility classes. POST tasks
 * change state: adding, deleting, activating and deactivating users, granting or revoking access,
 * password and profile changes, CSV user import and editing user details. Each POST task ends in
 * one JSON reply with a status, a code and a localized message. GET tasks read state, such as mail
 * configuration, user and sharing lists, usage and license checks, or stream CSV downloads, and
 * each branch writes its own output. CSV import spans several calls: getFirstRowOfCSV clears the
 * session's earlier import object, proceedImportUsers reads the addresses, and importUsers reports
 * through request attributes that the servlet copies into its reply.
 */
package com.adventnet.zoho.db.onpremise.servlets;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.TicketManager;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense;
import com.adventnet.zoho.db.onpremise.server.general.ZROPGeneralUtil;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.session.OneAuthUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPConstants;
import com.adventnet.zoho.db.onpremise.settings.ZROPIAMHandler;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtException;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.payments.ZDBPricingController;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zoho.reports.connector.ConnectorUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implementing ZROPConstants lets the body name ZropCodeMessage without qualifying it, as the
 * add-user branch does; the qualified and unqualified forms used side by side refer to the same
 * constants.
 */
public class UserManagementServlet extends HttpServlet implements ZROPConstants {

    private static final long        serialVersionUID = 1L;
    private static final Logger      LOGGER           = Logger.getLogger(UserManagementServlet.class.getName());
    private static String            home             = System.getProperty("server.home");

    /**
     * Task names are compared case-sensitively except changepwd. Successful branches fall through
     * to the shared success status and the single write at the end. An EDITUSERDETAILS failure
     * writes its own reply and returns. An unknown task throws a ServletException that none of the
     * three catch clauses handle, so it leaves the method without any JSON being written.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {

        // Several branches replace this object with one returned by the handler, so every property
        // is added after that assignment; anything added earlier would be lost.
        JsonObject resultJson = new JsonObject();
        ZDBRequest zdbRequest = new ZDBRequestHttpImpl(req);
        I18NMap i18n = I18NAPI.get(zdbRequest);
        String task = zdbRequest.getParam("TASK");
        String succMsg;
        String[] emailIds;
        try {
            ZROPUserMgmtHandler zropUserMgmtHandler = ZROPUserMgmtHandler.getInstance();
            if (task.equals("addZropUser")) {
                succMsg = i18n.g(ZropCodeMessage.ZROP_USER_ADD_SUCCESS.getMessage());
                emailIds = zdbRequest.getParameterValues("EMAILIDS");
                String zdbAction = zdbRequest.getParameter("ZDBACTION");
                // ORGID is parsed before the users are added. A value of -1 is reported as
                // fromSsoConfig false; any other value is reported as true and echoed as orgId.
                Long fromSso = Long.parseLong(zdbRequest.getParameter("ORGID"));
                // The count comes from addUsers, so NoOfAddedUsers can differ from the number of
                // addresses sent.
                int result = zropUserMgmtHandler.addUsers(zdbRequest, emailIds, zdbAction);
                String emailIdsStr = Arrays.toString(emailIds);
                emailIdsStr = emailIdsStr.replace("[", "").replace("]", "").replace(", ", ",");
                resultJson.addProperty("addedUsers", emailIdsStr);
                resultJson.addProperty("NoOfAddedUsers", result);
                try{
                 resultJson.addProperty("orgId", fromSso.toString());
                 resultJson.addProperty("fromSsoConfig", fromSso != -1L);   
                }catch(Exception e){
                    e.printStackTrace();
                }
                // Sets the feedback flag for each address. A failure for one address is only
                // logged, so the remaining addresses are still flagged and the success reply is
                // still sent.
                for (String emailid : emailIds) {
                    try {
                        ZROPUtil.addFeedBackFlag(ZDBZIDUtil.getZUIDFromEmailId(emailid));
                    }
                    catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception while addding userprops:::{0}", e);
                    }
                }
                resultJson.addProperty("SuccessCode", ZROPConstants.ZropCodeMessage.ZROP_USER_ADD_SUCCESS.getCode());
                resultJson.addProperty("message", succMsg);
            }
            else if (task.equals("deleteZropUser")) {
                String[] commaSeparatedEmailIds = zdbRequest.getParameterValues("EMAILIDS");
                // deleteUsers builds the reply object itself; the servlet only adds the success
                // code and the localized message to it.
                resultJson = zropUserMgmtHandler.deleteUsers(zdbRequest, commaSeparatedEmailIds);
                resultJson.addProperty("SuccessCode", ZROPConstants.ZropCodeMessage.ZROP_USER_DELETE_SUCCESS.getCode());
                resultJson.addProperty("message", i18n.g(ZropCodeMessage.ZROP_USER_DELETE_SUCCESS.getMessage()));

            }
            else if (task.equals("activateZropUser")) {
                String[] commaSeparatedEmailIds = (zdbRequest.getParameterValues("EMAILIDS") != null) ? zdbRequest.getParameterValues("EMAILIDS") : (zdbRequest.getAttribute("EMAILIDS").toString().split(","));
                resultJson = zropUserMgmtHandler.activateUser(zdbRequest, commaSeparatedEmailIds);
                resultJson.addProperty("SuccessCode", ZROPConstants.ZropCodeMessage.ZROP_USER_ACTIVATE_SUCCESS.getCode());
                resultJson.addProperty("message", i18n.g(ZropCodeMessage.ZROP_USER_ACTIVATE_SUCCESS.getMessage()));

            }
            else if (task.equals("deActivateZropUser")) {
                String[] commaSeparatedEmailIds = (zdbRequest.getParameterValues("EMAILIDS") != null) ? zdbRequest.getParameterValues("EMAILIDS") : (zdbRequest.getAttribute("EMAILIDS").toString().split(","));
                resultJson = zropUserMgmtHandler.deActivateUser(zdbRequest, commaSeparatedEmailIds);
                // Runs only after deActivateUser returns, so sign-out happens for users whose
                // deactivation did not throw.
                OneAuthUtil.signoutUsersByZDBRequest(zdbRequest);
                resultJson.addProperty("SuccessCode", ZROPConstants.ZropCodeMessage.ZROP_USER_DEACTIVATE_SUCCESS.getCode());
                resultJson.addProperty("message", i18n.g(ZropCodeMessage.ZROP_USER_DEACTIVATE_SUCCESS.getMessage()));

            }
            else if (task.equals("REMOVEZROPUSERFROMDB")) {
                // removeUserFromDB reads its input from the request itself and returns nothing, so
                // the reply holds only the code and the message.
                zropUserMgmtHandler.removeUserFromDB(zdbRequest);
                resultJson.addProperty("SuccessCode", ZropCodeMessage.ZROP_USER_REMOVE_FROM_DB_SUCCESS.getCode());
                resultJson.addProperty("message", i18n.g(ZropCodeMessage.ZROP_USER_REMOVE_FROM_DB_SUCCESS.getMessage()));

            }
            else if (task.equals("grantAccess")) {
                resultJson = zropUserMgmtHandler.grantAccess(zdbRequest);
                resultJson.addProperty("SuccessCode", ZROPConstants.ZropCodeMessage.ZROP_USER_GRANT_ACCESS_SUCCESS.getCode());
                resultJson.addProperty("message", i18n.g(ZropCodeMessage.ZROP_USER_GRANT_ACCESS_SUCCESS.getMessage()));

            }
            else if (task.equals("revokeAccess")) {
                resultJson = zropUserMgmtHandler.revokeAccess(zdbRequest);
                resultJson.addProperty("SuccessCode", ZROPConstants.ZropCodeMessage.ZROP_USER_REVOKE_ACCESS_SUCCESS.getCode());
                resultJson.addProperty("message", i18n.g(ZropCodeMessage.ZROP_USER_REVOKE_ACCESS_SUCCESS.getMessage()));

            }
            else if (task.equals("removeUser")) {
                String[] commaSeparatedEmailIds = zdbRequest.getParameterValues("EMAILIDS");
                resultJson = zropUserMgmtHandler.removeUsers(zdbRequest, commaSeparatedEmailIds);
                resultJson.addProperty("SuccessCode", ZROPConstants.ZropCodeMessage.ZROP_REMOVE_USER_SUCCESS.getCode());
                resultJson.addProperty("message", i18n.g(ZropCodeMessage.ZROP_REMOVE_USER_SUCCESS.getMessage()));
            }
            else if (task.equalsIgnoreCase("changepwd")) {
                zropUserMgmtHandler.changePassword(zdbRequest);
                resultJson.addProperty("SuccessCode", ZROPConstants.ZropCodeMessage.ZROP_USER_PASSWORD_CHANGE_SUCCESS.getCode());
                resultJson.addProperty("message", i18n.g(ZropCodeMessage.ZROP_USER_PASSWORD_CHANGE_SUCCESS.getMessage()));
                // Called only after changePassword has returned without throwing; a failed change
                // skips it and goes to the error handlers.
                ZROPUserMgmtHandler.handleDefPasswordInLoginPage();
            }
            else if (task.equals("saveprof")) {
                zropUserMgmtHandler.saveUserProfile(zdbRequest);
                // The cache entry for the caller's ticket is cleared only after saveUserProfile
                // succeeds.
                TicketManager.clearCache(IAMUtil.getTicket(req));
                resultJson.addProperty("SuccessCode", ZROPConstants.ZropCodeMessage.ZROP_USER_PROFILE_SAVE_SUCCESS.getCode());
                resultJson.addProperty("message", i18n.g(ZropCodeMessage.ZROP_USER_PROFILE_SAVE_SUCCESS.getMessage()));
            }
            /**
             * For user import
             */
            else if ("getFirstRowOfCSV".equals(task)) { // No I18N
                // Drops any import state left in the session by an earlier upload before a new
                // file is read. getSession() creates a session if none exists, and a failure here
                // is only printed so the branch still continues.
                try {
                    req.getSession().removeAttribute("importUsersDataObj");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // License details and the CSV's first row are both written into resultJson,
                    // license data first. A ZROPUserMgmtException is passed on unchanged; any
                    // other error becomes ZROP_USER_IMPORT_FAILED so the shared catch below
                    // formats it.
                    ZROPUserMgmtHandler.getInstance().getLicenseDetails(req, resultJson);
                    ZROPUserMgmtHandler.getInstance().getFirstRowOfCSV(req, resultJson);
                }
                catch (Exception e) {
                    LOGGER.log(Level.INFO, "[userImport]Exception while getting license details:", e.getMessage());
                    e.printStackTrace();
                    if (e instanceof ZROPUserMgmtException) {
                        throw (ZROPUserMgmtException) e;
                    }
                    throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_IMPORT_FAILED);
                }
                // The final write resets the content type to text/json, so this setting is not
                // what the client receives.
                resp.setContentType("text/json"); // No I18N
            }
            else if ("importUsers".equals(task)) {
                // Also replaced by the text/json set just before the final write.
                resp.setContentType(" application/json");
                try {
                    ZROPUserMgmtHandler.getInstance().importUsers(req);
                    resultJson.addProperty("status", "success"); // No I18N
                    // The following request attributes are read only after importUsers has
                    // returned, and the reply takes its added, failed, duplicate and count values
                    // from them.
                    ArrayList<String> addedUsers = (ArrayList) req.getAttribute("addedUsers");
                    String addedUsersStr = addedUsers.toString();
                    // Same flattening as for added users: the list [a, b] prints as "[a, b]" and
                    // becomes "a,b".
                    addedUsersStr = addedUsersStr.replace("[", "").replace("]", "").replace(", ", ",");
                    // Gson serializes these attributes to JSON text that is stored as a string
                    // property, so the client has to parse that value a second time.
                    resultJson.addProperty("unAddedUsers", new Gson().toJson(req.getAttribute("unAddedUsers")));
                    resultJson.addProperty("addedUsers", addedUsersStr);
                    resultJson.addProperty("fromSsoConfig", (Boolean) req.getAttribute("fromSsoConfig"));
                    resultJson.addProperty("orgId", req.getAttribute("orgId").toString());
                    resultJson.addProperty("FailedData", new Gson().toJson(req.getAttribute("FAILEDDATA")));
                    resultJson.addProperty("DUPLICATE_VALUES", new Gson().toJson(req.getAttribute("DUPLICATE_VALUES")));
                    resultJson.addProperty("FailedCount", req.getAttribute("FailedCount").toString());
                    resultJson.addProperty("ExistCount", req.getAttribute("ExistCount").toString());
                    resultJson.addProperty("CSVFileName", req.getAttribute("CSVfileName").toString());
                    resultJson.addProperty("actUserCount", addedUsers.size());

                    // The unboxed flag chooses the message. When inactive users exist, the count
                    // comes from actUserCnt, which is stored as a String and parsed here;
                    // otherwise it comes from NoOfUsersImported.
                    boolean isInActiveUsrsExists = (Boolean) req.getAttribute("isInActiveUsrsExists");
                    if (isInActiveUsrsExists) {
                        int actUserCnt = Integer.parseInt((String) req.getAttribute("actUserCnt"));
                        resultJson.addProperty("message", i18n.f(ZROPConstants.ZropCodeMessage.ZROP_USER_IMPORT_SUCCESS_WITH_DEACTIVED_USRS.getMessage(), actUserCnt));
                    }
                    else{

                        resultJson.addProperty("message", i18n.f(ZROPConstants.ZropCodeMessage.ZROP_USER_IMPORT_SUCCESS.getMessage(), req.getAttribute("NoOfUsersImported")));
                    }

                }
                catch (ZROPUserMgmtException ze) {
                    throw ze;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_IMPORT_FAILED);
                }
            }
            else if ("EDITUSERDETAILS".equals(task)){
                String emailId = zdbRequest.getParameter("EMAILID");
                String fNameval = zdbRequest.getRequiredParam("DISPLAYNAME");
                // ORGID selects the organization step: -99 is replaced by the default organization
                // id, -1 means no move, and any other value is used as the target. For example,
                // -99 resolves to the default id and, unless that id is -1, the user is moved
                // there.
                Long orgid = Long.parseLong(zdbRequest.getParameter("ORGID").toString());
                ArrayList<String> arr = new ArrayList<String>();
                arr.add(emailId);
                try{
                    Long zuid = ZDBZIDUtil.getZUIDFromEmailId(emailId);
                    // The display name is saved under the user id found for the address before any
                    // organization move, so a failed move still leaves the new name stored.
                    ZROPIAMHandler.getInstance().saveProfileName(zuid, fNameval);
                    String[] email = new String[1];
                    email[0]=emailId;
                    if(orgid==-99L)
                        orgid=ZROPUtil.getDefaultOrgId();
                    if(orgid!=-1L)
                    	ZROPUtil.addOrMoveUserToOrg(email, orgid, req);
                    
                }
                catch (Exception e){
                    resultJson.addProperty("status", "error");
                    resultJson.addProperty("message", I18NAPI.g(zdbRequest, "zrpt.edituser.error.msg"));
                    LOGGER.log(Level.SEVERE, "Exception while editing user details", e);
                    resp.setContentType("text/json");
                    resp.getWriter().println(resultJson);
                    return;
                }
                resultJson.addProperty("status", "success");
                resultJson.addProperty("message", I18NAPI.g(zdbRequest, "zrpt.edituser.sucess.msg"));
            }
            else {
                // A ServletException is not caught by the handlers below, so the container handles
                // an unknown task and no JSON reply is written.
                throw new ServletException(ZROPConstants.ZropCodeMessage.getI18nKey("30023"));
            }

            // Shared success status for every branch that reaches here. addProperty replaces an
            // existing member, so a status set earlier stays "success".
            resultJson.addProperty("status", "success");

        }
        catch (ZDBException ze) {
            resultJson.addProperty("status", "error");
            resultJson.addProperty("message", ze.getMsgForClient(zdbRequest));
            resultJson.addProperty("ExceptionCaused", ze.getMessage());
            ze.printStackTrace();
        }
        catch (ZROPUserMgmtException e) {
            resultJson.addProperty("status", "error");
            resultJson.addProperty("ErrorCode", e.getZropCodeMessage().getCode());
            // The localized text comes from the code message carried by the exception, so the
            // client sees the same wording as the matching success path would use.
            resultJson.addProperty("message", i18n.g(e.getZropCodeMessage().getMessage()));
            resultJson.addProperty("ExceptionCaused", e.getMessage());
            e.printStackTrace();
        }
        catch (IAMException e) {
            resultJson.addProperty("status", "error");
            resultJson.addProperty("ErrorCode", e.getErrorCode());
            resultJson.addProperty("message", e.getErrorDescription());
            resultJson.addProperty("ExceptionCaused", e.getMessage());
            e.printStackTrace();
        }
        // This single write covers every success and every caught error from the branches above.
        resp.setContentType("text/json");
        resp.getWriter().println(resultJson);

    }

    /**
     * Unlike doPost, each branch sets its own content type and writes its own output, either JSON
     * or a CSV body. Only ZROPUserMgmtException is turned into an error reply, and an unknown task
     * raises a ServletException that leaves the method.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        JsonObject resultJson = new JsonObject();
        ZDBRequest zdbRequest = new ZDBRequestHttpImpl(req);

        String task = zdbRequest.getParam("TASK");
        I18NMap i18n = I18NAPI.get(new ZDBRequestHttpImpl(req));
        try {
            ZROPUserMgmtHandler zropUserMgmtHandler = ZROPUserMgmtHandler.getInstance();
            if (task.equals("checkMailConfigured")) {
                resp.setContentType("text/json");
                boolean isConfigured = OPMailUtil.isConfigured();
                resultJson.addProperty("status", "success");
                resultJson.addProperty("IsConfigured", isConfigured);
                try {
                    // Read for the current user with "true" passed as a default. A failure only
                    // drops this property; the reply is still written.
                    resultJson.addProperty("showOneonOneSession", ZDBUserProps.getUserProp("show.oneOnOne.session", null, "true", ZDBSecurityAPI.getZUID()));
                }catch(Exception e){
                    e.printStackTrace();
                }

                // Fixed links to the mail and license tabs of the settings page, for the client to
                // use when something is not configured.
                resultJson.addProperty("mailTabAddr", "/ZROPSettingsNew.cc#mailtab");
                resultJson.addProperty("licenseTabAddr", "/ZROPSettingsNew.cc#licencetab");

                resp.getWriter().println(resultJson);
            }
            else if (task.equals("listZropUsers")) {
                resp.setContentType("text/json");
                // showUsersListForAdmin also sets the NoOfUsers request attribute, so that
                // attribute must be read after this call and not before it.
                String usersListStr = new Gson().toJson(zropUserMgmtHandler.showUsersListForAdmin(zdbRequest));
                resultJson.addProperty("NoOfUsers", (Number) zdbRequest.getAttribute("NoOfUsers"));
                resultJson.addProperty("usersList", usersListStr);
                resp.getWriter().println(resultJson);
            }
            else if (task.equals("MANAGESHARE_USERSVIEW")) {
                resp.setContentType("text/json");
                // The handler stores NoOfUsers and USER_EMAILS as request attributes while
                // building the map, so this call has to come before the reads that follow.
                Map<String, Map<String, Object>> userInfo = zropUserMgmtHandler.showManageSharingDataByUsers(zdbRequest);
                resultJson.addProperty("NoOfUsers", (Number) zdbRequest.getAttribute("NoOfUsers"));
                resultJson.addProperty("USER_EMAILS", new Gson().toJson(zdbRequest.getAttribute("USER_EMAILS")));
                resultJson.addProperty("USERS_INFO", new Gson().toJson(userInfo));
                resp.getWriter().println(resultJson);
            }
            else if (task.equalsIgnoreCase("manageintegrations")) {
                try {
                    resp.setContentType("text/json");
                    // The connector key details are written to the response as they are, without
                    // being wrapped in resultJson. Any failure becomes ZROP_INTERNAL_ERROR.
                    resp.getWriter().println(ConnectorUtil.getKeysDetails(zdbRequest.getZUID(), zdbRequest));
                }
                catch (Exception e) {
                    throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_INTERNAL_ERROR, e);
                }
            }
            else if (task.equals("MANAGESHARE_DATABASESVIEW")) {
                resp.setContentType("text/json");
                // Like the users view, the handler leaves NoOfDBs and dbNames in request
                // attributes, which are read only after it returns.
                Map<String, Object[]> dbData = zropUserMgmtHandler.showManageSharingDataByDataBases(zdbRequest);
                resultJson.addProperty("NoOfDBs", (Number) zdbRequest.getAttribute("NoOfDBs"));
                resultJson.addProperty("dbNames", new Gson().toJson(zdbRequest.getAttribute("dbNames")));
                resultJson.addProperty("dbData", new Gson().toJson(dbData));
                resp.getWriter().println(resultJson);
            }
            else if (task.equals("exportUsersByAdmin")) {
                try {
                    // The content type is set before the handler writes the CSV body. Because the
                    // body holds the file, the success JSON is sent in a responseResultJson header
                    // together with a fileDownload cookie.
                    resp.setHeader("Content-type", "text/csv");
                    zropUserMgmtHandler.exportUsersByAdmin(req, resp);
                    resultJson.addProperty("status", "success");
                    resultJson.addProperty("SuccessCode", ZROPConstants.ZropCodeMessage.ZROP_USER_LIST_EXPORT_SUCCESS.getCode());
                    resultJson.addProperty("message", i18n.g(ZropCodeMessage.ZROP_USER_LIST_EXPORT_SUCCESS.getMessage()));
                    resp.setHeader("Set-Cookie", "fileDownload=true; path=/");
                    resp.setHeader("responseResultJson", resultJson.toString());
                }
                catch (Exception e) {
                    throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USERLIST_EXPORT_FAILED, e);
                }
            }
            else if (task.equals("downloadFile")) {
                try {
                    resp.setHeader("Content-type", "text/csv");
                    // This download follows the same header pattern, but resultJson is still empty
                    // here, so the header carries "{}".
                    zropUserMgmtHandler.downloadSummaryFile(req, resp);
                    resp.setHeader("Set-Cookie", "fileDownload=true; path=/");
                    resp.setHeader("responseResultJson", resultJson.toString());
                }
                catch (Exception e) {
                    throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_INTERNAL_ERROR, e);
                }
            }
            else if (task.equals("exportZropSharedUsers")) {
                try {
                    resp.setHeader("Content-type", "text/csv");
                    // Same export pattern, but the CSV comes from ZDBPricingController. Any
                    // failure is reported as ZROP_USERLIST_EXPORT_FAILED.
                    ZDBPricingController.exportUsersList(req, resp);
                    resultJson.addProperty("status", "success");
                    resultJson.addProperty("SuccessCode", ZROPConstants.ZropCodeMessage.ZROP_USER_LIST_EXPORT_SUCCESS.getCode());
                    resultJson.addProperty("message", i18n.g(ZropCodeMessage.ZROP_USER_LIST_EXPORT_SUCCESS.getMessage()));
                    resp.setHeader("Set-Cookie", "fileDownload=true; path=/");
                    resp.setHeader("responseResultJson", resultJson.toString());
                }
                catch (Exception e) {
                    throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USERLIST_EXPORT_FAILED, e);
                }
            }
            else if (task.equalsIgnoreCase("getuserprof")) {
                resp.setContentType("text/json");
                try{
                    // The caller's ticket cache is cleared before fetchUserDetails runs. The
                    // returned object replaces resultJson and is written without adding a status.
                    TicketManager.clearCache(IAMUtil.getTicket(req));
                    resultJson=ZROPIAMHandler.getInstance().fetchUserDetails(zdbRequest);
                    resp.getWriter().println(resultJson);
                }catch (Exception e) {
                        throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_PROFILE_FETCH_FAILED, e);
                }
            }
            else if (task.equals("showUsage")) {
                resp.setContentType("text/json");
                // Usage is looked up for the ZUID named in the request, not necessarily the
                // caller's.
                Long zuId = new Long(zdbRequest.getParam("ZUID"));
                JsonArray toReturn = new JsonArray();
                // Only the categories enabled for that user are added, and the reply is a bare
                // JSON array, not an object with a status.
                for (ZROPLicense.ZROPLicenseCategory category : ZROPLicense.getInstance().getLicenseCategories(zuId).values()) {
                    if (category.isEnabledForUser()) {
                        toReturn.add(category.getJsonObject(zdbRequest));
                    }
                }
                resp.getWriter().println(toReturn.toString());
            }
            else if (task.trim().equals("checkForNewUser")) {
                String[] emailIds = zdbRequest.getParameterValues("EMAILIDS");
                boolean isNewUserFound = false;
                try {
                    // Counts the addresses not yet known to the server and turns that count into
                    // the license message built by getMessageForUser.
                    ArrayList<String> emailId = getArrayListOfNewUsers(emailIds);
                    resultJson = getMessageForUser(zdbRequest, emailId.size());
                }
                catch (Exception e) {
                    e.printStackTrace();
                    resultJson.addProperty("status", "error"); // No I18N                                
                }
                resp.setContentType("text/json"); // No I18N
                resp.getWriter().print(resultJson);

            }
            else if (task.trim().equals("addIfNewUserFound")) {
                String[] emailIds = zdbRequest.getParameterValues("EMAILIDS");
                String zdbAction = zdbRequest.getParameter("ZDBACTION");
                try {
                    // Only addresses that do not already exist are passed on for adding. The
                    // success status is set first, and either catch replaces it with "error".
                    ArrayList<String> newUserEmailIds = getArrayListOfNewUsers(emailIds);
                    resultJson.addProperty("status", "success"); // No I18N                    
                    ZROPUserMgmtHandler.getInstance().addUsersInIAMAndReports(newUserEmailIds, zdbRequest, zdbAction);
                }
                catch (ZROPUserMgmtException ex) {
                    ex.printStackTrace();
                    resultJson.addProperty("status", "error"); // No I18N
                    resultJson.addProperty("message", i18n.g(ex.getZropCodeMessage().getMessage())); // No I18N
                }
                catch (Exception e) {
                    e.printStackTrace();
                    resultJson.addProperty("status", "error"); // No I18N
                    resultJson.addProperty("message", "zrop.javaerr.js.common.internal_server_error"); // No I18N
                }
                resp.setContentType("text/json"); // No I18N
                resp.getWriter().print(resultJson);
            }
            /*
             * To import users
             */
            else if ("getLicenseInfo".equals(task)) { // No I18N
                resp.setContentType("text/json"); // No I18N
                try {
                    ZROPUserMgmtHandler.getInstance().getLicenseDetails(req, resultJson);
                    resultJson.addProperty("status", "success");
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_INTERNAL_ERROR);
                }
                resp.getWriter().print(resultJson);
            }
            else if ("proceedImportUsers".equals(task)) {
                resp.setContentType("text/json");
                try {
                    // License details are read before the addresses are taken from the uploaded
                    // CSV, and both results go into the same JSON reply.
                    ZROPUserMgmtHandler.getInstance().getLicenseDetails(req, resultJson);
                    ZROPUserMgmtHandler.getInstance().retrieveEmailIdsFromCSV(req, resultJson);
                    resultJson.addProperty("status", "success");
                }
                catch (ZROPUserMgmtException ze) {
                    throw ze;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_IMPORT_FAILED);
                }
                resp.getWriter().print(resultJson);
            }
            else if ("getFailedEntries".equals(task)) { // No I18N
                try {
                    resp.setHeader("Content-type", "text/csv"); // No I18N
                    // Streams the failed CSV entries as the body, using the header pattern of the
                    // other downloads.
                    ZROPUserMgmtHandler.getInstance().printCsvFailedEntries(req, resp);
                    resultJson.addProperty("status", "success"); // No I18N
                    resp.setHeader("Set-Cookie", "fileDownload=true; path=/");
                    resp.setHeader("responseResultJson", resultJson.toString());
                }
                catch (Exception e) {
                    throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_INTERNAL_ERROR, e);
                }
            }
            else if ("getNotImportedEmailList".equals(task)) { // No I18N

                try {
                    resp.setHeader("Content-type", "text/csv"); // No I18N
                    // Streams the list of addresses that were not imported, using the same
                    // download pattern.
                    ZROPUserMgmtHandler.getInstance().printNotImportedCsvUsers(req, resp);
                    resultJson.addProperty("status", "success"); // No I18N
                    resp.setHeader("Set-Cookie", "fileDownload=true; path=/");
                    resp.setHeader("responseResultJson", resultJson.toString());
                }
                catch (Exception e) {
                    throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_INTERNAL_ERROR, e);
                }
            }
            else {
                // The unsupported-task text from the code message is used as the exception
                // message.
                throw new ServletException(ZROPConstants.ZropCodeMessage.ZROP_USER_ACTION_NOT_SUPPORTED.getMessage());
            }

        }
        catch (ZROPUserMgmtException e) {
            resultJson.addProperty("status", "error");
            resultJson.addProperty("ErrorCode", e.getZropCodeMessage().getCode());
            resultJson.addProperty("message", i18n.g(e.getZropCodeMessage().getMessage()));
            resultJson.addProperty("ExceptionCaused", e.getMessage());
            resp.getWriter().print(resultJson);
            e.printStackTrace();
        }

    }

    /**
     * Returns the addresses for which isEmailExist is false, in input order. A duplicate address
     * in the input appears twice, and an empty array gives an empty list.
     */
    private ArrayList getArrayListOfNewUsers(String[] emailIds) throws Exception
    {
        ArrayList<String> newUserEmailIds = new ArrayList<String>();
        for (String emailId : emailIds) {
            if (!ZROPGeneralUtil.isEmailExist(emailId)) {
                newUserEmailIds.add(emailId);
            }
        }

        return newUserEmailIds;
    }

    /**
     * countOfNewUsersToBeAdded is the number of further active users the handler reports as
     * possible. With no new users, only isNewUserFound false is sent. With 0 slots, the exceed
     * message is sent. With 3 slots and 5 new users, the partial message gets the values 3 and 2.
     * With 5 slots and 2 new users, the plain new-users message is sent and showAlert is turned
     * off.
     */
    private JsonObject getMessageForUser(ZDBRequest req, int noOfNewUsers) throws Exception {
        int countOfNewUsersToBeAdded = ZROPUserMgmtHandler.getInstance().getPossibleActiveUsersCount(req);
        JsonObject result = new JsonObject();
        result.addProperty("status", "success");
        I18NMap i18n = I18NAPI.get(req);
        String msgToShow = ""; // No I18N
        String title = "";
        if (noOfNewUsers != 0) {
            title = i18n.g("zrop.license.violation");
            // Set to true for every case with new users. The branch where the users fit replaces
            // it with false, because addProperty overwrites the member.
            result.addProperty("showAlert", true); // No I18N
            result.addProperty("isNewUserFound", true); // No I18N
            if (countOfNewUsersToBeAdded == 0) {
                msgToShow = i18n.g("zrop.license.will.exceed.usercount");
            }
            else if (countOfNewUsersToBeAdded - noOfNewUsers < 0) {
                // The arguments are the number of users that can still be added and the number
                // that will be left out, for example (3, 5 - 3 = 2).
                msgToShow = i18n.f("zrop.license.will.exceed.partial", countOfNewUsersToBeAdded, (noOfNewUsers - countOfNewUsersToBeAdded));
            }
            else if ((countOfNewUsersToBeAdded - noOfNewUsers) >= 0) {
                msgToShow = i18n.g("zrop.license.new.users.found");
                // When every new user fits, the license-violation title is replaced by the
                // new-user-addition title.
                title = i18n.g("zrop.new.user.addition");
                result.addProperty("showAlert", false); // No I18N
            }
            result.addProperty("message", msgToShow); // No I18N
            result.addProperty("title", title); // No I18N
        }
        else {
            result.addProperty("isNewUserFound", false); // No I18N

        }
        return result;
    }

}
