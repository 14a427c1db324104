package com.adventnet.zoho.db.api;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.collaboration.ZRCollaborativeAnalyticsAPI;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.domain.ZRClientPortalAPI;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.integ.ZAOffice365IntegAPI;
import com.adventnet.zoho.db.integ.ZDBGoogleIntegAPI;
import com.adventnet.zoho.db.integ.ZDBIntegErrorCodes;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.security.InviteNewUsersController;
import com.adventnet.zoho.db.security.UserPermissionsController;
import com.adventnet.zoho.db.security.ZDBContactsAPI;
import com.adventnet.zoho.db.security.ZDBFilterCriteriaUtil;
import com.adventnet.zoho.db.security.ZDBGroup;
import com.adventnet.zoho.db.security.ZDBGroupAPI;
import com.adventnet.zoho.db.security.ZDBPermissionConstants;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBSecurityUtil;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.za.DynDrill.ZADynDrillColUtil;
import com.adventnet.zoho.za.DynDrill.ZADynDrillUtil;
import com.adventnet.zoho.za.vud.ZAVUDColUtil;
import com.adventnet.zoho.za.vud.ZAVUDPermUtil;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.auditlog.ZRAuditRule;
import com.zoho.reports.connector.servicenow.SNowDBInfo;
import com.zoho.reports.connector.servicenow.SNowUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.global_notification.ZRShareNotification;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.sharing.RevokeColumnAccessCommonUtil;
import com.zoho.reports.sharing.ZRColumnShareUtil;
import com.zoho.reports.sharing.ZRRevokeColAccessHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every method is static and the logger is the only field, so callers use the class without
 * creating an instance.
 */
public class ZDBReportShareAPIUtil implements ZDBReportAPIConstants, ZDBExportConstants, SQLQueryColConstants, ZDBPermissionConstants, ZDBSecurityConstants, ZDBMetaDataErrorCodes, ZDBMetaDataConstants, ZDBSecurityErrorCodes {

    private static final Logger LOGGER = Logger.getLogger(ZDBReportShareAPIUtil.class.getName());

    /**
     * Passes fromIAM true and fromCRMPlus false to getMyContacts, so only that one contact source
     * is queried.
     */
    public static List<String> getZohoContacts(ZDBRequest req) throws Exception {
        return getMyContacts(req, true, false);
    }

    /**
     * Passes fromIAM false and fromCRMPlus true to getMyContacts, the mirror image of
     * getZohoContacts.
     */
    public static List<String> getCRMPlusContacts(ZDBRequest req) throws Exception {
        return getMyContacts(req, false, true);
    }

    public static List<String> getMyContacts(ZDBRequest req, boolean fromIAM, boolean fromCRMPlus) throws Exception {
        List<String> emailsList = new ArrayList();
        String contacts = ZDBContactsAPI.getMyContacts(req, fromIAM, true, fromCRMPlus);
        if (!contacts.equals("")) {
            emailsList = Arrays.asList(contacts.split("\\s*,\\s*"));
        }
        return emailsList;
    }

    /**
     * Lets ZDBGoogleIntegAPI fill the StringBuilder and splits it the same way as getMyContacts;
     * when the call reports an error, emails stays empty and the result is an empty list. A
     * ZDBException is not rethrown: it sets GCONTACTS_EXCEPTION to true and ERR_MSG to the error
     * name on the request, so callers must check those attributes to tell a failure apart from an
     * address book with no entries.
     */
    public static List<String> getGoogleContacts(ZDBRequest req) throws Exception {
        List<String> emailsList = new ArrayList();
        try {
            StringBuilder contacts = new StringBuilder("");
            String emails = "";
            boolean isError = ZDBGoogleIntegAPI.getGoogleContacts(contacts, null, false, req);
            if (!isError) {
                emails = contacts.toString();
            }
            if (!emails.equals("")) {
                emailsList = Arrays.asList(emails.split("\\s*,\\s*"));
            }
        } catch (ZDBException exe) {
            req.setAttribute("GCONTACTS_EXCEPTION", true);
            String errMsg = exe.errorName;
            req.setAttribute("ERR_MSG", errMsg);
        }
        return emailsList;
    }

    /**
     * Same flow as getGoogleContacts through ZAOffice365IntegAPI, except that a ZDBException is
     * reported under OFFICE365CONTACTS_EXCEPTION and OFFICE365_CONTACTS_ERR_MSG, keys distinct
     * from the other contact sources so several sources can be loaded into one request.
     */
    public static List<String> getOffice365Contacts(ZDBRequest req) throws Exception {
        List<String> emailsList = new ArrayList();
        try {
            StringBuilder users = new StringBuilder("");
            String emails = "";
            boolean isError = ZAOffice365IntegAPI.getOffice365Contacts(users, null, false, req);
            if (!isError) {
                emails = users.toString();
            }
            if (!emails.equals("")) {
                emailsList = Arrays.asList(emails.split("\\s*,\\s*"));
            }
        } catch (ZDBException ex) {
            req.setAttribute("OFFICE365CONTACTS_EXCEPTION", true);
            String errMsg = ex.errorName;
            req.setAttribute("OFFICE365_CONTACTS_ERR_MSG", errMsg);
        }
        return emailsList;
    }

    /**
     * Before fetching users it requires an authentication-check response whose isSsoUser and
     * isAuthenticated flags are both true; an absent flag counts as false. Each failed check
     * throws a ZDBException that this method's own catch turns into the OFFICE365USERS_EXCEPTION
     * and OFFICE365_USERS_ERR_MSG attributes, so the caller gets an empty list instead of an
     * exception. A null check result is reported with the same non-SSO error code as a false
     * isSsoUser.
     */
    public static List<String> getOffice365Users(ZDBRequest req) throws Exception {
        List<String> emailsList = new ArrayList();
        try {
            JSONObject officeAuthChek = ZAOffice365IntegAPI.checkOffice365Authentication(req);
            if (officeAuthChek == null) {
                throw new ZDBException(ZDBIntegErrorCodes.OFFICE365RESP_NON_SSO, null, null);
            }
            JSONObject response = officeAuthChek.getJSONObject("response");
            Boolean isSsoUser = (response.has("isSsoUser")) && response.getBoolean("isSsoUser");
            if (!isSsoUser) {
                throw new ZDBException(ZDBIntegErrorCodes.OFFICE365RESP_NON_SSO, null, null);
            }
            Boolean isAuthenticated = (response.has("isAuthenticated")) && response.getBoolean("isAuthenticated");
            if (!isAuthenticated) {
                throw new ZDBException(ZDBIntegErrorCodes.OFFICE365_AUTH_REQUIRED, null, null);
            }
            StringBuilder users = new StringBuilder("");
            String emails = "";
            boolean isError = ZAOffice365IntegAPI.getOffice365Users(users, null, false, req);
            if (!isError) {
                emails = users.toString();
            }
            if (!emails.equals("")) {
                emailsList = Arrays.asList(emails.split("\\s*,\\s*"));
            }
        } catch (ZDBException ex) {
            req.setAttribute("OFFICE365USERS_EXCEPTION", true);
            String errMsg = ex.errorName;
            req.setAttribute("OFFICE365_USERS_ERR_MSG", errMsg);
        }
        return emailsList;
    }

    /**
     * Only a domain whose constant is SNOW produces entries; every other domain returns an empty
     * list. Any exception is logged at INFO and swallowed, so the list holds whatever e-mails were
     * added before the failure and the caller never sees an error.
     */
    public static List<String> getPluginContacts(ZDBRequest req) {
        List<String> userList = new ArrayList();
        try {
            ZDBDomainMap mp = ZDBDomainAPI.getDomainMap(req);
            String dmConst = mp.getDomainConstant();
            if (dmConst.equals("SNOW")) {
                // Looks up the plugin row for this domain's INSTANCE value; element 1 of that row
                // is parsed as the connection id for SNowDBInfo, and element 0 is passed as the
                // first argument of SNowUtil.getData.
                String sql = SQLQueryAPI.getSQLString("fetchDetailsForContacts", new Object[][]{{"INSTANCE", String.valueOf(mp.domainMap.get("INSTANCE"))}});
                Object[] pluginData = SQLQueryAPI.getFirstResultAsArray(sql, null);
                long conndbindoid = Long.parseLong(String.valueOf(pluginData[1]));
                SNowDBInfo info = new SNowDBInfo(conndbindoid);
                String access_token = info.getAccessToken();
                // Requests only the email field of sys_user records and reads response.result;
                // e-mails are appended in record order, and a record without an email key makes
                // getString throw, which ends the loop through the outer catch.
                JSONArray list = SNowUtil.getData(String.valueOf(pluginData[0]), access_token, "sys_user", new org.json.JSONObject().put("sysparm_fields", "email")).getJSONObject("response").getJSONArray("result");
                for (Object user : list) {
                    org.json.JSONObject userDetails = (org.json.JSONObject) user;
                    userList.add(userDetails.getString("email"));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Failed to populate plugin Contacts", e);
        }
        return userList;
    }

    /**
     * Returns an empty list to anyone who is not the owner of dbId. For the owner, a custom domain
     * lists the groups of that domain's ZAID, a client-portal admin gets the full group details of
     * the DB, and otherwise the groups are fetched with a null ZAID.
     */
    public static ArrayList<ZDBGroup> getGroups(ZDBRequest req, long dbId) throws Exception {
        ArrayList<ZDBGroup> groups = new ArrayList<ZDBGroup>();
        if (!ZDBSecurityAPI.isDBOwner(dbId, req)) {
            return groups;
        }
        ZDBDomainMap dm = req.getDomainMap();
        boolean isDomainAdmin = ZDBDomainAPI.isClientPortalAdminForDB(dbId, req);
        if (dm.isCustomDomain()) { // If different domain name not from one's admin domain
            String zaid = dm.getZAID();
            groups = ZDBGroupAPI.getGroupsForDomain(dbId, zaid, req);
        } else if (isDomainAdmin) { // If user is domain admin
            groups = ZDBGroupAPI.getGroupsDetail(dbId, req);
        } else { // If default domain
            groups = ZDBGroupAPI.getGroupsForDomain(dbId, null, req);
        }
        return groups;
    }

    /**
     * Runs user sharing and group sharing inside one invokeInTransaction call, each only when its
     * array in shareInfo is non-empty. Invitation mails and contact additions happen afterwards,
     * outside the transaction, and depend on the USER_EMAILIDS, USER_DOMAIN_EMAILIDS,
     * GROUP_EMAILIDS and GROUP_DOMAIN_EMAILIDS request attributes that shareViewsToUser and
     * shareViewsToGroup leave behind, so those two must have run first. The returned JSON carries
     * result set to success and, when mailing failed, a warning message.
     */
    public static JSONObject shareViews(final HttpServletRequest request, final ZDBRequest req, final JSONObject shareInfo) throws Exception {
        JSONObject result = new JSONObject();
        try {
            ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    // getJSONArray throws when users or groupIds is absent, so shareInfo must
                    // carry both keys even when one of them is an empty array.
                    if (shareInfo.getJSONArray("users").length() > 0) {
                        shareViewsToUser(request, req, shareInfo);
                    }
                    if (shareInfo.getJSONArray("groupIds").length() > 0) {
                        shareViewsToGroup(request, req, shareInfo);
                    }
                    return true;
                }
            }, null);

            // Reached only when the transaction call returns normally; any exception from it
            // propagates unchanged, so no mail is sent and no contact is added for a failed share.
            result.put("result", "success");
        } catch (Exception ex) {
            throw ex;
        }

