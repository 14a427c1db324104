package com.adventnet.zoho.payments;

import com.adventnet.iam.IAMException;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.domain.ZRClientPortalAPI;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBContactsAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.db.zohoone.ZohoSuiteHandlerUtil;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZDBPaymentAPI
  implements ZDBPricingConstants, ZDBPaymentErrorCodes, ZDBSecurityConstants, ConnectorConstants, ZDBIntegConstants, SQLQueryColConstants, ZDBMetaDataConstants, ZRSalesCRMProperties
{
  private static Logger logger = Logger.getLogger(ZDBPaymentAPI.class
    .getName());

  /**
   * Shares a workspace with the given emails and returns how many new user rows were inserted.
   * Users already shared are skipped or rejected, and users beyond the plan limit are added
   * inactive or rejected.
   */
  public static int addNewUser(ArrayList emailIds, boolean addInactiveUser, boolean throwException, ZDBRequest request, Long zuId, boolean isDBOwner, String zdbAction, String domainId, Long dbId, HashMap<String, ArrayList<String>> emailIdVsLoginName, List<Object> userADInfo)
    throws Exception
  {
    Long zsoId = null;
    DBConfig dbConfig = null;
    if (dbId != null) {
      dbConfig = ZDBCacheAPI.getDBConfig(dbId, request);
      zsoId = dbConfig.getZsoId();
    } else {
      zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId, request);
    }

    APIFactoryProvider.getZRMailAPI().checkIfMailConfigured(request);
    // A workspace created by "zdbintegstart" adds nothing and returns 0. The mail-configuration
    // check above still runs first for such workspaces.
    if ((dbId != null) && 
      (ZDBCacheAPI.getDBConfig(dbId, request).isCreatedBy(
      "zdbintegstart"))) {
      return 0;
    }

    ZohoSuiteHandlerUtil.throwIfUserNotAllowedToAdd(zuId, emailIds, request);

    ZDBDomainMap dm = request.getDomainMap();
    ArrayList newSharedUsersList = new ArrayList();
    int allowedUsrCnt = getAllowedNoOfSharedUsers(zuId, request);
    int currentUsrCnt = ((Integer)getExistingUserDBDetails(2, zuId)).intValue();
    // Free active slots, for example 5 allowed minus 3 existing gives 2. This can be zero or
    // negative.
    int allowedActiveUsers = allowedUsrCnt - currentUsrCnt;
    int activeUsersAdded = 0;
    boolean isReqFrmAddUsr = false;
    String userFullName = ZDBSecurityAPI.getFullName();
    if (zdbAction != null) {
      isReqFrmAddUsr = (zdbAction.equals("ADDNEWUSER")) || 
        (zdbAction.equals("ADDDBUSER"));
    }
    ArrayList stObj = new ArrayList();
    ArrayList szObj = new ArrayList();
    // Existing shared users are split by their fourth column. Rows tied to a domain are grouped by
    // that id into [emails, ZUIDs]. Rows with "-1" go into stObj (emails) and szObj (ZUIDs).
    ArrayList<Object[]> userStatusList = getAllSharedUsersStatus(zuId, "", "", Long.valueOf(-999L));
    HashMap zaIdVsUserLists = new HashMap();

    for (Object[] userObj : userStatusList) {
      String zaId = (String)userObj[3];
      if (!zaId.equals("-1")) {
        Object[] userInfo = (Object[])zaIdVsUserLists.get(zaId);
        ArrayList emailList = new ArrayList();
        ArrayList zuIdList = new ArrayList();
        if (userInfo == null) {
          userInfo = new Object[2];
          userInfo[0] = emailList;
          userInfo[1] = zuIdList;
          zaIdVsUserLists.put(zaId, userInfo);
        } else {
          emailList = (ArrayList)userInfo[0];
          zuIdList = (ArrayList)userInfo[1];
        }
        emailList.add((String)userObj[0]);
        zuIdList.add((Long)userObj[2]);
      } else {
        stObj.add((String)userObj[0]);
        szObj.add((Long)userObj[2]);
      }
    }
    HashMap emailIdsAndZuidsMap = ZDBZIDUtil.getZUIDsFromEmailIds(emailIds, true);
    ArrayList zropSuccUsers = new ArrayList();
    Map usernamePwdMap = new HashMap();
    boolean isWorkspaceCreator = true;
    if (dbId != null) {
      isWorkspaceCreator = ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, request);
    }
    Object firstSignin = request.getAttribute("skipSecurityControlCheckForFirstSigninReq");

    ArrayList nonzohousers = new ArrayList();
    for (int i = 0; i < emailIds.size(); i++) {
      String emailId = (String)emailIds.get(i);

      if ((firstSignin == null) || (!((Boolean)firstSignin).booleanValue())) {
        ZDBSecurityAPI.checkAndThrowIfNotTrustedDomainShare(emailId, zsoId, isWorkspaceCreator);
      }

      Long userZUID = null;
      if (domainId != null) {
        userZUID = ZRClientPortalAPI.getZUIDFromEmailId(emailId, domainId);
      } else {
        userZUID = (Long)emailIdsAndZuidsMap.get(emailId);
      }
      
      // -10 marks an email with no ZUID, which this code treats as a non-Zoho user.
      boolean nonZohoUsr = userZUID.longValue() == -10L;
      boolean isCusDomain = dm.isCustomDomain();

      // Lowercased only after the ZUID lookup, because the map is keyed by the email as given. The
      // lowercase form is what gets stored and compared.
      emailId = emailId.toLowerCase();

      boolean isPresent = false;
      if (domainId != null) {
        Object[] userInfo = (Object[])zaIdVsUserLists.get(domainId);
        ArrayList emailIdsList = new ArrayList();
        ArrayList zuIdsList = new ArrayList();
        if (userInfo != null) {
          if (userInfo[0] != null)
          {
            emailIdsList = (ArrayList)userInfo[0];
          }if (userInfo[1] != null)
          {
            zuIdsList = (ArrayList)userInfo[1];
          }
        }isPresent = ((((nonZohoUsr) || (!(zuIdsList.contains(userZUID)))) && 
          (!(ZDBGeneralUtil.containsElementIgnoreCase(emailIdsList, emailId)))) ? 
          true : false);
      }
      else
      {
        isPresent = ((((nonZohoUsr) || (!(szObj.contains(userZUID)))) && 
          (!(ZDBGeneralUtil.containsElementIgnoreCase(stObj, emailId)))) ? 
          true : false);
      }
      if (isPresent)
      {
        boolean status = true;
        // Row layout: 0 email, 1 active flag, 2 owner zuId, 3 user ZUID, 4 domain id or "-1", 5
        // new sequence key, 6 zsoId. The invitation row below reads indexes 0 and 6.
        Object[] insRow = new Object[7];

        Long surrKeyVal = ZDBMetaDataUtil.getNextSeqGenValue("ZDBUserList.ID");
        insRow[0] = emailId;
        insRow[2] = zuId;
        insRow[3] = userZUID;
        insRow[4] = ((domainId == null) ? "-1" : domainId);
        insRow[5] = surrKeyVal;
        insRow[6] = zsoId;

        // The support mail id is always added active. It neither uses up a slot nor counts toward
        // activeUsersAdded.
        if (emailId.equalsIgnoreCase(ZDBDomainAPI.getDefaultInst(request)
          .getSupportMailId(request)))
        {
          insRow[1] = Boolean.valueOf(status);
          newSharedUsersList.add(insRow);
          if ((nonZohoUsr) && (ZDBUtil.IS_ONPREMISE_BUILD)) {
            try {
              if (emailIdVsLoginName != null) {
                request.paramMap.put("loginName", 
                  ((ArrayList)emailIdVsLoginName.get(emailId)).get(0));
                request.paramMap.put("DISPLAYNAME", 
                  ((ArrayList)emailIdVsLoginName.get(emailId)).get(1));
              }
              long userZuId = APIFactoryProvider.getZRUserAPI()
                .addUserInIAM(emailId, status, request, 
                usernamePwdMap, userADInfo);
              // A non-positive result from IAM keeps the ZUID resolved earlier.
              insRow[3] = ((userZuId > 0L) ? Long.valueOf(userZuId) : insRow[3]);
              zropSuccUsers.add(Long.valueOf(userZuId));
            } catch (IAMException e) {
              logger.log(
                Level.SEVERE, "ZROPException occurred while adding users to IAM due to " + e.toString());
              e.printStackTrace();
              // The IAM users created earlier in this call are deleted before the exception is
              // thrown. The database insert happens only after the loop, so no user rows have been
              // written yet.
              if (!(zropSuccUsers.isEmpty())) {
                try {
                  APIFactoryProvider.getZRUserAPI().deleteUsersFromIAM(
                    zropSuccUsers);
                } catch (Exception ee) {
                  ee.printStackTrace();
                }
              }
              throw new ZDBException(
                ZROP_USER_ADDITION_FAILED_IN_IAM, 
                new Object[] { emailId }, null);
            }
          }
        }
        else {
          // Over the limit, the user is added inactive. On-premise Zoho users take their active
          // flag from IAM instead. If the flag ends up false and inactive users are not allowed,
          // this throws. An IAM-active user added here is not counted in activeUsersAdded.
          if (allowedActiveUsers < 1) {
            status = false;
            if ((ZDBUtil.IS_ONPREMISE_BUILD) && (!nonZohoUsr)) {
              status = ZDBZIDUtil.getIamUser(userZUID).isActive();
            }

            if ((!status) && (!addInactiveUser)) {
              if ((isDBOwner) && (!isCusDomain))
                ZDBPaymentExceptionAPI.throwUsrCountExceeded(
                  allowedUsrCnt, request);
              else
                ZDBPaymentExceptionAPI
                  .throwUsrCountExceededForSharedUsr(
                  allowedUsrCnt, request);
            }
          }
          else {
            activeUsersAdded++;
          }
          insRow[1] = Boolean.valueOf(status);
          newSharedUsersList.add(insRow);

          if ("true".equalsIgnoreCase(ZDBGlobalSettings.get("za.invitation.model.enable", "false")))
          {
            if ((nonZohoUsr) && ((domainId == null) || ("-1".equals(domainId)))) {
              Object[] row = new Object[3];
              row[0] = insRow[0];
              row[1] = insRow[6];
              row[2] = Long.valueOf(System.currentTimeMillis());

              nonzohousers.add(row);
            }
          }

          if ((nonZohoUsr) && (ZDBUtil.IS_ONPREMISE_BUILD)) {
            try {
              if (emailIdVsLoginName != null) {
                request.paramMap.put("loginName", 
                  ((ArrayList)emailIdVsLoginName.get(emailId)).get(0));
                request.paramMap.put("DISPLAYNAME", 
                  ((ArrayList)emailIdVsLoginName.get(emailId)).get(1));
              }
              long userZuId = APIFactoryProvider.getZRUserAPI()
                .addUserInIAM(emailId, status, request, 
                usernamePwdMap, userADInfo);
              insRow[3] = ((userZuId > 0L) ? Long.valueOf(userZuId) : insRow[3]);
              zropSuccUsers.add(Long.valueOf(userZuId));
            } catch (Exception e) {
              logger.log(
                Level.SEVERE, "**ZROPException occurred while adding users to IAM due to " + e.toString());
              e.printStackTrace();
              if (!(zropSuccUsers.isEmpty())) {
                try {
                  APIFactoryProvider.getZRUserAPI().deleteUsersFromIAM(
                    zropSuccUsers);
                } catch (Exception ee) {
                  ee.printStackTrace();
                }
              }
              throw new ZDBException(
                ZROP_USER_ADDITION_FAILED_IN_IAM, 
                new Object[] { emailId }, null);
            }
          }
          // Decremented for every new non-support user, inactive ones included. Once the budget
          // reaches zero it only falls further, so every later user in the batch takes the
          // over-limit branch.
          allowedActiveUsers--;

          ZDBServiceOrgAPI.getIfZsoIdExist(userZUID);
          request.setAttribute("EMAILID", emailId);

          // Invitations go only for the ADDNEWUSER and ADDDBUSER actions without a domain. The
          // flag is false for non-Zoho users and true otherwise.
          if ((isReqFrmAddUsr) && (nonZohoUsr) && (domainId == null))
          {
            sendInvitationMail(request, userFullName, false);
          }
          else if ((isReqFrmAddUsr) && 
            (domainId == null)) {
            sendInvitationMail(request, userFullName, true);
          }
        }
      }
      else
      {
        // For a user who is already shared, every existing row is scanned. The on-premise
        // deactivation check depends only on emailId, so it throws on the first row if the list is
        // not empty.
        for (int j = 0; j < userStatusList.size(); j++) {
          Object[] userStatus = (Object[])userStatusList.get(j);
          String userEmail = (String)userStatus[0];

          userEmail = userEmail.toLowerCase();
          boolean status = ((Boolean)userStatus[1]).booleanValue();
          String zaId = (String)userStatus[3];

          String domainIdToCheck = (domainId == null) ? "-1" : 
            domainId;
          if ((ZDBUtil.IS_ONPREMISE_BUILD) && (ZDBUtil.isDeActivatedInIAM(emailId))) {
            if (ZDBUtil.isFreeEdition()) {
              throw new ZDBException(
                NO_USER_ADDITION_ALLOWED_IN_FREE_EDITION, 
                new Object[] { userEmail }, null);
            } else if (ZDBUtil.isOrgAdminUser()) {
              throw new ZDBException(
                ZROP_SHARE_TO_DEACTIVATEDUSER_FOR_ADMIN, 
                new Object[] { userEmail }, null);
            }
            else {
              throw new ZDBException(
                ZROP_SHARE_TO_DEACTIVATEDUSER_FOR_USER, 
                new Object[] { userEmail }, null);
            }
          }

          // Throws only for an inactive row with the same email in the same domain, and only when
          // throwException is set. Otherwise an already shared user is silently skipped.
          if ((userEmail.equalsIgnoreCase(emailId)) && 
            (domainIdToCheck.equals(zaId)) && (!status) && (throwException)) {
            if (ZDBUtil.IS_ONPREMISE_BUILD) {
              throw new ZDBException(ZROP_SHARE_TO_REVOKED_ACCESS_USER, 
                new Object[] { userEmail }, null);
            } else if ((isDBOwner) && (!isCusDomain)) {
              throw new ZDBException(
                SHARE_TO_DEACTIVATED_USR, 
                new Object[] { userEmail }, null);
            } else {
              throw new ZDBException(
                SHARED_USR_SHARE_TO_DEACTIVATED_USR, 
                new Object[] { userEmail }, null);
            }
          }
        }
      }
    }

    // All new rows are inserted in one batch after the loop. The shared-user count grows only by
    // the users added active, and the plan cache is marked modified.
    if (newSharedUsersList.size() > 0) {
      ZohoSuiteHandlerUtil.importUserInSuiteOrg(request, zuId, zsoId, 
        newSharedUsersList);

      String insertUserQuery = SQLQueryAPI.getSQLString(
        "ZDBAddNewSharedUser", new Object[][] { { "NEWUSERS", 
        newSharedUsersList } });
      SQLQueryAPI.executeUpdate(insertUserQuery, new RptSQLAdapter(
        zsoId.toString()));
      String solutionZAID = ZASolutionUtil.getCurrentZASolution(request).getZAID();
      ZDBServiceOrgAPI.addMembersToServiceOrg(zsoId, newSharedUsersList, solutionZAID);
      if (activeUsersAdded > 0) {
        ZRResource.updateSharedUserCount(activeUsersAdded, zuId);
      }
      ZDBPaymentCache.setPlanConfigModified(zuId);
    }
    // Non-Zoho invitees are recorded only while the invitation model setting is "true".
    if (("true".equalsIgnoreCase(
      ZDBGlobalSettings.get("za.invitation.model.enable", "false"))) && 
      (nonzohousers.size() > 0)) {
      SQLQueryAPI.executeUpdate(
        "AddNonZohoUserDetail", 
        new Object[][] { { "INVITEDUSERS", nonzohousers } }, 
        new RptSQLAdapter(
        ZDBSecurityConstants.SHAREINFONAMESPACEZSOID), true);
    }

    // Failures here are only logged. All given emails are passed, including those that were
    // already shared.
    try {
      ZDBContactsAPI.addContacts(request, String.join(",", emailIds));
    } catch (Exception e) {
      logger.log(Level.WARNING, "Exception while adding zoho contacts ", e);
    }
    // The notification goes only when IAM users were created and no AD info was supplied.
    if ((!(zropSuccUsers.isEmpty())) && (userADInfo == null)) {
      try {
        APIFactoryProvider.getZRUserAPI().sendUserAddedNotificationMail(
          request, usernamePwdMap);
      } catch (Exception ee) {
        ee.printStackTrace();
      }
    }
    return newSharedUsersList.size();
  }

  /**
   * Checks whether the given emails fit in the remaining user limit, without adding anyone. Throws
   * when they do not fit and returns true otherwise.
   */
  public static boolean checkUserCount(String[] emailIds, boolean throwException, ZDBRequest request, Long zuId, boolean isDBOwner, Long dbId)
    throws Exception
  {
    if (ZDBCacheAPI.getDBConfig(dbId, request).isCreatedBy("zdbintegstart")) {
      return true;
    }
    ZDBDomainMap dm = request.getDomainMap();
    int allowedUsrCnt = getAllowedNoOfSharedUsers(zuId, request);
    int currentUsrCnt = ((Integer)getExistingUserDBDetails(2, zuId)).intValue();
    int allowedActiveUsers = allowedUsrCnt - currentUsrCnt;

    ArrayList stObj = new ArrayList();
    ArrayList szObj = new ArrayList();
    ArrayList<Object[]> userStatusList = getAllSharedUsersStatus(zuId, "", "", Long.valueOf(-999L));

    for (Object[] userObj : userStatusList) {
      stObj.add((String)userObj[0]);
      szObj.add((Long)userObj[2]);
    }

    HashMap zuidsUserList = ZDBZIDUtil.getZUIDsFromEmailIds(emailIds, true);

    for (int i = 0; i < emailIds.length; i++) {
      String emailId = emailIds[i];
      Long userZUID = (Long)zuidsUserList.get(emailId);
      emailId = emailId.toLowerCase();
      // A user uses up a slot only if not already shared (by ZUID, or by email ignoring case) and
      // not the support mail id. On-premise, only non-Zoho users (ZUID -10) are counted. Unlike
      // addNewUser, existing users are not split by domain here.
      if (((!(ZDBUtil.IS_ONPREMISE_BUILD)) || (userZUID.longValue() == -10L)) && 
        ((userZUID.longValue() == -10L) || (!(szObj.contains(userZUID)))) && 
        (!(ZDBGeneralUtil.containsElementIgnoreCase(stObj, emailId))) && 
        (!(emailId.equalsIgnoreCase(ZDBDomainAPI.getDefaultInst(request)
        .getSupportMailId(request)))))
      {
        if (allowedActiveUsers < 1) {
          if ((isDBOwner) && (!(dm.isCustomDomain())))
            ZDBPaymentExceptionAPI.throwUsrCountExceeded(allowedUsrCnt, 
              request);
          else {
            ZDBPaymentExceptionAPI.throwUsrCountExceededForSharedUsr(
              allowedUsrCnt, request);
          }
        }
        allowedActiveUsers--;
      }
    }
    return true;
  }
}
