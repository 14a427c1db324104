/*
 * On-premise implementation of the user API: it creates users in the identity store, lists users,
 * edits a user's name, org and role, and checks that email addresses exist. Most work goes to
 * ZROPIAMHandler, ZROPUserMgmtHandler, ZROPUtil and ZDBPaymentAPI, and the methods share no state.
 * editUserDetails writes its result straight to the servlet response and runs the role change in
 * its own transaction. Failures from the handlers are converted into ZDBException variants for the
 * API layer.
 */
package com.adventnet.zoho.db.onpremise.server.util;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.api.ZDBReportAPIMetaData;
import com.adventnet.zoho.db.api.ZDBReportAPIResponse;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.usermgmt.ZRUserAPI;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.onpremise.settings.ZROPConstants;
import com.adventnet.zoho.db.onpremise.settings.ZROPIAMHandler;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtException;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtHandler;
import com.adventnet.zoho.db.onpremise.settings.ZROPZDBException;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.za.ZAErrorCodes;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZROPUserAPI implements ZRUserAPI, ZDBImportErrorCodes, ZDBReportAPIErrorCodes {

    @Override
    public Long addUserInIAM(String emailId, boolean userStatus, ZDBRequest zdbRequest, Map<String, Object[]> usernamePwdMap, List<Object> userADInfo) throws Exception {
        // The org starts as the default org, and the login name starts as the part of the email
        // before '@'; an email without '@' makes substring throw StringIndexOutOfBoundsException.
        Long orgId = null;
        orgId = ZROPUtil.getDefaultOrgId();
        String loginName = emailId.substring(0, emailId.indexOf('@'));
        if(zdbRequest.getParam("ORGID") != null && !zdbRequest.getParam("ORGID").isEmpty() && !zdbRequest.getParam("ORGID").equals("-1")){
            orgId = Long.parseLong(zdbRequest.getParam("ORGID"));
        }
        if(zdbRequest.getParam("loginName") != null && !zdbRequest.getParam("loginName").isEmpty()){
            loginName = zdbRequest.getParam("loginName");
        }
        // Directory info wins over both request values: element 0 must be the Long org id and
        // element 1 the String login name.
        if(userADInfo != null) {
            orgId = (Long) userADInfo.get(0);
            loginName = (String) userADInfo.get(1);
        }
        return ZROPIAMHandler.getInstance().addUserInIAM(orgId, emailId, loginName,
                userStatus, zdbRequest, usernamePwdMap, userADInfo);
    }

    @Override
    public void sendUserAddedNotificationMail(ZDBRequest zdbRequest, Map<String, Object[]> usernamePwdMap) throws Exception {
        ZROPIAMHandler.getInstance().sendUserAddedNotificationMail(zdbRequest, usernamePwdMap);
    }

    @Override
    public void deleteUsersFromIAM(ArrayList<Long> zuids) throws Exception {
        ZROPIAMHandler.getInstance().deleteUsersFromIAM(zuids);
    }

    @Override
    public int addNewUsersFromAPI(Long zuId, String[] emailIdArr, ZDBRequestHttpImpl req, String zdbAction) throws ZDBException {
        int userCount = 0;
        try {
            // On on-premise builds the caller must be an org admin or have IAM role 5, otherwise
            // the request is refused with the caller's email in the error.
            if (ZDBUtil.IS_ONPREMISE_BUILD && !ZDBUtil.isOrgAdminUser() && IAMProxy.getInstance().getUserAPI().getUser(req.getEmailId()).getUserRole() != 5 ) {
                throw new ZDBException(UNAUTHORIZED_ACCESS_TO_ADDUSER, new Object[]{req.getEmailId()}, null);
            }
            userCount = ZROPUserMgmtHandler.getInstance().addUsers(req, emailIdArr, zdbAction);
        } catch (Exception ex) {
            // ZROPUserMgmtException is wrapped, ZDBException (including the refusal above) passes
            // through unchanged, and anything else becomes a generic failure that drops the
            // original cause.
            if (ex instanceof ZROPUserMgmtException) {
                throw new ZROPZDBException((ZROPUserMgmtException) ex);
            } else if (ex instanceof ZDBException) {
                throw (ZDBException) ex;
            } else {
                throw new ZDBException(REST_API_FAILURE_DUETO_UNKNOWN_ERR);
            }
        }
        return userCount;
    }

    @Override
    public ArrayList<Object[]> getUsersFromAPI(ZDBRequest req) throws Exception {
        ArrayList<Object[]> usersListWithRole = new ArrayList<>();
        // A missing CANFETCHORGUSERS attribute counts as false; a present one is unboxed as a
        // Boolean.
        boolean allowToFetchOrgUsers = req.getAttribute("CANFETCHORGUSERS") == null ? false : (boolean) req.getAttribute("CANFETCHORGUSERS");
        // Callers who are not org admins, lack the flag and are not role 5 get only the list from
        // ZDBReportAPIMetaData.getUsers.
        if (!ZDBUtil.isOrgAdminUser() && !allowToFetchOrgUsers && IAMUtil.getCurrentUser().getUserRole() != 5 ) {
            usersListWithRole = ZDBReportAPIMetaData.getUsers(req);
        } else {
            String orgId = req.getParameter("ORGID");
            // The partner org is used when the caller is neither flagged nor an org admin (so a
            // role-5 caller) or when ORGID is missing or empty; otherwise ORGID is parsed as the
            // org to list.
            Collection<User> orgUsers = ZROPIAMHandler.getInstance().getAllOrgUsers((((!allowToFetchOrgUsers && !ZDBUtil.isOrgAdminUser()) || orgId == null || orgId.equals("")) ? (ZROPUtil.getPartnerOrgId()) : (Long.parseLong(orgId))));
            ArrayList<Object[]> usersList = new ArrayList<>();
            for (User user : orgUsers) {
                // Each row holds email, active flag (true only for status 1), ZUID, zaid and role,
                // in the order getUsersList reads them.
                Object[] userList = new Object[5];
                userList[0] = user.getPrimaryEmail();
                userList[1] = user.getUserStatus() == 1;
                userList[2] = user.getZUID();
                userList[3] = user.getZaid();
                user.getParentZAID();
                userList[4] = user.getUserRole();
                usersList.add(userList);
            }
            usersListWithRole = ZDBReportAPIMetaData.getUsersList(usersList, req);
        }
        return usersListWithRole;
    }

    public void changeUserRole(ArrayList<Long> zuids, Integer role) throws ZDBException, IAMException {
        // Roles change one user at a time, so an IAMException part way through leaves the earlier
        // users already changed.
        for (Long zuid : zuids) {
            IAMProxy.getInstance().getUserAPI().changeUserRole(String.valueOf(zuid), role);
        }
    }

    public void editUserDetails(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        ZDBRequest zdbRequest = new ZDBRequestHttpImpl(req);
        I18NMap i18n = I18NAPI.get(new ZDBRequestHttpImpl(req));
        String dispName = req.getParameter("DISPLAYNAME");
        String emailID = req.getParameter("ZOHO_EMAILS");
        // ROLE must be numeric and one of 0, 4 or 5; any other value is rejected as forbidden
        // before anything is changed.
        Long role = Long.parseLong(req.getParameter("ROLE"));
        if (role != 0L
                && role != 4L
                && role != 5L) {
            throw new ZDBException(ZDBCommonErrorCodes.COMMON_SC_FORBIDDEN);
        }
        int orgID = -99;
        String adminMailId = APIFactoryProvider.getZRGeneralUtil().getAdminUserEmail();
        // ZOHO_EMAILS may be comma separated, and if any trimmed entry equals the admin email,
        // ignoring case, the whole edit is refused.
        if (Arrays.stream(emailID.split(",")).anyMatch(email -> email.trim().equalsIgnoreCase(adminMailId))) {
            throw new ZDBException(ZAErrorCodes.NOT_AUTHORIZED);
        }
        // A missing or non-numeric ORGID leaves the -99 marker, which is replaced by the default
        // org further down.
        try {
            orgID = Integer.parseInt(req.getParameter("ORGID"));
        } catch (Exception e) {}

        // The ZUID is looked up from the whole ZOHO_EMAILS value, not from its split entries.
        Long zuid = ZDBZIDUtil.getZUIDFromEmailId(emailID);

        User user = Util.USERAPI.getUser(zuid);
        // The user's current org is the ZOID, or the zaid parsed as a number when the ZOID is -1;
        // the same-role branch compares it with the requested org.
        Long previousOrgId = user.getZOID() == -1 ? Long.parseLong(user.getZaid()) : user.getZOID();
        user.getUserRole();
        String userName = user.getFirstName();

        ArrayList<Long> orgIDs = ZROPUtil.getOrgIDs();
        // Any failure here (inactive user, name save, invalid org) is caught below and answered
        // with a JSON error message. The display name is saved before the org check, so an invalid
        // org still leaves the new name in place.
        try {
            boolean isUserActive = IAMProxy.getInstance().getUserAPI().getUser(zuid).isActive();
            if (!isUserActive) {
                throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_ACTIVATE_ZROPUSER);
            }
            ZROPIAMHandler.getInstance().saveProfileName(zuid, dispName, zdbRequest);
            if (orgID == -99) {
                orgID = (int) ZROPUtil.getDefaultOrgId();
            }
            // The ids are joined as ",1,12," so that contains(",1,") matches whole ids only; org 1
            // does not match inside 12.
            String orgs = ",";
            for (Long org : orgIDs) {
                orgs += (org + ",");
            }
            // The move is allowed only to a listed org other than -1, or to the default org.
            if ((orgID != -1 && orgs.contains("," + orgID + ",")) || orgID == (int) ZROPUtil.getDefaultOrgId()) {
                ZROPUtil.addOrMoveUserToOrg(emailID.split(","), orgID, req);
            } else {
                throw new ZDBException(ZDBPaymentErrorCodes.CANNOT_MOVE_TO_INVALID_ORG);
            }
        } catch (Exception ex) {
            resp.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(zdbRequest, i18n.g("zrpt.edituser.error.msg")));
            return;
        }
        if (role != -1) {
            // The owner ZUID is the first column of the first GETUSERDETAIL row; an empty result
            // throws IndexOutOfBoundsException here.
            String zdbQuery =SQLQueryAPI.getSQLString("GETUSERDETAIL", new Object[][]{{"EMAILID",emailID}});
            ArrayList<Object[]> dbsList = SQLQueryAPI.getAsListOfArray(zdbQuery, null);
            Long Owner_zuid = (Long) dbsList.get(0)[0];

            try {
                // The role change runs in a new transaction, so its failure is reported through
                // the catch below rather than rolling back the name or org change already made.
                TransactionUtil.InvokeInsideTransaction iit = new TransactionUtil.InvokeInsideTransaction() {
                    public boolean executeCode(Object callBackData) throws Exception {
                        ZDBPaymentAPI.changeUserRoles(new ArrayList<Long>() {
                            {
                                add(zuid);
                            }
                        }, new ArrayList<String>() {
                            {
                                add(emailID);
                            }
                        }, Owner_zuid, Math.toIntExact(role), new ZDBRequestHttpImpl(req), true,"-1");
                        return true;
                    }
                };
                TransactionUtil.invokeInNewTransaction(iit, null);
                // Any format other than JSON gets XML; a missing ZOHO_OUTPUT_FORMAT throws
                // NullPointerException.
                if(req.getParameter("ZOHO_OUTPUT_FORMAT").equals("JSON")) {
                    resp.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(zdbRequest, i18n.g("zrpt.edituser.sucess.msg")));
                }else{
                    resp.getWriter().write(ZDBReportAPIResponse.getResponseForXML(zdbRequest, i18n.g("zrpt.edituser.sucess.msg")));
                }
            } catch (Exception ex) {
               // A viewer-change refusal is rethrown as a fresh exception, and any user-management
               // error is reported as a license violation.
               if((ex instanceof ZDBException) && (((ZDBException) ex).errorNumCode == ZDBPaymentErrorCodes.ROLE_CHANGE2VIEWER_NOT_ALLOWED.errorCode)) {
                   throw new ZDBException(ZDBPaymentErrorCodes.ROLE_CHANGE2VIEWER_NOT_ALLOWED);
               }
               else if((ex instanceof ZROPUserMgmtException)){
                   throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_LICENSE_VIOLATED);
               }
               else if((ex instanceof ZDBException) && ((ZDBException) ex).errorNumCode == ZDBPaymentErrorCodes.CANNOT_CHANGE_TO_SAME_ROLE.errorCode){
                   // Same role: only the profile name or the org may have changed
                   if (dispName.equals(userName) && (((previousOrgId == orgID)) || ((orgID) == -1))){
                       // Long and int compare by numeric value here, so an old org 7 and a
                       // requested org 7 count as unchanged, and with the name also unchanged the
                       // same-role error is returned.
                       throw new ZDBException(ZDBPaymentErrorCodes.CANNOT_CHANGE_TO_SAME_ROLE);
                    }
                   else if(!(dispName.equals(userName)) && (previousOrgId == orgID)){
                        if(req.getParameter("ZOHO_OUTPUT_FORMAT").equals("JSON")) {
                            resp.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(zdbRequest, i18n.g("zrpt.profile.change.sucess.msg")));
                        }else{
                            resp.getWriter().write(ZDBReportAPIResponse.getResponseForXML(zdbRequest, i18n.g("zrpt.profile.change.sucess.msg")));
                        }
                    } else {
                        // The org changed, so the org-change message is sent.
                        if (req.getParameter("ZOHO_OUTPUT_FORMAT").equals("JSON")) {
                            resp.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(zdbRequest, i18n.g("zrpt.orgid.change.sucess.msg")));
                        }else{
                            resp.getWriter().write(ZDBReportAPIResponse.getResponseForXML(zdbRequest, i18n.g("zrpt.orgid.change.sucess.msg")));
                        }
                    }
               }
               else {
                   throw ex;
               }
            }
        }
    }

    public void throwIfUsersNotExist(ZDBRequest req, long zsoId, String[] emailIds) throws  Exception {
        ArrayList<String> invalidEmailIds = new ArrayList<>();
        // Every address is checked against the whole identity store, so the error lists every
        // missing address at once; an empty array never throws.
        for (String emailId : emailIds) {
            if (!IAMProxy.getInstance().getUserAPI().isEmailExist(emailId)) {
                invalidEmailIds.add(emailId);
            }
        }
        if (!invalidEmailIds.isEmpty()) {
            throw new ZDBException(USERS_NOT_PRESENT_IN_ORG, new Object[]{invalidEmailIds.toString()}, null);
        }
    }


}
