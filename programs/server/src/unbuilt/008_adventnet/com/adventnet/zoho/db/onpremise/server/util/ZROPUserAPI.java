/*
 * Implements ZRUserAPI for on-premise installs by passing user work to the ZROPIAMHandler and
 * ZROPUserMgmtHandler singletons. Before delegating, it works out the organisation and login name
 * for a new user, checks the org-admin role, and converts handler exceptions into ZDBException
 * types.
 */
package com.adventnet.zoho.db.onpremise.server.util;

import com.adventnet.iam.User;
import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.api.ZDBReportAPIMetaData;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.framework.server.usermgmt.ZRUserAPI;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.onpremise.settings.ZROPIAMHandler;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtException;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtHandler;
import com.adventnet.zoho.db.onpremise.settings.ZROPZDBException;
import com.adventnet.zoho.db.util.ZDBUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ZROPUserAPI implements ZRUserAPI, ZDBImportErrorCodes, ZDBReportAPIErrorCodes {

    /**
     * Resolves orgId and loginName by rising precedence: defaults first, then request parameters,
     * then userADInfo, which overrides both when present.
     */
    @Override
    public Long addUserInIAM(String emailId, boolean userStatus, ZDBRequest zdbRequest, Map<String, Object[]> usernamePwdMap, List<Object> userADInfo) throws Exception {
        Long orgId = ZROPUtil.getDefaultOrgId();
        // emailId must contain '@'; otherwise indexOf returns -1 and substring(0, -1) throws
        // StringIndexOutOfBoundsException before any override is considered. For "name@domain" the
        // default login name is "name".
        String loginName = emailId.substring(0, emailId.indexOf('@'));
        // An empty ORGID or "-1" keeps the default org; any other value must parse as a long, or
        // NumberFormatException is thrown.
        if (zdbRequest.getParam("ORGID") != null && !zdbRequest.getParam("ORGID").isEmpty() && !zdbRequest.getParam("ORGID").equals("-1")) {
            orgId = Long.parseLong(zdbRequest.getParam("ORGID"));
        }
        if (zdbRequest.getParam("loginName") != null && !zdbRequest.getParam("loginName").isEmpty()) {
            loginName = zdbRequest.getParam("loginName");
        }
        // Expects element 0 to be a Long org id and element 1 a String login name; other types
        // throw ClassCastException.
        if(userADInfo != null) {
            orgId = (Long)userADInfo.get(0);
            loginName = (String)userADInfo.get(1);
        }
        return ZROPIAMHandler.getInstance().addUserInIAM(orgId, emailId, loginName, userStatus, zdbRequest, usernamePwdMap, userADInfo);
    }

    @Override
    public void sendUserAddedNotificationMail(ZDBRequest zdbRequest, Map<String, Object[]> usernamePwdMap) throws Exception {
        ZROPIAMHandler.getInstance().sendUserAddedNotificationMail(zdbRequest, usernamePwdMap);
    }

    @Override
    public void deleteUsersFromIAM(ArrayList<Long> zuids) throws Exception {
        ZROPIAMHandler.getInstance().deleteUsersFromIAM(zuids);
    }

    /**
     * Returns the count from ZROPUserMgmtHandler.addUsers. Every failure, including the admin
     * check, leaves as a ZDBException: ZROPUserMgmtException is wrapped in ZROPZDBException,
     * ZDBException is rethrown unchanged, and anything else becomes
     * REST_API_FAILURE_DUETO_UNKNOWN_ERR.
     */
    @Override
    public int addNewUsersFromAPI(Long zuId, String[] emailIdArr, ZDBRequestHttpImpl req, String zdbAction) throws ZDBException {
        int userCount = 0;
        try {
            if (ZDBUtil.IS_ONPREMISE_BUILD && !ZDBUtil.isOrgAdminUser()) {
                throw new ZDBException(UNAUTHORIZED_ACCESS_TO_ADDUSER, new Object[] { req.getEmailId() }, null);
            }
            userCount = ZROPUserMgmtHandler.getInstance().addUsers(req, emailIdArr, zdbAction);
        } catch (Exception ex) {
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

    /**
     * Org admins get every user of the partner org, listed from IAM and then passed through
     * getUsersList. Other callers get whatever getUsers returns for the request.
     */
    @Override
    public ArrayList<Object[]> getUsersFromAPI(ZDBRequest req) throws Exception {
        ArrayList<Object[]> usersListWithRole = new ArrayList<>();
        if (ZDBUtil.isOrgAdminUser()) {
            Collection<User> orgUsers = ZROPIAMHandler.getInstance().getAllOrgUsers(ZROPUtil.getPartnerOrgId());
            ArrayList<Object[]> usersList = new ArrayList<>();
            for (User user : orgUsers) {
                // Row layout passed to getUsersList: primary email, active flag, ZUID, ZAID.
                Object[] userList = new Object[4];
                userList[0] = user.getPrimaryEmail();
                // Only a status of 1 counts as active; any other value gives false.
                userList[1] = user.getUserStatus() == 1 ? true : false;
                userList[2] = user.getZUID();
                userList[3] = user.getZaid();
                user.getParentZAID();
                usersList.add(userList);
            }
            usersListWithRole = ZDBReportAPIMetaData.getUsersList(usersList, req);
        } else {
            usersListWithRole = ZDBReportAPIMetaData.getUsers(req);
        }
        return usersListWithRole;
    }
}