        // Collects addresses to add to the requester's contacts; ArrayUtils.addAll with a null
        // first array returns a copy of the second, so the array starts null and grows as each
        // source is appended.
        String[] addToZohoContacts = null;
        boolean sendInvitationMail = shareInfo.getBoolean("sendMail");
        try {
            // Direct user recipients are always added as contacts, and receive invitation mails
            // only when sendMail is true.
            if (request.getAttribute("USER_EMAILIDS") != null) {
                addToZohoContacts = (String[]) ArrayUtils.addAll(addToZohoContacts, (String[]) request.getAttribute("USER_EMAILIDS"));
                if (sendInvitationMail) {
                    InviteNewUsersController.sendMails((String[]) request.getAttribute("USER_EMAILIDS"), req);
                }
            }
            if (request.getAttribute("USER_DOMAIN_EMAILIDS") != null) {
                HashMap<String, String[]> domainIdVsEmailIds = (HashMap) request.getAttribute("USER_DOMAIN_EMAILIDS");
                // Only the entry keyed "-1", which shareViewsToUser uses for users of the default
                // domain, is added to contacts; portal-domain users are mailed below but never
                // added as contacts.
                for (String domainId : domainIdVsEmailIds.keySet()) {
                    if (domainId.equals("-1")) {
                        String[] emailIds = domainIdVsEmailIds.get(domainId);
                        addToZohoContacts = (String[]) ArrayUtils.addAll(addToZohoContacts, emailIds);
                    }
                }
                if (sendInvitationMail) {
                    for (String domainId : domainIdVsEmailIds.keySet()) {
                        String[] emailIds = domainIdVsEmailIds.get(domainId);
                        InviteNewUsersController.sendMails(emailIds, domainId, req);
                    }
                }
            }
            // Group members get mails only when sendMail is true and are never added to contacts.
            if (sendInvitationMail && request.getAttribute("GROUP_EMAILIDS") != null) {
                InviteNewUsersController.sendMails((String[]) request.getAttribute("GROUP_EMAILIDS"), req);
            }

            // Per-domain group recipients are mailed with their domain id, the same way as
            // per-domain users above.
            if (sendInvitationMail && request.getAttribute("GROUP_DOMAIN_EMAILIDS") != null) {
                HashMap<String, String[]> domainIdVsEmailIds = (HashMap) request.getAttribute("GROUP_DOMAIN_EMAILIDS");
                for (String domainId : domainIdVsEmailIds.keySet()) {
                    String[] emailIds = domainIdVsEmailIds.get(domainId);
                    InviteNewUsersController.sendMails(emailIds, domainId, req);
                }
            }
        } catch (Exception ex) {
            String warMsg = ex.getMessage();
            result.put("warning", warMsg);
        }
        try {
            // Adds the collected addresses joined by commas; a failure here is only logged, so the
            // result still reports success.
            ZDBContactsAPI.addContacts(req, ZDBParseUtil.join(addToZohoContacts, ','));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while adding zoho contacts ", e);
        }

        return result;
    }

    /**
     * Shares each listed view with the e-mails in shareInfo.users and leaves the invitation
     * recipients in servlet request attributes for shareViews. The DB id comes from the db request
     * attribute, and every objId must belong to that DB and be shareable by the requester before
     * anything is written.
     */
    public static void shareViewsToUser(HttpServletRequest request, ZDBRequest req, JSONObject shareInfo) throws Exception {
        try {
            Long dbId = Long.parseLong((String) req.getAttribute("db"));
            JSONArray objsArray = shareInfo.getJSONArray("objIds");
            long[] objIds = new long[objsArray.length()];
            // objIds entries are strings; a non-numeric one throws NumberFormatException before
            // any validation or write.
            for (int i = 0; i < objsArray.length(); i++) {
                objIds[i] = Long.parseLong(objsArray.getString(i));
            }
            ZDBSecurityAPI.validateIfObjIdsBelongsToSameDB(objIds, dbId, req);
            ZDBSecurityAPI.validateIfCanShareViews(objIds, req);

            ZDBDomainMap dm = req.getDomainMap();
            ZAActivityLogInfo activityLogInfo = null;
            ZRAuditRule auditRule = null;
            // Audit objects are optional; every audit update below checks that both the activity
            // info and the audit rule are present.
            if (req.getAttribute("ACTIVITYLOGINFOOBJ") != null) {
                activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
            }
            if (req.getAttribute("AUDITRULEOBJ") != null) {
                auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
            }

            String[] emailIds = null;
            JSONArray usersArray = shareInfo.getJSONArray("users");
            String usersEmails = "";
            // Flattens all users entries into one comma-joined string regardless of their zaid.
            // Example: [{emailIds:["a@x","b@y"]},{emailIds:["c@z"]}] becomes "a@x,b@y,c@z": the
            // brackets of each array's JSON text are cut off and the quotes removed.
            for (int i = 0; i < usersArray.length(); i++) {
                JSONArray emails = usersArray.getJSONObject(i).getJSONArray("emailIds");
                if (emails.length() > 0) {
                    String emailStr = emails.toString().substring(1, emails.toString().length() - 1).replace("\"", "");
                    usersEmails += (i == 0) ? emailStr : ("," + emailStr);
                }
            }
            // With no e-mails at all, splitting "" gives a one-element array holding an empty
            // string, not an empty array.
            emailIds = usersEmails.split(",");

            // An empty filterCriteria string is passed on as null.
            String filterCriteria = (shareInfo.getString("filterCriteria").equals("")) ? null : shareInfo.getString("filterCriteria");
            boolean inheritParentFilterCriteria = shareInfo.getBoolean("inheritParentCriteria");
            int[] permsArr = getPermArray(shareInfo.getJSONObject("permissions"));
            ArrayList<String> usersToSendMailAsZoho = new ArrayList<String>();
            HashMap<String, String[]> domainVsUsersToSendMailAsDomain = new HashMap();
            // Client-portal admins share per domain from the zaid-keyed map; everyone else shares
            // the flat list, under the custom domain's ZAID when the request came through one.
            boolean isDomainAdmin = ZDBDomainAPI.isClientPortalAdminForDB(dbId, req);
            if (isDomainAdmin) {// If user is domain admin
                if (emailIds == null) {
                    emailIds = new String[0];
                }
                // Each zaid maps to its e-mails; a zaid of "-1" arrives under the default-domain
                // key, which selects the shareThisView overload without a ZAID and is logged under
                // the default domain name, while any other ZAID is logged under that domain's
                // name.
                HashMap<String, String[]> enteredUsersMap = getDomainVsUsersList(usersArray);
                HashMap<String, String[]> domainVsEmailsForLog = new HashMap();
                for (String zaid : enteredUsersMap.keySet()) {
                    String[] users = enteredUsersMap.get(zaid);
                    if ((users != null) && (users.length > 0)) {
                        if (zaid.equals("_ZOHO")) {
                            ZDBSecurityUtil.shareThisView(req, dbId, objIds, users, permsArr, filterCriteria, inheritParentFilterCriteria, null);
                            domainVsEmailsForLog.put(ZDBSecurityAPI.getDefaultDomainName(req), users);
                        } else {
                            ZDBSecurityUtil.shareThisView(req, dbId, objIds, users, zaid, permsArr, filterCriteria, inheritParentFilterCriteria, null);
                            ZDBDomainMap dmObj = ZDBDomainAPI.getDomainMapFromZAID(zaid);
                            domainVsEmailsForLog.put(dmObj.getDomainName(), users);
                        }
                        // The invitation map goes back to "-1" for the default domain and uses the
                        // raw ZAID otherwise, matching the keys shareViews checks.
                        String domainId = zaid.equals("_ZOHO") ? "-1" : zaid;
                        domainVsUsersToSendMailAsDomain.put(domainId, users);
                    }
                }
                if ((activityLogInfo != null) && (auditRule != null)) {
                    activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "SHAREDTOEMAILS", domainVsEmailsForLog);
                }
            } else {// If default zoho domain or custom domain
                // The non-admin path normalises the list with getLowerCaseAndDistinctEmailIds;
                // nothing is shared when the result is null or empty.
                emailIds = ZDBParseUtil.getLowerCaseAndDistinctEmailIds(emailIds);
                if ((emailIds != null) && (emailIds.length > 0)) {
                    if (dm.isCustomDomain()) {
                        ZDBSecurityUtil.shareThisView(req, dbId, objIds, emailIds, dm.getZAID(), permsArr, filterCriteria, inheritParentFilterCriteria, null);
                    } else {
                        ZDBSecurityUtil.shareThisView(req, dbId, objIds, emailIds, permsArr, filterCriteria, inheritParentFilterCriteria, null);
                    }
                    if ((activityLogInfo != null) && (auditRule != null)) {
                        // The audit record gets the raw joined string usersEmails, not the
                        // normalised array.
                        activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "SHAREDTOEMAILS", usersEmails);
                    }
                }
            }

            try {
                // Index 14 is the discussion permission from getPermArray. Notification failures
                // are only logged, so the share stays in place; in the admin path emailIds here is
                // still the plain split list, not the per-domain map.
                if (permsArr[14] == 1) {
                    for (Long objId : objIds) {
                        ZRCollaborativeAnalyticsAPI.notifyDiscussionCollaborators(emailIds, objId, req);
                    }
                }
            } catch (Exception ex) {
                Logger.getLogger(ZDBReportShareAPIUtil.class.getName()).log(Level.WARNING, "Exception occured when pushing discussion collaborators", ex);
            }

            // The flags become the strings "true" and "false" because InviteNewUsersController
            // takes sendCopy as a string.
            String sendInvitation = (shareInfo.getBoolean("sendMail")) ? "true" : "false";
            String sendCopy = (shareInfo.getBoolean("sendCopy")) ? "true" : "false";
            String[] emailIdsToSendMailArr = new String[usersToSendMailAsZoho.size()];
            emailIdsToSendMailArr = (String[]) usersToSendMailAsZoho.toArray(emailIdsToSendMailArr);
            // Non-admins stage the flat list; admins stage the per-domain map only when at least
            // one domain had users.
            if (!isDomainAdmin) {
                InviteNewUsersController.setEmailIdsToSendInvitationMail(request, req, emailIds, sendCopy);
            } else if (domainVsUsersToSendMailAsDomain.size() > 0) {
                InviteNewUsersController.setEmailIdsToSendInvitationMailForDomain(request, req, domainVsUsersToSendMailAsDomain, sendCopy);
            }
            // Whatever the controller left under EMAILIDS and DOMAIN_EMAILIDS is copied to the
            // USER_ prefixed keys that shareViews reads after the transaction.
            if (request.getAttribute("EMAILIDS") != null) {
                String[] userEmailIds = (String[]) request.getAttribute("EMAILIDS");
                request.setAttribute("USER_EMAILIDS", userEmailIds);
            }
            if (request.getAttribute("DOMAIN_EMAILIDS") != null) {
                HashMap<String, String[]> domainIdVsEmailIds = (HashMap) request.getAttribute("DOMAIN_EMAILIDS");
                request.setAttribute("USER_DOMAIN_EMAILIDS", domainIdVsEmailIds);
            }
            if ((activityLogInfo != null) && (auditRule != null)) {
                // The audit record also gets the original objIds JSON array, strings included.
                activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "OBJIDS", objsArray);
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Shares the listed views with groups of the DB, stages member e-mails for invitation mails,
     * then pushes discussion and share notifications to the members. Only the DB owner or a member
     * of the listed groups may do this.
     */
    public static void shareViewsToGroup(HttpServletRequest request, ZDBRequest req, JSONObject shareInfo) throws Exception {
        try {
            Long dbId = Long.parseLong((String) req.getAttribute("db"));
            JSONArray groupArray = shareInfo.getJSONArray("groupIds");
            // Group ids are deduplicated through a HashSet, so ["5","5","7"] yields two ids, and
            // their original order is not kept.
            Set<Long> groupSet = new HashSet();
            for (int i = 0; i < groupArray.length(); i++) {
                groupSet.add(Long.parseLong(groupArray.getString(i)));
            }
            Long[] groupIds = new Long[groupSet.size()];
            groupSet.toArray(groupIds);
            ZDBSecurityAPI.validateIfGroupIdsBelongsToSameDB(groupIds, dbId, req);
            // Authorization is checked after the group ids are confirmed to belong to dbId: a
            // caller who is neither the owner nor in the groups gets a not-authorized error before
            // any view is touched.
            if ((!ZDBSecurityAPI.isDBOwner(dbId, req)) && (!ZDBSecurityAPI.isUserInGroup(dbId, groupIds, req))) {
                ZDBCommonExceptionAPI.throwNotAuthorized(" " + I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), I18NAPI.getValForRequest(req, "zrpt.security.dbowner.dbOwner_has_permission"));
            }
            JSONArray objArray = shareInfo.getJSONArray("objIds");
            Long[] objIds = new Long[objArray.length()];
            ArrayList viewNames = new ArrayList();
            // Display names are read from the view cache alongside the ids, only for the VIEWS
            // audit entry at the end.
            for (int i = 0; i < objArray.length(); i++) {
                objIds[i] = Long.parseLong(objArray.getString(i));
                viewNames.add(ZDBCacheAPI.getConfig(objIds[i], req).getDisplayName());
            }
            // The share validators take a primitive long array, so the boxed ids are converted;
            // sharedToGroup later still receives the boxed Long array.
            long[] toprimitive = ArrayUtils.toPrimitive(objIds);
            ZDBSecurityAPI.validateIfObjIdsBelongsToSameDB(toprimitive, dbId, req);
            ZDBSecurityAPI.validateIfCanShareViews(toprimitive, req);
            boolean inheritParentFilterCriteria = shareInfo.getBoolean("inheritParentCriteria");
            String filterCriteria = (shareInfo.getString("filterCriteria").equals("")) ? null : shareInfo.getString("filterCriteria");
            boolean sendInviteMail = shareInfo.getBoolean("sendMail");
            boolean sendCopy = shareInfo.getBoolean("sendCopy");
            ArrayList<String> groupUsers = new ArrayList();
            // With sendCopy, the requester's own e-mail is placed first in the group mail list.
            if (sendCopy) {
                groupUsers.add(req.getEmailId());
            }
            // Only groups whose ZAID is "-1" contribute members here; portal groups are collected
            // per domain below.
            for (int i = 0; i < groupIds.length; i++) {
                ZDBGroup g = ZDBGroupAPI.getGroupDetails(dbId, groupIds[i], req);
                if (g.getGroupsZAID().equals("-1")) {
                    groupUsers.addAll(g.getMembersEmail());
                }
            }
            // GROUP_EMAILIDS is set only when sendMail is true and the list is non-empty, for
            // example when sendCopy alone put the requester in it.
            if ((groupUsers != null) && (groupUsers.size() > 0)) {
                if (sendInviteMail) {
                    String[] emailIds = (String[]) groupUsers.toArray(new String[groupUsers.size()]);
                    request.setAttribute("GROUP_EMAILIDS", emailIds);
                }
            }
            // For client-portal admins the default-domain list is moved out of GROUP_EMAILIDS into
            // the per-domain map under "-1", and each admin domain gets the members of the listed
            // groups that belong to it; shareViews then mails them through the
            // GROUP_DOMAIN_EMAILIDS path instead.
            if (ZDBDomainAPI.isClientPortalAdminForDB(dbId, req)) {
                if (sendInviteMail) {
                    ArrayList<Long> gId = new ArrayList(Arrays.asList(groupIds));
                    List<String> domainsList = ZDBDomainAPI.getZAIDsForZuid(req.getZUID());
                    HashMap<String, String[]> domainIdVsAddedUsersToSendMailList = new HashMap<String, String[]>();
                    if (request.getAttribute("GROUP_EMAILIDS") != null) {
                        String[] emailIds = (String[]) request.getAttribute("GROUP_EMAILIDS");
                        domainIdVsAddedUsersToSendMailList.put("-1", emailIds);
                        request.removeAttribute("GROUP_EMAILIDS");
                    }
                    for (String domainId : domainsList) {
                        ArrayList<ZDBGroup> groups = ZDBGroupAPI.getGroupsForDomain(dbId, domainId, req);
                        ArrayList groupUsersForDomain = new ArrayList();
                        for (int i = 0; i < groups.size(); i++) {
                            if (gId.contains(groups.get(i).getId())) {
                                groupUsersForDomain.addAll(groups.get(i).getMembersEmail());
                            }
                        }
                        // A domain with no matching group still gets an entry, holding an empty
                        // array.
                        String[] emailIds = (String[]) groupUsersForDomain.toArray(new String[groupUsersForDomain.size()]);
                        domainIdVsAddedUsersToSendMailList.put(domainId, emailIds);
                        request.setAttribute("GROUP_DOMAIN_EMAILIDS", domainIdVsAddedUsersToSendMailList);
                    }
                }
            }
            int[] permsArr = getPermArray(shareInfo.getJSONObject("permissions"));
            ZDBGroupAPI.sharedToGroup(dbId, groupIds, permsArr, objIds, filterCriteria, inheritParentFilterCriteria, req);
            // Index 11 is shareView; when it is not granted, deleteUnMatchedEntriesForDB and
            // deleteChildViewsOnAccessChange run for the whole DB after the group share is
            // written.
            if (permsArr[11] == 0) {
                ZDBSecurityAPI.deleteUnMatchedEntriesForDB(dbId, req);
                ZDBSecurityAPI.deleteChildViewsOnAccessChange(dbId, req);
            }
            // With discussion (index 14) granted, each listed view notifies the combined member
            // list of all groups from getAllMemberEmailIds; a member of two groups appears twice.
            // Unlike the user path, a failure here is not caught and ends the transaction with an
            // exception.
            if(permsArr[14] == 1){
                ArrayList<String> memberEmailIds = new ArrayList<>();
                for(Long groupId : groupIds){
                    ZDBGroup groupDetails = ZDBGroupAPI.getGroupDetails(dbId, groupId, req);
                    ArrayList<String> groupMemberEmailIds = groupDetails.getAllMemberEmailIds();
                    if (groupMemberEmailIds != null) {
                        memberEmailIds.addAll(groupMemberEmailIds);
                    }
                }
                for(Long objId : objIds){
                    ZRCollaborativeAnalyticsAPI.notifyDiscussionCollaborators(memberEmailIds.toArray( new String[memberEmailIds.size()]), objId, req);
                }
            }
            try {
                // All views share one timestamp in the map, while each group's notification is
                // stamped with its own System.currentTimeMillis() when created and pushed to the
                // group's member ZUIDs. Failures are logged under the ZRShareNotification logger
                // and do not stop the share.
                HashMap<Long, Long> viewIdVsSharedTime = new HashMap<>();
                long notificationTime = System.currentTimeMillis();
                for (int i = 0; i < objIds.length; i++) {
                    viewIdVsSharedTime.put(objIds[i], notificationTime);
                }
                for (long gId : groupIds) {
                    ZRShareNotification notification = new ZRShareNotification(System.currentTimeMillis(), viewIdVsSharedTime, req.getZUID(), dbId, gId, false, req);
                    ArrayList<Long> memberZuIdList = ZDBGroupAPI.getGroupDetails(dbId, gId, req).getMembersZUID();
                    notification.push(new HashSet<>(memberZuIdList), req.getDomainName());
                }
            } catch (Exception e) {
                Logger.getLogger(ZRShareNotification.class.getName()).log(Level.WARNING, "Problem with global notification : ", e);
            }
            // Audit details are added only when ACTIVITYLOGINFOOBJ is set; AUDITRULEOBJ is then
            // read alongside it.
            if (req.getAttribute("ACTIVITYLOGINFOOBJ") != null) {
                ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
                ZRAuditRule auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
                activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "OBJIDS", objArray);
                activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "VIEWS", viewNames);
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Maps the boolean flags of permissions to 1 or 0 at fixed slots read across this class: 0
     * read, 1 export, 2 vud, 3 addRow, 4 modifyRow, 5 deleteRow, 6 deleteAll, 7 appendRows, 8
     * addUpdate, 9 deleteAndAdd, 10 addReplaceDelete, 11 shareView, 12 involvedVudColsOnly, 13
     * drillDown, 14 discussion. getBoolean throws when a key is absent, so all fifteen must be
     * sent. Example: only read and discussion true gives [1,0,0,0,0,0,0,0,0,0,0,0,0,0,1].
     */
    public static int[] getPermArray(JSONObject permissions) throws Exception {
        int[] permArray = new int[15];
        permArray[0] = (permissions.getBoolean("read")) ? 1 : 0;
        permArray[1] = (permissions.getBoolean("export")) ? 1 : 0;
        permArray[2] = (permissions.getBoolean("vud")) ? 1 : 0;
        permArray[3] = (permissions.getBoolean("addRow")) ? 1 : 0;
        permArray[4] = (permissions.getBoolean("modifyRow")) ? 1 : 0;
        permArray[5] = (permissions.getBoolean("deleteRow")) ? 1 : 0;
        permArray[6] = (permissions.getBoolean("deleteAll")) ? 1 : 0;
        permArray[7] = (permissions.getBoolean("appendRows")) ? 1 : 0;
        permArray[8] = (permissions.getBoolean("addUpdate")) ? 1 : 0;
        permArray[9] = (permissions.getBoolean("deleteAndAdd")) ? 1 : 0;
        permArray[10] = (permissions.getBoolean("addReplaceDelete")) ? 1 : 0;
        permArray[11] = (permissions.getBoolean("shareView")) ? 1 : 0;
        // Slot 13 is written before slot 12; callers rely on the slot numbers, not on the
        // statement order.
        permArray[13] = (permissions.getBoolean("drillDown")) ? 1 : 0;
        permArray[12] = (permissions.getBoolean("involvedVudColsOnly")) ? 1 : 0;
        permArray[14] = (permissions.getBoolean("discussion")) ? 1 : 0;

        return permArray;
    }

    /**
     * Loads what a share-details view of one object needs into request attributes:
     * filter-criteria, VUD and drill column details, the shared users, the shared groups, the
     * display name from viewDet[1], the CANSHARE flag and the DB variable names. SHAREDUSERSGROUPS
     * merges the user and group maps by key.
     */
    public static void getExistingSharedDetails(Long objId, Long dbId, ZDBRequest req) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        HashMap sharedViewVsUsers;
        ZDBFilterCriteriaUtil.setAttributesForFilterCriteria(objId, true, req);
        ZAVUDPermUtil.setVUDColsDetForView(objId, req);
        ZADynDrillUtil.setDrillColsDetForView(objId, req);
        HashMap sharedUsersOfView = ZDBSecurityAPI.getSharedUsersAndPermissionsForView(objId, dbId, req);
        HashMap sharedGroupsVsViewperm = ZDBSecurityAPI.getSharedGroupVsPermissionForView(objId, dbId, req);
        req.setAttribute("SHAREOBJDISPNAME", vc.viewDet[1]);
        req.setAttribute("SHAREDUSERSFORVIEW", sharedUsersOfView);
        req.setAttribute("SHAREDGROUPSFORVIEW", sharedGroupsVsViewperm);
        req.setAttribute("HIDEFORGROUPUSERS", Boolean.valueOf(ZDBSecurityAPI.isOperationAllowed(objId, req, "CANSHARE")));
        sharedViewVsUsers = new HashMap();
        sharedViewVsUsers.putAll(sharedUsersOfView);
        // When a key is in both maps, the group entries are appended to the user list; since
        // putAll copies references, the same ArrayList held in SHAREDUSERSFORVIEW grows too. Keys
        // only in the group map are added unchanged.
        for (Object key : sharedGroupsVsViewperm.keySet()) {
            if (sharedViewVsUsers.containsKey(key)) {
                ArrayList obj = (ArrayList) sharedViewVsUsers.get(key);
                obj.addAll((ArrayList) sharedGroupsVsViewperm.get(key));
            } else {
                sharedViewVsUsers.put(key, sharedGroupsVsViewperm.get(key));
            }
        }
        req.setAttribute("SHAREDUSERSGROUPS", sharedViewVsUsers);
        req.setAttribute("VARIABLES", ZDBCacheAPI.getDBConfig(dbId, req).getZRDBVarInfo().getVariableNames());
    }

    /**
     * As getExistingSharedDetails, for the view's published forms alone: the share entries of the
     * given e-mail ids or ZUIDs (-20 public, -30 private link, -40 embed), with ISDOMAIN false as
     * a publication belongs to no portal.
     */
    public static void getSharedDetailsForPublish(Long objId, Long dbId, ZDBRequest req, ArrayList emailIds, ArrayList zuIds) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        ZDBFilterCriteriaUtil.setAttributesForFilterCriteria(objId, true, req);
        ZAVUDPermUtil.setVUDColsDetForView(objId, req);
        ZADynDrillUtil.setDrillColsDetForView(objId, req);
        HashMap sharedUsersOfView = ZDBSecurityAPI.getSharedUsersAndPermissionsForView(objId, dbId, req);
        HashMap published = new HashMap();
        for (Object key : sharedUsersOfView.keySet()) {
            List entries = (List) sharedUsersOfView.get(key);
            // Element 1 of the first entry is read as the ZUID and compared through longValue,
            // because ArrayList.contains uses equals and a boxed Integer never equals a Long in
            // zuIds. An entry that matches by e-mail is kept even when its ZUID is null.
            Object zuId = ((Object[]) entries.get(0))[1];
            if (emailIds.contains(key) || (zuId != null && zuIds.contains(((Number) zuId).longValue()))) {
                published.put(key, entries);
            }
        }
        req.setAttribute("SHAREOBJDISPNAME", vc.viewDet[1]);
        req.setAttribute("SHAREDUSERSGROUPS", published);
        req.setAttribute("ISDOMAIN", Boolean.FALSE);
    }

    /**
     * Like getExistingSharedDetails, but SHAREDUSERSGROUPS holds only the chosen group's
     * permissions, and SHAREDUSERSFORVIEW, SHAREDGROUPSFORVIEW and VARIABLES are not set.
     */
    public static void getSharedDetailsForGroup(Long objId, Long dbId, ZDBRequest req, Long groupId) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        HashMap sharedViewVsUsers;
        ZDBFilterCriteriaUtil.setAttributesForFilterCriteria(objId, true, req);
        ZAVUDPermUtil.setVUDColsDetForView(objId, req);
        ZADynDrillUtil.setDrillColsDetForView(objId, req);
        HashMap sharedUsersOfView = ZDBSecurityAPI.getSharedGroupVsPermissionForView(objId, dbId, req, groupId);
        req.setAttribute("SHAREOBJDISPNAME", vc.viewDet[1]);
        req.setAttribute("HIDEFORGROUPUSERS", Boolean.valueOf(ZDBSecurityAPI.isOperationAllowed(objId, req, "CANSHARE")));
        sharedViewVsUsers = new HashMap();
        sharedViewVsUsers.putAll(sharedUsersOfView);
        req.setAttribute("SHAREDUSERSGROUPS", sharedViewVsUsers);
    }

    /**
     * Publishes the DB's variable names followed by four system.login names under VARIABLENAMES;
     * the DB id is taken from the view's config. The four names are added to the list object
     * returned by getVariableNames.
     */
    public static void setVariableName(ZDBRequest req, Long viewId) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(viewId, req);
        Long dbId = vc.getDBID();
        ArrayList<String> variableNames = ZDBCacheAPI.getDBConfig(dbId, req).getZRDBVarInfo().getVariableNames();
        variableNames.add("system.login.email");
        variableNames.add("system.login.firstname");
        variableNames.add("system.login.lastname");
        variableNames.add("system.login.fullname");
        req.setAttribute("VARIABLENAMES", variableNames);
    }

    /**
     * Loads DB-level share details: user and group permission maps chosen by domain type, and for
     * client-portal admins an extra per-domain user map. The group map is fetched with the custom
     * domain's ZAID, with null for an admin, or with "-1" for the default domain.
     */
    public static void getDbShareInfo(ZDBRequest req, Long dbId) throws Exception {
        ZDBDomainMap dm = req.getDomainMap();
        HashMap userPermInfoMap = new HashMap();
        HashMap groupPermInfoMap = new HashMap();
        boolean isDomainAdmin = ZDBDomainAPI.isClientPortalAdminForDB(dbId, req);

        if (dm.isCustomDomain()) {// If different domain name not from one's admin domain
            String zaId = dm.getZAID();
            userPermInfoMap = UserPermissionsController.getShareDetailsForDB(dbId, req, zaId);
            groupPermInfoMap = UserPermissionsController.getGroupPermissionsForDB(dbId, zaId, req);
        } else if (isDomainAdmin) {// If user is domain admin
            userPermInfoMap = UserPermissionsController.getShareDetailsForDB(dbId, req);
            groupPermInfoMap = UserPermissionsController.getGroupPermissionsForDB(dbId, null, req);
        } else {// If default zoho domain
            userPermInfoMap = UserPermissionsController.getShareDetailsForDB(dbId, req);
            groupPermInfoMap = UserPermissionsController.getGroupPermissionsForDB(dbId, "-1", req);
        }
        boolean isDomain = false;
        // Admins get DOMAINUSERPERMINFO keyed by each admin domain id, plus "-1" for the default
        // user map computed above and "-100" for the map from getCommonDomainPermissionsForDB;
        // ISDOMAIN is true only on this path.
        if (ZDBDomainAPI.isClientPortalAdminForDB(dbId, req)) {
            HashMap domainUserPermInfoMap = new HashMap();
            String[] domainIds = ZRClientPortalAPI.getDomainIdsForAdmin(req.getZUID());
            HashMap dUserPermInfoMap = new HashMap();
            for (String domainId : domainIds) {
                dUserPermInfoMap = UserPermissionsController.getShareDetailsForDB(dbId, req, domainId);
                domainUserPermInfoMap.put(domainId, dUserPermInfoMap);
            }
            domainUserPermInfoMap.put("-1", userPermInfoMap);
            HashMap commonUserPermInfoMap = UserPermissionsController.getCommonDomainPermissionsForDB(dbId, req);
            domainUserPermInfoMap.put("-100", commonUserPermInfoMap);
            req.setAttribute("DOMAINUSERPERMINFO", domainUserPermInfoMap);
            isDomain = true;
        }
        req.setAttribute("USERPERMINFO", userPermInfoMap);
        req.setAttribute("GROUPPERMINFO", groupPermInfoMap);
        req.setAttribute("ISDOMAIN", isDomain);
        req.setAttribute("VARIABLES", ZDBCacheAPI.getDBConfig(dbId, req).getZRDBVarInfo().getVariableNames());
    }

    /**
     * Fills the selection state for one permission entry: the VUD columns and drill columns chosen
     * for permId, and the shared column ids of that entry as a set of strings.
     */
    public static void getUserPermForView(Long objId, Long permId, ZDBRequest req) throws Exception {
        ZDBFilterCriteriaUtil.setAttributesForFilterCriteria(objId, true, req);
        ZAVUDPermUtil.setVUDColsDetForView(objId, req);
        ZADynDrillUtil.setDrillColsDetForView(objId, req);
        HashSet selectedVUDCols = (HashSet) ZAVUDColUtil.getVUDColsForPermId(objId, permId, req);
        req.setAttribute("SELECTED_VUDCOLS", selectedVUDCols);
        List<Long> permIdList = new ArrayList<>();
        permIdList.add(permId);
        HashSet selectedDrillCols = (HashSet) ZADynDrillColUtil.getDrillColsForPermIdList(objId, permIdList, req);
        req.setAttribute("SELECTED_DRILLCOLS", selectedDrillCols);
        req.setAttribute("SHAREDCOLUMNIDS", ZRColumnShareUtil.getSharedColumnIdsForPermissionId(permId, objId).stream().map(Object :: toString).collect(Collectors.toSet()));
    }

    /**
     * Inside the transaction, checks that the requester may share the view and that it belongs to
     * the db attribute's DB, then edits through the domain-aware path when the requester
     * administers a client portal for the view or came through a custom domain, and through
     * editPermissions otherwise.
     */
    public static void updateViewPermission(final ZDBRequest req, HttpServletResponse response, final JSONObject sharedInfo) throws Exception {
        try {
            ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    ZDBDomainMap dm = req.getDomainMap();
                    Long dbId = Long.parseLong((String) req.getAttribute("db"));
                    Long objId = Long.parseLong((String) req.getAttribute("view"));
                    long[] objIds = {objId};
                    ZDBSecurityAPI.validateIfCanShareViews(objIds, req);
                    ZDBSecurityAPI.validateIfObjIdBelongsToSameDB(objId, dbId, req);
                    if ((ZDBDomainAPI.isClientPortalAdminForView(objId, req)) || (dm.isCustomDomain())) {
                        editPermissionsForDomain(req, sharedInfo);
                    } else {
                        editPermissions(req, sharedInfo);
                    }
                    return true;
                }
            }, null);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Rewrites the permissions of the listed users and groups on one view, rebuilds their column
     * rows and puts a JSON with the permissions and a readable permission string in RESPONSE.
     * constructEmailVsZaid never returns null, so the outer block always runs; with neither users
     * nor groups only the inner edit is skipped, while cleanup, reconstruction and RESPONSE still
     * happen.
     */
    public static void editPermissions(ZDBRequest req, JSONObject sharedInfo) throws Exception {
        JSONArray usersArray = sharedInfo.getJSONArray("users");
        String[] emailIds = constructEmailVsZaid(usersArray, false);
        JSONArray groupArray = sharedInfo.getJSONArray("groupIds");
        // groupIds stays null when no group is listed, which the null checks and counts below rely
        // on to skip group handling.
        Long[] groupIds = groupArray.length() > 0 ? new Long[groupArray.length()] : null;
        for (int i = 0; i < groupArray.length(); i++) {
            groupIds[i] = Long.parseLong(groupArray.getString(i));
        }
        // drillTypeIndex falls back to ZADynDrillUtil.DEFAULTDRILLTPE_INDEX when absent; values 1
        // and 2 are the ones that trigger default drill columns below.
        Integer drillTypeIndex = Integer.valueOf(sharedInfo.optInt("drillTypeIndex", ZADynDrillUtil.DEFAULTDRILLTPE_INDEX.intValue()));
        String filterCriteria = (sharedInfo.getString("filterCriteria").equals("")) ? null : sharedInfo.getString("filterCriteria");
        Boolean inheritParentFilterCriteria = Boolean.valueOf(sharedInfo.getBoolean("inheritParentCriteria"));
        Long objId = Long.parseLong((String) req.getAttribute("view"));
        // The filter is checked against the view before any permission is written; an invalid one
        // throws and nothing changes.
        ZDBFilterCriteriaUtil.checkAndThrowIfInvalidFilterCriteria(objId, filterCriteria, req);
        JSONObject permObj = sharedInfo.getJSONObject("permissions");
        int[] permsArr = getPermArray(permObj);
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        // viewDet[6] holds the DB id and viewDet[8] the view type; both go to
        // sanitizePermsAsPerViewType together with permsArr, the array used for every write below.
        Long dbId = (Long) vc.viewDet[6];
        int type = ((Integer) vc.viewDet[8]).intValue();
        boolean isAdminOrOwner = ZDBSecurityAPI.isDBOwner(dbId, req);
        ZDBPermissionsHandler.sanitizePermsAsPerViewType(objId, dbId, type, permsArr, req);
        JSONObject resp = new JSONObject();
        StringBuffer sharedToEmails = new StringBuffer();
        StringBuffer sharedToGrps = new StringBuffer();
        if ((emailIds != null) || (groupIds != null)) {
            int usersCount = emailIds == null ? 0 : emailIds.length;
            int groupCount = groupIds == null ? 0 : groupIds.length;
            boolean isGroupPermEdited = groupIds != null;
            if ((usersCount > 0) || (groupCount > 0)) {
                ArrayList editedEmailIds = new ArrayList();
                ArrayList editedZUIDs = new ArrayList();
                // Both lists start with a placeholder entry, DUMMY_EMAILID and -999, before the
                // edited entries are appended.
                editedEmailIds.add("DUMMY_EMAILID");
                editedZUIDs.add(Long.valueOf(-999L));
                // Accumulates an OR of one clause per entry to find the existing permission rows.
                // Example: view 100, group 5, then a user whose ZUID is 42 gives "(OBJID=100 AND
                // SHAREDTO=5 AND c) OR (OBJID=100 AND SHAREDTO=42 AND c)", where c is the ZAID
                // criterion.
                String toBeEditedEntriesStr = "";

                for (int i = 0; i < groupCount; i++) {
                    String groupName = null;
                    groupName = ZDBGroupAPI.getGroupNameByGroupId(dbId, groupIds[i], req);
                    int[] newPerms = ZDBPermissionsHandler.getEmptyPermsArray(15);
                    ZDBPermissionsHandler.permOr(newPerms, permsArr);
                    // A group's id is itself the SHAREDTO value; only when it equals -10 is the
                    // row matched by the escaped group name instead.
                    long zuId = groupIds[i];
                    if (i > 0) {
                        toBeEditedEntriesStr = toBeEditedEntriesStr + " OR ";
                        sharedToGrps.append(",");
                    }
                    String zaIdCri = ZDBSecurityAPI.getZAIDCriteria("SHAREDTOZAID", null);
                    if (zuId != -10L) {
                        editedZUIDs.add(Long.valueOf(zuId));
                        toBeEditedEntriesStr = toBeEditedEntriesStr + "(OBJID=" + objId + " AND SHAREDTO=" + zuId + " AND " + zaIdCri + ")";
                    } else {
                        toBeEditedEntriesStr = toBeEditedEntriesStr + "(OBJID=" + objId + " AND EMAILID='" + EscapeUtil.escSplCharsAsSQL(groupName) + "' AND SHAREDTO=-10" + " AND " + zaIdCri + ")";
                    }

                    // The escaped name, not the raw one, goes into editedEmailIds and the audit
                    // group list.
                    groupName = EscapeUtil.escSplCharsAsSQL(groupName);
                    editedEmailIds.add(groupName);
                    sharedToGrps.append(groupName);
                }
                for (int i = 0; i < usersCount; i++) {
                    String emailId = null;
                    emailId = emailIds[i];
                    // Empty e-mail strings are skipped entirely: no clause, no list entry, no
                    // audit entry.
                    if (!"".equals(emailId)) {
                        int[] newPerms = ZDBPermissionsHandler.getEmptyPermsArray(15);
                        ZDBPermissionsHandler.permOr(newPerms, permsArr);
                        if ((emailId.equals("Public Visitor")) || (emailId.equals("Private Link"))) {
                            ZDBPermissionsHandler.sanitizeAsReadOnlyPerms(newPerms);
                        }
                        // A separator is needed before every user clause after the first, and
                        // before the first one too when group clauses came earlier.
                        if ((i > 0) || (isGroupPermEdited)) {
                            toBeEditedEntriesStr = toBeEditedEntriesStr + " OR ";
                        }
                        // A ZUID of -10 from getZUIDFromEmailId makes the clause match by escaped
                        // EMAILID with SHAREDTO=-10, and that entry is not added to editedZUIDs.
                        long zuId = ZDBZIDUtil.getZUIDFromEmailId(emailId);
                        String zaIdCri = ZDBSecurityAPI.getZAIDCriteria("SHAREDTOZAID", null);
                        if (zuId != -10L) {
                            editedZUIDs.add(Long.valueOf(zuId));
                            toBeEditedEntriesStr = toBeEditedEntriesStr + "(OBJID=" + objId + " AND SHAREDTO=" + zuId + " AND " + zaIdCri + ")";
                        } else {
                            toBeEditedEntriesStr = toBeEditedEntriesStr + "(OBJID=" + objId + " AND EMAILID='" + EscapeUtil.escSplCharsAsSQL(emailId) + "' AND SHAREDTO=-10" + " AND " + zaIdCri + ")";
                        }
                        editedEmailIds.add(emailId);
                        if (i > 0) {
                            sharedToEmails.append(",");
                        }
                        sharedToEmails.append(emailId);
                    }
                }
                // Owners use editPermissionsForUsers with the filter criteria; other sharers use
                // the SharedUser variant, which takes no filter arguments.
                if (!isAdminOrOwner) {
                    ZDBSecurityAPI.editPermissionsForUsersForSharedUser(new Long[]{objId}, permsArr, editedEmailIds, editedZUIDs, drillTypeIndex.intValue());
                } else {
                    ZDBSecurityAPI.editPermissionsForUsers(new Long[]{objId}, permsArr, filterCriteria, inheritParentFilterCriteria.booleanValue(), editedEmailIds, editedZUIDs, drillTypeIndex.intValue());
                }
                Set<Long> involvedColumns = (Set) req.getAttribute("INVOLVED_COLUMNS");
                List<Object[]> relColInfoForEditedEntries = new ArrayList();
                Set defVUDCols = new HashSet();
                Set defDrillCols = new HashSet();
                JSONArray vudArray = sharedInfo.getJSONArray("defVudCols");
                for (int i = 0; i < vudArray.length(); i++) {
                    defVUDCols.add(vudArray.get(i));
                }
                JSONArray drillArray = sharedInfo.getJSONArray("defDrillCols");
                for (int i = 0; i < drillArray.length(); i++) {
                    defDrillCols.add(drillArray.get(i));
                }
                List<Object[]> vudDefColsInfoForEditedEntries = new ArrayList();
                List<Object[]> drillDefColsInfoForEditedEntries = new ArrayList();
                // The permission rows matched by the criteria go through deletePermIdRows and are
                // then rebuilt: involved columns when INVOLVED_COLUMNS is non-empty, default VUD
                // columns when VUD is allowed without VUD_SHOWSELCOLS on an analysis view or
                // dashboard, default drill columns for drill types 1 and 2, and shared columns
                // when isShareColsModified is true.
                List permIds = ZDBSecurityAPI.getPermIdsForCriteria(toBeEditedEntriesStr);
                if (permIds.size() > 0) {
                    ZDBSecurityAPI.deletePermIdRows(permIds);
                    if ((involvedColumns != null) && (involvedColumns.size() > 0)) {
                        ZDBSecurityAPI.populateInvolvedColumns(relColInfoForEditedEntries, permIds, involvedColumns);
                        ZDBSecurityAPI.insertInvolvedColInfo(relColInfoForEditedEntries);
                    }
                    if ((ZDBSecurityAPI.isAllowed(permsArr, "CANVUD")) && (!ZDBSecurityAPI.isAllowed(permsArr, "VUD_SHOWSELCOLS")) && (
                            (vc.isAnalysisView()) || (vc.getViewType() == ZDBMetaDataConstants.TYPE_DASHBOARD))) {
                        ZDBSecurityAPI.populateAllowedDefColumns(vudDefColsInfoForEditedEntries, permIds, defVUDCols);
                        ZDBSecurityAPI.insertDefVUDColInfo(vudDefColsInfoForEditedEntries);
                    }
                    if ((ZDBSecurityAPI.isAllowed(permsArr, "CANDRILLDOWN")) && (
                            (drillTypeIndex.intValue() == 1) || (drillTypeIndex.intValue() == 2))) {
                        ZDBSecurityAPI.populateAllowedDefColumns(drillDefColsInfoForEditedEntries, permIds, defDrillCols);
                        ZDBSecurityAPI.insertDefDrillColInfo(drillDefColsInfoForEditedEntries);
                    }

                    // getJSONArray and getBoolean throw when sharedColumnIds or
                    // isShareColsModified is absent, so both keys are required once any permission
                    // row matched.
                    JSONArray columnIds = sharedInfo.getJSONArray("sharedColumnIds");
                    boolean isShareColsModified = sharedInfo.getBoolean("isShareColsModified");
                    if (columnIds != null && isShareColsModified) {
                        ZRColumnShareUtil.setSharedColumnsForViewPermissions(permIds, columnIds, dbId, objId, req);
                    }
                }
                // Audit entries are added only when AUDITRULEOBJ is set, and each one only for a
                // non-empty users or groups list.
                if (req.getAttribute("AUDITRULEOBJ") != null) {
                    ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
                    ZRAuditRule auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
                    if ((emailIds != null) && (emailIds.length > 0)) {
                        activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "SHAREDTOEMAILS", sharedToEmails);
                    }
                    if ((groupIds != null) && (groupIds.length > 0)) {
                        activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "GROUPNAMES", sharedToGrps);
                    }
                }
            }
            // When shareView (index 11) is not granted, the same DB-wide cleanup as in
            // shareViewsToGroup runs.
            if (permsArr[11] == 0) {
                ZDBSecurityAPI.deleteUnMatchedEntriesForDB(dbId, req);
                ZDBSecurityAPI.deleteChildViewsOnAccessChange(dbId, req);
            }

            // Collects the edited e-mails plus every member e-mail of the edited groups, then
            // reconstructs DB permissions for them and marks the view config modified.
            List<String> list = new ArrayList();
            if (emailIds != null) {
                for (int i = 0; i < emailIds.length; i++) {
                    list.add(emailIds[i]);
                }
            }
            if (isGroupPermEdited) {
                String sql = SQLQueryAPI.getSQLString("GETEMAILIDFORALLGROUPS", new Object[][]{{"GROUPIDS", groupIds}});
                List rs = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbId));
                for (int i = 0; i < rs.size(); i++) {
                    String user = (String) rs.get(i);
                    list.add(user);
                }
            }
            String[] emailIdsToPass = (String[]) list.toArray(new String[list.size()]);
            ZDBSecurityAPI.reConstructPermissionsOnAccessChange(dbId, emailIdsToPass, req);
            ZDBCacheAPI.setConfigModified(objId, req);
            resp.put("permissions", permObj);
            String permStr = genUserPermStr(permsArr, req);
            resp.put("permString", permStr);
        }
        // Runs after every edit, whether or not any entry was changed.
        ZRRevokeColAccessHandler.deleteChildViewsOnRevokeColAccess(dbId, new Object[]{objId}, req);
        req.setAttribute("RESPONSE", resp);
    }

    /**
     * Domain-aware edit: each edited user or group is filed under its ZAID, with null for the
     * default domain, and the permissions are written once per ZAID bucket. Users arrive as
     * "email###zaid" strings from constructEmailVsZaid with withZaid true.
     */
    public static void editPermissionsForDomain(ZDBRequest req, JSONObject sharedInfo) throws Exception {
        Integer drillTypeIndex = Integer.valueOf(sharedInfo.optInt("drillTypeIndex", ZADynDrillUtil.DEFAULTDRILLTPE_INDEX.intValue()));
        JSONArray usersArray = sharedInfo.getJSONArray("users");
        String[] emailIds = constructEmailVsZaid(usersArray, true);

        JSONArray groupArray = sharedInfo.getJSONArray("groupIds");
        Long[] groupIds = groupArray.length() > 0 ? new Long[groupArray.length()] : null;
        for (int i = 0; i < groupArray.length(); i++) {
            groupIds[i] = Long.parseLong(groupArray.getString(i));
        }
        String filterCriteria = (sharedInfo.getString("filterCriteria").equals("")) ? null : sharedInfo.getString("filterCriteria");
        Boolean inheritParentFilterCriteria = Boolean.valueOf(sharedInfo.getBoolean("inheritParentCriteria"));
        Long objId = Long.parseLong((String) req.getAttribute("view"));
        ZDBFilterCriteriaUtil.checkAndThrowIfInvalidFilterCriteria(objId, filterCriteria, req);
        JSONObject permObj = sharedInfo.getJSONObject("permissions");
        int[] permsArr = getPermArray(permObj);
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        Long dbId = (Long) vc.viewDet[6];
        int type = ((Integer) vc.viewDet[8]).intValue();
        boolean isAdminOrOwner = ZDBSecurityAPI.isDBOwner(dbId, req);
        ZDBPermissionsHandler.sanitizePermsAsPerViewType(objId, dbId, type, permsArr, req);
        HashMap<String, ArrayList> zaIdVsEditedEmailIds = new HashMap();
        HashMap<String, ArrayList> zaIdVsEditedZuIds = new HashMap();
        JSONObject resp = new JSONObject();
        ArrayList<String> grpList = new ArrayList<String>();
        ArrayList<Object> sharedEmailList = new ArrayList<Object>();
        HashMap<String, ArrayList> domainVsUserList = new HashMap<String, ArrayList>();
        if ((emailIds != null) || (groupIds != null)) {
            int usersCount = emailIds == null ? 0 : emailIds.length;
            int groupCount = groupIds == null ? 0 : groupIds.length;
            boolean isGroupPermEdited = groupIds != null;
            ZDBDomainMap dm = req.getDomainMap();
            if ((usersCount > 0) || (groupCount > 0)) {
                String toBeEditedEntriesStr = "";
                // Group clauses always come first; a group whose ZAID is null or "-1" goes to the
                // null bucket, any other ZAID to its own bucket, and the group id is the SHAREDTO
                // value.
                for (int i = 0; i < groupCount; i++) {
                    Long groupId = groupIds[i];
                    ZDBGroup groupDetails = ZDBGroupAPI.getGroupDetails(dbId, groupId, req);
                    String groupName = groupDetails.getName();
                    isGroupPermEdited = true;
                    String zaId = null;
                    int[] newPerms = ZDBPermissionsHandler.getEmptyPermsArray(15);
                    ZDBPermissionsHandler.permOr(newPerms, permsArr);
                    if (i > 0) {
                        toBeEditedEntriesStr = toBeEditedEntriesStr + " OR ";
                    }
                    String groupZAID = groupDetails.getGroupsZAID();
                    if ((groupZAID != null) && (!groupZAID.equals("-1"))) {
                        zaId = groupZAID;
                    }
                    Long zuId = groupId;
                    // Buckets are created on first use with the same placeholders as in
                    // editPermissions, one pair of lists per ZAID.
                    ArrayList editedEmailIds = zaIdVsEditedEmailIds.get(zaId);
                    ArrayList editedZuIds = zaIdVsEditedZuIds.get(zaId);
                    if (editedEmailIds == null) {
                        editedEmailIds = new ArrayList();
                        editedEmailIds.add("DUMMY_EMAILID");
                        zaIdVsEditedEmailIds.put(zaId, editedEmailIds);
                    }
                    if (editedZuIds == null) {
                        editedZuIds = new ArrayList();
                        editedZuIds.add(Long.valueOf(-999L));
                        zaIdVsEditedZuIds.put(zaId, editedZuIds);
                    }
                    editedZuIds.add(zuId);
                    String zaIdCri = ZDBSecurityAPI.getZAIDCriteria("SHAREDTOZAID", zaId);
                    toBeEditedEntriesStr = toBeEditedEntriesStr + "(OBJID=" + objId + " AND SHAREDTO=" + zuId + " AND " + zaIdCri + ")";
                    groupName = EscapeUtil.escSplCharsAsSQL(groupName);
                    editedEmailIds.add(groupName);
                    grpList.add(groupName);
                }
                for (int i = 0; i < usersCount; i++) {
                    String emailId = emailIds[i];
                    String[] emailIdInfo = emailId.split("###");
                    emailId = emailIdInfo[0];
                    String zaId = "-1";
                    if (dm.isCustomDomain()) {
                        zaId = dm.getZAID();
                    } else if (emailIdInfo.length > 1) {
                        zaId = emailIdInfo[1];
                    }
                    // A dbgroup entry is forced into the default domain and marks the edit as a
                    // group edit, which also puts a separator before the next clause.
                    if (emailId.equals("dbgroup")) {
                        isGroupPermEdited = true;
                        zaId = "-1";
                    }
                    int[] newPerms = ZDBPermissionsHandler.getEmptyPermsArray(15);
                    ZDBPermissionsHandler.permOr(newPerms, permsArr);
                    // Public Visitor and Private Link are forced into the default domain and
                    // listed by name in the audit list.
                    if ((emailId.equals("Public Visitor")) || (emailId.equals("Private Link"))) {
                        ZDBPermissionsHandler.sanitizeAsReadOnlyPerms(newPerms);
                        zaId = "-1";
                        sharedEmailList.add(emailId);
                    }
                    if ((i > 0) || (isGroupPermEdited)) {
                        toBeEditedEntriesStr = toBeEditedEntriesStr + " OR ";
                    }
                    Long zuId = null;
                    // "-1" and "-100" resolve the ZUID globally and map to the null bucket; any
                    // other ZAID resolves it through the client portal for that ZAID.
                    if (("-1".equals(zaId)) || ("-100".equals(zaId))) {
                        zuId = ZDBZIDUtil.getZUIDFromEmailId(emailId);
                        zaId = null;
                    } else {
                        zuId = ZRClientPortalAPI.getZUIDFromEmailId(emailId, zaId);
                    }
                    ArrayList editedEmailIds = zaIdVsEditedEmailIds.get(zaId);
                    ArrayList editedZuIds = zaIdVsEditedZuIds.get(zaId);
                    if (editedEmailIds == null) {
                        editedEmailIds = new ArrayList();
                        editedEmailIds.add("DUMMY_EMAILID");
                        zaIdVsEditedEmailIds.put(zaId, editedEmailIds);
                    }
                    if (editedZuIds == null) {
                        editedZuIds = new ArrayList();
                        editedZuIds.add(Long.valueOf(-999L));
                        zaIdVsEditedZuIds.put(zaId, editedZuIds);
                    }
                    String zaIdCri = ZDBSecurityAPI.getZAIDCriteria("SHAREDTOZAID", zaId);
                    // As in editPermissions, a ZUID of -10 matches the row by escaped e-mail and
                    // is not added to the bucket's ZUIDs.
                    if (zuId.longValue() != -10L) {
                        editedZuIds.add(zuId);
                        toBeEditedEntriesStr = toBeEditedEntriesStr + "(OBJID=" + objId + " AND SHAREDTO=" + zuId + " AND " + zaIdCri + ")";
                    } else {
                        toBeEditedEntriesStr = toBeEditedEntriesStr + "(OBJID=" + objId + " AND EMAILID='" + EscapeUtil.escSplCharsAsSQL(emailId) + "' AND SHAREDTO=-10 " + " AND " + zaIdCri + ")";
                    }
                    editedEmailIds.add(emailId);
                    // Real users are grouped by domain name for the audit log; the null, "-1" and
                    // "-100" ZAIDs use the default domain name.
                    if ((!"Private Link".equals(emailId)) && (!"Public Visitor".equals(emailId))) {
                        String domainName = (("-1".equals(zaId)) || ("-100".equals(zaId)) || (zaId == null)) ? ZDBSecurityAPI.getDefaultDomainName(req) : ZDBDomainAPI.getDomainMapFromZAID(zaId).getDomainName();

                        ArrayList existingEmails = domainVsUserList.get(domainName);
                        if (existingEmails == null) {
                            existingEmails = new ArrayList();
                            domainVsUserList.put(domainName, existingEmails);
                        }
                        existingEmails.add(emailId);
                    }
                }
                // Each bucket gets its own copy of permsArr, so sanitizing the discussion
                // permission for a portal domain does not carry over to other buckets or to the
                // response. The null bucket, and every bucket on a plugin-domain request, keep it.
                for (String domainId : zaIdVsEditedZuIds.keySet()) {
                    int[] perms = new int[permsArr.length];
                    System.arraycopy(permsArr, 0, perms, 0, permsArr.length);
                    if ((domainId != null) && ((dm == null) || (!dm.isPluginDomain()))) {
                        ZDBPermissionsHandler.sanitizeDiscussionPermForDomainUsers(perms, req);
                    }
                    ArrayList editedEmailIds1 = zaIdVsEditedEmailIds.get(domainId);
                    ArrayList editedZuIds1 = zaIdVsEditedZuIds.get(domainId);
                    // Owners write with filter criteria and the bucket's ZAID; other sharers use
                    // the SharedUser variant with the bucket's ZAID.
                    if (!isAdminOrOwner) {
                        ZDBSecurityAPI.editPermissionsForUsersForSharedUser(new Long[]{objId}, perms, editedEmailIds1, editedZuIds1, domainId, drillTypeIndex.intValue());
                    } else {
                        ZDBSecurityAPI.editPermissionsForUsers(new Long[]{objId}, perms, filterCriteria, inheritParentFilterCriteria.booleanValue(), editedEmailIds1, editedZuIds1, drillTypeIndex.intValue(), domainId);
                    }
                }
                Set<Long> involvedColumns = (Set) req.getAttribute("INVOLVED_COLUMNS");
                List<Object[]> relColInfoForEditedEntries = new ArrayList();
                Set defVUDCols = new HashSet();
                Set defDrillCols = new HashSet();
                JSONArray vudArray = sharedInfo.getJSONArray("defVudCols");
                for (int i = 0; i < vudArray.length(); i++) {
                    defVUDCols.add(vudArray.get(i));
                }
                JSONArray drillArray = sharedInfo.getJSONArray("defDrillCols");
                for (int i = 0; i < drillArray.length(); i++) {
                    defDrillCols.add(drillArray.get(i));
                }
                List<Object[]> vudDefColsInfoForEditedEntries = new ArrayList();
                List<Object[]> drillDefColsInfoForEditedEntries = new ArrayList();
                // Same permission-row rebuild as in editPermissions, over one criteria string that
                // covers all buckets.
                List permIds = ZDBSecurityAPI.getPermIdsForCriteria(toBeEditedEntriesStr);
                if (permIds.size() > 0) {
                    ZDBSecurityAPI.deletePermIdRows(permIds);
                    if ((involvedColumns != null) && (involvedColumns.size() > 0)) {
                        ZDBSecurityAPI.populateInvolvedColumns(relColInfoForEditedEntries, permIds, involvedColumns);
                        ZDBSecurityAPI.insertInvolvedColInfo(relColInfoForEditedEntries);
                    }
                    if ((ZDBSecurityAPI.isAllowed(permsArr, "CANVUD")) && (!ZDBSecurityAPI.isAllowed(permsArr, "VUD_SHOWSELCOLS")) && (
                            (vc.isAnalysisView()) || (vc.getViewType() == ZDBMetaDataConstants.TYPE_DASHBOARD))) {
                        ZDBSecurityAPI.populateAllowedDefColumns(vudDefColsInfoForEditedEntries, permIds, defVUDCols);
                        ZDBSecurityAPI.insertDefVUDColInfo(vudDefColsInfoForEditedEntries);
                    }
                    if ((ZDBSecurityAPI.isAllowed(permsArr, "CANDRILLDOWN")) && (
                            (drillTypeIndex.intValue() == 1) || (drillTypeIndex.intValue() == 2))) {
                        ZDBSecurityAPI.populateAllowedDefColumns(drillDefColsInfoForEditedEntries, permIds, defDrillCols);
                        ZDBSecurityAPI.insertDefDrillColInfo(drillDefColsInfoForEditedEntries);
                    }

                    JSONArray columnIds = sharedInfo.getJSONArray("sharedColumnIds");
                    boolean isShareColsModified = sharedInfo.getBoolean("isShareColsModified");
                    if (columnIds != null && isShareColsModified) {
                        ZRColumnShareUtil.setSharedColumnsForViewPermissions(permIds, columnIds, dbId, objId, req);
                    }
                }
            }
            if (permsArr[11] == 0) {
                ZDBSecurityAPI.deleteUnMatchedEntriesForDB(dbId, req);
                ZDBSecurityAPI.deleteChildViewsOnAccessChange(dbId, req);
            }
            List<String> list = new ArrayList();
            if (emailIds != null) {
                for (int i = 0; i < emailIds.length; i++) {
                    list.add(emailIds[i]);
                }
            }

            // Member e-mails of edited groups are added before reconstruction, as in
            // editPermissions.
            if (isGroupPermEdited) {
                String sql = SQLQueryAPI.getSQLString("GETEMAILIDFORALLGROUPS", new Object[][]{{"GROUPIDS", groupIds}});
                List rs = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbId));
                ArrayList users = new ArrayList();
                for (int i = 0; i < rs.size(); i++) {
                    String user = (String) rs.get(i);
                    list.add(user);
                }
            }
            String[] emailIdsToPass = (String[]) list.toArray(new String[list.size()]);
            ZDBSecurityAPI.reConstructPermissionsOnAccessChange(dbId, emailIdsToPass, req);
            ZDBCacheAPI.setConfigModified(objId, req);
            resp.put("permissions", permObj);
            String permStr = genUserPermStr(permsArr, req);
            resp.put("permString", permStr);
            // The SHAREDTOEMAILS audit list ends with the domain-to-e-mails map, after any Public
            // Visitor or Private Link names.
            if (domainVsUserList.size() > 0) {
                sharedEmailList.add(domainVsUserList);
            }

            if (req.getAttribute("ACTIVITYLOGINFOOBJ") != null) {
                ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
                ZRAuditRule auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
                activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "SHAREDTOEMAILS", sharedEmailList);
                activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "GROUPNAMES", grpList);
            }
        }
        ZRRevokeColAccessHandler.deleteChildViewsOnRevokeColAccess(dbId, new Object[]{objId}, req);
        req.setAttribute("RESPONSE", resp);
    }

    /**
     * Concatenates localized labels for each granted slot in index order, skipping 12
     * (involvedVudColsOnly); each label is followed by ", ", so the text keeps a trailing
     * separator. Example: read and export granted give "<read label>, <export label>, ".
     */
    private static String genUserPermStr(int[] permInfo, ZDBRequest req) {
        String perm = "";
        perm = perm + ((permInfo[0] == 1) ? new StringBuilder().append(I18NAPI.g(req, "zrpt.share.esd.js.read_access")).append(", ").toString() : "");
        perm = perm + ((permInfo[1] == 1) ? new StringBuilder().append(I18NAPI.g(req, "zrpt.share.esd.js.exp_data")).append(", ").toString() : "");
        perm = perm + ((permInfo[2] == 1) ? new StringBuilder().append(I18NAPI.g(req, "zrpt.share.esd.js.vud")).append(", ").toString() : "");
        perm = perm + ((permInfo[3] == 1) ? new StringBuilder().append(I18NAPI.g(req, "zrpt.share.esd.js.add_row")).append(", ").toString() : "");
        perm = perm + ((permInfo[4] == 1) ? new StringBuilder().append(I18NAPI.g(req, "zrpt.share.esd.js.modify_row")).append(", ").toString() : "");
        perm = perm + ((permInfo[5] == 1) ? new StringBuilder().append(I18NAPI.g(req, "zrpt.share.esd.js.del_row")).append(", ").toString() : "");
        perm = perm + ((permInfo[6] == 1) ? new StringBuilder().append(I18NAPI.g(req, "zrpt.share.esd.js.del_all_row")).append(", ").toString() : "");
        perm = perm + ((permInfo[7] == 1) ? new StringBuilder().append(I18NAPI.g(req, "zrpt.share.esd.js.only_append_row")).append(", ").toString() : "");
        perm = perm + ((permInfo[8] == 1) ? new StringBuilder().append(I18NAPI.g(req, "zrpt.share.esd.js.add_or_updata_row")).append(", ").toString() : "");
        perm = perm + ((permInfo[9] == 1) ? new StringBuilder().append(I18NAPI.g(req, "zrpt.share.esd.js.del_allRow")).append(", ").toString() : "");
        perm = perm + ((permInfo[10] == 1) ? new StringBuilder().append(I18NAPI.g(req, "zrpt.share.esd.js.delete_update_add")).append(", ").toString() : "");
        perm = perm + ((permInfo[11] == 1) ? new StringBuilder().append(I18NAPI.g(req, "zrpt.share.esd.js.share_view")).append(", ").toString() : "");
        perm = perm + ((permInfo[13] == 1) ? new StringBuilder().append(I18NAPI.g(req, "zrpt.share.esd.js.drill_down")).append(", ").toString() : "");
        perm = perm + ((permInfo[14] == 1) ? new StringBuilder().append(I18NAPI.g(req, "zrpt.share.esd.js.allow_discussion")).append(", ").toString() : "");
        return perm;
    }

    /**
     * Inside one transaction, checks that the requester can share the view and that it belongs to
     * the db attribute's DB, then removes the listed users and groups. Users go through the domain
     * variant as "email###zaid" strings when the requester administers a client portal for the
     * view or used a custom domain, and as plain e-mails otherwise.
     */
    public static void removeSharedView(final ZDBRequest req, final JSONObject sharedInfo) throws Exception {

        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                Long dbId = Long.parseLong((String) req.getAttribute("db"));
                Long objId = Long.parseLong((String) req.getAttribute("view"));
                ZDBSecurityAPI.validateIfCanShareViews(new long[]{objId}, req);
                ZDBSecurityAPI.validateIfObjIdBelongsToSameDB(objId, dbId, req);
                JSONArray usersArray = sharedInfo.getJSONArray("users");
                JSONArray groupsArray = sharedInfo.getJSONArray("groupIds");
                boolean isDomainAdmin = ZDBDomainAPI.isClientPortalAdminForView(objId, req);
                ZDBDomainMap dm = req.getDomainMap();
                boolean isCustomDomain = dm.isCustomDomain();
                if (usersArray.length() > 0) {
                    if ((isDomainAdmin) || (isCustomDomain)) {
                        String[] userEmailIds = constructEmailVsZaid(usersArray, true);
                        ZDBSecurityUtil.removePermissionForDomain(req, objId, userEmailIds);
                    } else {
                        String[] userEmailIds = constructEmailVsZaid(usersArray, false);
                        ZDBSecurityUtil.removePermission(req, objId, userEmailIds);
                    }
                }
                if (groupsArray.length() > 0) {
                    Long[] groupIds = new Long[groupsArray.length()];
                    for (int i = 0; i < groupsArray.length(); i++) {
                        groupIds[i] = Long.parseLong(groupsArray.getString(i));
                    }
                    ZDBSecurityUtil.removePermissionForGroup(req, objId, groupIds);
                }
                return true;
            }
        }, null);
    }

    /**
     * Removes one DB-level share entry chosen by sharedInfo: groupId wins over emailId, and with
     * neither key the transaction does nothing. Every branch first requires DB ownership.
     */
    public static void removeSharedUserOrGroup(final ZDBRequest req, final Long dbId, final JSONObject sharedInfo) throws Exception {
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                String emailId = null;
                Long groupId = null;
                boolean isDomainAdmin = ZDBDomainAPI.isClientPortalAdminForDB(dbId, req);
                ZAActivityLogInfo activityLogInfo = null;
                ZRAuditRule auditRule = null;
                if (req.getAttribute("ACTIVITYLOGINFOOBJ") != null) {
                    activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
                    auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
                }
                if (sharedInfo.has("groupId")) {
                    groupId = Long.parseLong(sharedInfo.getString("groupId"));
                    ZDBSecurityAPI.validateIfDBOwner(dbId, req, " " + I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"));
                    ZDBSecurityUtil.removeGroupPermissions(req, dbId, groupId);
                    ZDBCacheAPI.setDBConfigModified(dbId);
                } else if (sharedInfo.has("emailId")) {
                    emailId = sharedInfo.getString("emailId");
                    if (emailId.equals("Public Visitor")) {
                        ZDBSecurityAPI.validateIfDBOwner(dbId, req, " to remove the public permissions of this database.");

                        // Public Visitor removal also revokes column access for user id -20; the
                        // revoke helper is computed before the public permission is removed, and
                        // its dependent-view deletion runs only after the permission and child
                        // views are gone.
                        Long[] userIds = {-20L};
                        RevokeColumnAccessCommonUtil revokeColumnAccessCommonUtil =  ZRRevokeColAccessHandler.deleteChildViewsOnRevokeColAccess(dbId, "REMOVEUSERFORDB", userIds, req);
                        ZDBSecurityAPI.removePublicPermissionForDB(dbId, req);
                        ZDBSecurityAPI.deleteChildViewsOnAccessChange(dbId, req);
                        revokeColumnAccessCommonUtil.deleteDepViewsOnRevokeColAccess();

                        // checkIfDBPublicAndMakeAsPrivateIfNeeded then updates the DB's public
                        // state, and the DB config is marked modified.
                        ZDBMetaDataAPI.checkIfDBPublicAndMakeAsPrivateIfNeeded(dbId, req);
                        ZDBCacheAPI.setDBConfigModified(dbId, req);
                        if ((activityLogInfo != null) && (auditRule != null)) {
                            activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "REMOVEDUSER", emailId);
                        }
                    } else if (emailId.equals("Private Link")) {
                        ZDBSecurityAPI.validateIfDBOwner(dbId, req, " to remove the private permissions of this database.");

                        // Private Link removal also needs PERM_PUBLISH to be unrestricted for the
                        // DB owner's ZUID; otherwise it throws not-authorized.
                        Long adminZUID = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
                        if (!ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner(adminZUID, dbId, req, "PERM_PUBLISH")) {
                            ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                        }

                        ZDBSecurityAPI.removePrivatePermissionForDB(dbId, req);
                        ZDBCacheAPI.setConfigModifiedAtDBLevel(dbId, req);
                        if ((activityLogInfo != null) && (auditRule != null)) {
                            activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "REMOVEDUSER", emailId);
                        }
                    } else {
                        ZDBSecurityAPI.validateIfDBOwner(dbId, req, " " + I18NAPI.getValForRequest(req, "zrpt.invite.throw_exception.rmv_usr_permission"));

                        // Ordinary users need a zaid key even when the requester is not a
                        // client-portal admin, because getString throws when it is absent.
                        String zaid = sharedInfo.getString("zaid");

                        if (isDomainAdmin) {
                            // "-1" is audited under the default domain name, any other ZAID under
                            // that domain's own name.
                            String domainName = "-1".equals(zaid) ? ZDBSecurityAPI.getDefaultDomainName(req) : ZDBDomainAPI.getDomainMapFromZAID(zaid).getDomainName();
                            if ((activityLogInfo != null) && (auditRule != null)) {
                                HashMap usersMap = new HashMap();
                                ArrayList emArr = new ArrayList();
                                emArr.add(emailId);
                                usersMap.put(domainName, emArr);
                                activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "REMOVEDUSER", usersMap);
                            }
                        } else if ((activityLogInfo != null) && (auditRule != null)) {
                            activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "REMOVEDUSER", emailId);
                        }
                        // Client-portal admins pass "email###zaid" to removeUserPermissions so the
                        // entry of that domain is removed; others pass the bare e-mail.
                        emailId = (isDomainAdmin) ? emailId + "###" + zaid : emailId;
                        ZDBSecurityUtil.removeUserPermissions(req, emailId, dbId);
                        ZDBCacheAPI.setDBConfigModified(dbId);
                    }
                }
                return true;
            }
        }, null);
    }

    /**
     * Builds the domain picker list: the first entry is the current domain (the custom domain's
     * name and ZAID, or the request's domain name with ZAID "-1"), then one entry per admin ZAID
     * in the given order, with no duplicate check.
     */
    public static JSONArray getDomainsListForUser(String[] adminZAIDs, ZDBDomainMap dm, ZDBRequest req) throws Exception {
        JSONArray domainsInfo = new JSONArray();
        JSONObject domObj = new JSONObject();
        if (dm.isCustomDomain()) {
            domObj.put("domainName", dm.getDomainName());
            domObj.put("zaid", dm.getZAID());
        } else {
            domObj.put("domainName", req.getDomainName());
            domObj.put("zaid", "-1");
        }

        domainsInfo.put(domObj);
        for (String zaId : adminZAIDs) {
            domObj = new JSONObject();
            domObj.put("domainName", ZDBDomainAPI.getDomainNameFromZAID(zaId));
            domObj.put("zaid", zaId);
            domainsInfo.put(domObj);
        }
        return domainsInfo;
    }

    /**
     * Maps each users entry's zaid to its e-mails, renaming "-1" to the default-domain key that
     * shareViewsToUser tests for. E-mails are recovered from the array's JSON text as in
     * shareViewsToUser, so ["a@x","b@y"] gives [a@x, b@y], and an empty array gives String[0]. A
     * zaid listed twice keeps only its last entry.
     */
    public static HashMap<String, String[]> getDomainVsUsersList(JSONArray userInfo) throws Exception {
        HashMap<String, String[]> userList = new HashMap();
        for (int i = 0; i < userInfo.length(); i++) {
            JSONObject jObj = userInfo.getJSONObject(i);
            String zaid = jObj.getString("zaid").equals("-1") ? "_ZOHO" : jObj.getString("zaid");

            JSONArray usersArray = jObj.getJSONArray("emailIds");
            String[] emailIds = new String[usersArray.length()];
            if (usersArray.length() > 0) {
                String usersEmails = usersArray.toString().substring(1, usersArray.toString().length() - 1).replace("\"", "");
                emailIds = usersEmails.split(",");
            }
            userList.put(zaid, emailIds);
        }
        return userList;
    }

    /**
     * Flattens users into one array; with withZaid each e-mail becomes "email###zaid". Example:
     * [{zaid:"7", emailIds:["a@x","b@y"]}] gives ["a@x###7","b@y###7"] with the flag and
     * ["a@x","b@y"] without. No e-mails gives an empty array, never null.
     */
    public static String[] constructEmailVsZaid(JSONArray userInfo, boolean withZaid) throws Exception {
        String emailStr = "";
        for (int i = 0; i < userInfo.length(); i++) {
            JSONObject jObj = userInfo.getJSONObject(i);
            String zaid = jObj.getString("zaid");

            JSONArray usersArray = jObj.getJSONArray("emailIds");
            if (withZaid) {
                for (int j = 0; j < usersArray.length(); j++) {
                    String email = usersArray.getString(j);
                    emailStr = emailStr.equals("") ? (email + "###" + zaid) : (emailStr + "," + email + "###" + zaid);
                }
            } else {
                for (int j = 0; j < usersArray.length(); j++) {
                    String email = usersArray.getString(j);
                    emailStr = emailStr.equals("") ? email : (emailStr + "," + email);
                }
            }
        }
        if ("".equals(emailStr)) {
            return new String[0];
        }
        return emailStr.split(",");
    }
}
