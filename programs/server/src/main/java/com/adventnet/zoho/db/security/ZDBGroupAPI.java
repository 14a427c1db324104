/*
 * Manages the groups of a workspace identified by dbId. It creates, renames and deletes groups,
 * adds and removes members, and shares views with groups through permission rows. Most lookups
 * read the cached DBConfig group list from getGroupsDetail, which getGroupsDetailFromDB builds by
 * folding joined group and member rows into ZDBGroup objects. Writes run named SQL templates
 * through SQLQueryAPI. Member changes funnel into addNewUserInGroupOrDBOwners and
 * removeUsersInGroupOrDBOwners, which resolve emails to ZUIDs and then clean up dependent
 * permissions and views. Mails are not sent here: subject, message, sender and recipients are left
 * as request attributes for a later step.
 */
package com.adventnet.zoho.db.security;

import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.domain.ZRClientPortalAPI;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentUtil;
import com.adventnet.zoho.za.DynDrill.ZADynDrillUtil;
import com.google.common.primitives.Longs;
import com.zoho.accounts.AccountsProto;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.auditlog.ZRAuditRule;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.global_notification.ZRGroupNotification;
import com.zoho.reports.global_notification.ZRNotificationUtil;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.sharing.RevokeColumnAccessCommonUtil;
import com.zoho.reports.sharing.ZRColumnShareUtil;
import com.zoho.reports.sharing.ZRRevokeColAccessHandler;
import com.zoho.reports.variable.ZRVariableAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Group related APIs Implementation
 */
public class ZDBGroupAPI implements SQLQueryColConstants,ZDBSecurityConstants
{
    /**
     * Used only when an email lookup fails while getGroupsDetailFromDB builds a group's member
     * list.
     */
    private static Logger logger = Logger.getLogger(ZDBGroupAPI.class.getName());

    /**
     * Inserts one group row and returns its new id from the ZDBDBGroup.GROUPID sequence. The
     * caller must be the workspace owner, one of its admin members, or have support admin access.
     * The name must not be blank and must not match any existing group name of the workspace,
     * ignoring case.
     */
    public static Long addGroup( String groupName, String groupDescription, Long dbId, String zaId, ZDBRequest req ) throws Exception
    {
        // Owner zuid cannot be passed as a parameter; the requesting user becomes the owner
        if(( req.getZUID() != ZDBZIDUtil.getZUIDFromDBId(dbId, req) ) && !ZDBSecurityAPI.getAllAdminMemberZUIDsList(dbId, req).contains( req.getZUID()) && !ZDBPermissionsHandler.isZRSupportAdminAccess(dbId, req.getZUID(), req))
        {
            ZDBCommonExceptionAPI.throwNotAuthorized( " "+I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_do_operation"),I18NAPI.getValForRequest(req,"zrpt.security.dbowner.dbOwner_has_permission"));
        }
        // Only blank names are rejected here; a null name throws NullPointerException at trim().
        if(groupName.trim().equals(""))
        {
            throw new ZDBException(ZDBMetaDataErrorCodes.GROUPNAME_CANNOT_BE_EMPTY);
        }

        // Names are read fresh from the store through getDatabaseGroupNames, not from the cached
        // group list. The test ignores case, so an existing "Sales" rejects "sales".
        ArrayList<Object> groupNames = getDatabaseGroupNames(dbId, req);
        for (int i = 0; i < groupNames.size(); i++)
        {
            if(groupName.compareToIgnoreCase((String)groupNames.get(i))==0)
            {
                throw new ZDBException(ZDBMetaDataErrorCodes.GROUP_NAME_ALREADY_EXIST);
                
            }
        }
        Long ownerZUID = req.getZUID();
        // The id is taken before the insert so it can be returned to the caller; addGroup never
        // reads it back from the row.
        Long gId =  ZDBMetaDataUtil.getNextSeqGenValue("ZDBDBGroup.GROUPID");

        Long addedTime = System.currentTimeMillis();
        // New groups are always stored as non-global; getGlobalGroupNames selects its rows through
        // its own template.
        Boolean isGlobal = false;
        SQLQueryAPI.executeUpdate("AddGroup", new Object[][]{{"GROUPID", gId},
               {"GROUPNAME", groupName}, {"OWNERZUID", ownerZUID},
               {"GROUPDESC", groupDescription}, {"DBID", dbId},{"ZAID",zaId}, {"ISGLOBAL",isGlobal},{"ADDEDTIME",addedTime}},new RptSQLAdapter(dbId));
        // Runs after the insert so the cached config read by getGroupsDetail is marked as changed.
        ZDBCacheAPI.setDBConfigModified(dbId);
        return gId;
    }
    /**
     * Lists group names from the GetGlobalGroupNames template with the requesting user as
     * OWNERZUID. The adapter is keyed by that user's service org id.
     */
    public static  ArrayList<String> getGlobalGroupNames (ZDBRequest req) throws Exception
    {
        Long ownerZUID = req.getZUID();
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(ownerZUID,req);
        String sql = SQLQueryAPI.getSQLString( "GetGlobalGroupNames" , new Object[][]{{"OWNERZUID",ownerZUID}});
        ArrayList<String> groupnames = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(zsoId.toString()));
        return groupnames;
    }
    /**
     * The service org is derived from the workspace owner's ZUID in the cached DBConfig, not from
     * the caller. An admin calling this still reads the owner's org store.
     */
    public static ArrayList<Object> getDatabaseGroupNames(Long dbId,ZDBRequest req) throws Exception
    {
        DBConfig dbConfig =ZDBCacheAPI.getDBConfig(dbId,req);
        Long ownerZUID = dbConfig.getDBOwnerZuId();
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(ownerZUID,req);
        String sql = SQLQueryAPI.getSQLString( "GetDatabaseGroupNames" , new Object[][]{{"DBID",dbId}});
        ArrayList<Object> groupnames = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(zsoId.toString()));
        return groupnames;
    }  
    /**
     * Returns group ids of the workspace. Only a caller for whom isDBOwner holds gets past the
     * first check. For a DB admin member or a support admin, the list is narrowed to the request
     * domain's ZAID; otherwise every group id of the workspace is returned.
     */
    public static ArrayList<Object> getDatabaseGroupIdsForDomain(Long dbId, ZDBRequest req) throws Exception {
        if (!ZDBSecurityAPI.isDBOwner(dbId, req)) {
            throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_COMMON, new Object[] {ZDBSecurityAPI.getFullName()}, null);
        }
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
        Long ownerZUID = dbConfig.getDBOwnerZuId();
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(ownerZUID, req);
        
        ZDBDomainMap dm = req.getDomainMap();
        // "-1" is the ZAID value this class writes when no domain applies, so a request without a
        // ZAID matches non-domain groups.
        String zaId = dm.getZAID() != null ? dm.getZAID() : "-1";
        
        String zaid_criteria = "";
        //dbAdmin or Support(m.e)
        if (ZDBSecurityAPI.isDBAdminMember(dbId, req) || ZDBPermissionsHandler.isZRSupportAdminAccess(dbId, req.getZUID(), req)) {
            zaid_criteria = "AND ZAID = '" + zaId + "'";//ZAID is case sensitive,as it is got from db and if not use as same case, it cannot be compared.
        }
        String sql = SQLQueryAPI.getSQLString("GetDatabaseGroupIds", new Object[][] { { "DBID", dbId }, { "ZAID_CRITERIA", zaid_criteria } });
        ArrayList<Object> groupids = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(zsoId.toString()));
        return groupids;
    }
    /**
     * Feeds renameGroup's duplicate check. What the template returns for gId itself decides
     * whether a group may keep its current name with another description.
     */
    public static ArrayList<Object> getDatabaseGroupNames(Long dbId,Long gId,ZDBRequest req) throws Exception
    {
        String sql = SQLQueryAPI.getSQLString( "GetDatabaseGroupNamesForRenaming" , new Object[][]{{"DBID",dbId},{"GROUPID",gId}});
        return SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbId));
    }  
    
    /**
     * Filters by the requesting user's ZUID as OWNERZUID, so only groups that user owns are named.
     */
    public static ArrayList<Object> getAllGroupNames(Long dbId, ZDBRequest req) throws Exception
    {
        DBConfig dbConfig =ZDBCacheAPI.getDBConfig(dbId,req);
        dbConfig.getDBOwnerZuId();
        Long adminZuid = req.getZUID();
        String sql = SQLQueryAPI.getSQLString( "GetGroupNames" , new Object[][]{{"DBID",dbId},{"OWNERZUID",adminZuid}});
        return SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbId));
    }
    
    // Group Delete :
    // dbid, admn should be allowed to delete gvn groupid
    public static int deleteGroups(Long dbId, Long[] gIds, ZDBRequest req) throws Exception
    {
        
         // Unlike addGroup, support admin access alone does not pass this check.
         if(( req.getZUID() != ZDBZIDUtil.getZUIDFromDBId(dbId, req) ) && !ZDBSecurityAPI.getAllAdminMemberZUIDsList(dbId, req).contains( req.getZUID()))
        {
            ZDBCommonExceptionAPI.throwNotAuthorized( " "+I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_do_operation"),I18NAPI.getValForRequest(req,"zrpt.security.dbowner.dbOwner_has_permission"));
        }
        String sql = SQLQueryAPI.getSQLString("GETEMAILIDFORSHAREINFO" , new Object[][]{{"GROUPIDS",gIds}});
        List rs = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
        ArrayList<String> al = new ArrayList();
         for(int i =0; i<rs.size();i++)
        {
            Object[] arr = ((Object[])rs.get(i));
            al.add((String)arr[0]);
        }
        Object[] emailIds = al.toArray();
        if(emailIds.length == 0){
            emailIds = new String[1];
            emailIds[0] = "DUMMY_EMAILID";
            
        }
        // Runs while the groups' permission rows still exist. The helper it returns runs
        // deleteDepViewsOnRevokeColAccess only at the end, after every deletion below.
        RevokeColumnAccessCommonUtil revokeColumnAccessCommonUtil =ZRRevokeColAccessHandler.deleteChildViewsOnRevokeColAccess(dbId,"REMOVEGROUP", gIds, req);

        // Permission rows that reference the groups are removed before the group rows themselves.
        SQLQueryAPI.executeUpdate("DELETEPERMISSIONFORGROUP",new Object[][]{{"GROUPIDS",gIds}}, new RptSQLAdapter(dbId));
        SQLQueryAPI.executeUpdate("GroupDelete",new Object[][]{{"GROUPIDS", gIds}}, new RptSQLAdapter(dbId));
        ZRNotificationUtil.removeUnreadGroupNotifications(gIds); //No I18N
        // Variable values stored for the deleted groups are cleared so none stay tied to a group
        // id that no longer exists.
        ZRVariableAPI.removeDeletedGroupVarValues(dbId, gIds, req);
        ZDBSecurityAPI.deleteChildViewsOnAccessChange(dbId, req);
        
        revokeColumnAccessCommonUtil.deleteDepViewsOnRevokeColAccess();
        ZDBSecurityAPI.removeFromSharedList(dbId, req);
        ZDBCacheAPI.setDBConfigModified(dbId);
        
        // The result is always 1, however many ids were passed in gIds.
        return 1;
    }
    
    // group Rename
    public static void renameGroup(Long dbId, Long gId , String newName, String newDesc ,Long ownerZuid , ZDBRequest req) throws Exception
    {
        // Checks the new name against the other names, ignoring case, then writes it in two
        // places. sharedToGroup stores the group name as EMAILID in each permission row, and the
        // second update keeps those rows in step with the group row.
        ArrayList<Object> groupNames = getDatabaseGroupNames(dbId,gId,req);
        for(int i =0 ;i<groupNames.size();i++)
        {
            if(newName.compareToIgnoreCase((String)groupNames.get(i))==0)
            {
                throw new ZDBException(ZDBMetaDataErrorCodes.GROUP_NAME_ALREADY_EXIST);
            }
        }
         SQLQueryAPI.executeUpdate("GroupRename",new Object[][]{{"GROUPNAME", newName},{"GROUPDESC",newDesc},{"GROUPID",gId}}, new RptSQLAdapter(dbId));
         SQLQueryAPI.executeUpdate("GroupRenameForZDBViewPermission",new Object[][]{{"GROUPNAME", newName},{"GROUPID",gId}}, new RptSQLAdapter(dbId));
         ZDBCacheAPI.setDBConfigModified(dbId);
    }


    public static void removeMembersForDomain( Long dbId, Long gId, String[] removeUserList, ZDBRequest req ) throws Exception
    {
        // getGroupDetails never returns null, so an unknown gId yields a blank ZDBGroup here
        // instead of failing at the lookup.
        ZDBGroup g = getGroupDetails( dbId , gId, req );
        String domainId = g.getGroupsZAID();
        
        // A null list becomes empty, and the size check further down then makes the call a no-op.
        if(removeUserList == null)
        {
            removeUserList = new String[]{};
        }

        String[] emailIds = ZDBParseUtil.getLowerCaseAndDistinctEmailIds(removeUserList);
        // "-1" is turned into null so removeUsersInGroupOrDBOwners uses the non-domain branches:
        // bulk ZUID lookup and the ZAID='-1' criterion.
        if(domainId.equals("-1")==true)
        {
            domainId=null;
        }

            ArrayList removedUsers = new ArrayList();
            int j = emailIds.length;
            for( int i = 0; i < j; i++ ){
                        removedUsers.add( emailIds[ i ] );
            }

            if( removedUsers.size() > 0  )
            {
                String query = "DeleteGroupMember"; //No I18N
                removeUsersInGroupOrDBOwners(req, dbId, gId, domainId, query, removedUsers);

            }


    }
    /**
     * Collects the given users for a re-invitation mail; for a client portal admin
     * they are grouped by the group's domain.
     * @param dbId
     * @param gId
     * @param usersList
     * @param req
     * @throws Exception
     */
    public static void reInviteMailforDomain( Long dbId, Long gId, String[] usersList, ZDBRequest req)throws Exception
    {
        if(usersList == null)
        {
            usersList = new String[]{};
        }
        HashMap<String, ArrayList<String>> domainIdVsAddedUsersToSendMailList = new HashMap<String, ArrayList<String>>();
        HashMap<String,String[]> enteredUsersMap = new HashMap<String,String[]>(); 
        
        // The map only ever holds one entry, keyed by the group's ZAID, so the loop below runs
        // once.
        enteredUsersMap.put(getGroupDetails( dbId , gId, req ).getGroupsZAID(), usersList);
        
        Set<String> domainsSet = enteredUsersMap.keySet();
        ArrayList<String> newUsersToSendMail = new ArrayList<String>();
        boolean isDomainAdmin = ZDBDomainAPI.isClientPortalAdminForDB(dbId, req);
        for(String domainId:domainsSet)
        {
            String[] users = enteredUsersMap.get(domainId);
            if(users == null)
            {
                users = new String[]{};
            }
            String[] emailIds = ZDBParseUtil.getLowerCaseAndDistinctEmailIds(users);
            // A "_ZOHO" key is treated as no domain and stored under "-1" further down. A group
            // ZAID of "-1" already lands under "-1" unchanged.
            if(domainId.equals("_ZOHO")){// No i18N
                domainId = null;
            }
            ArrayList<String> newUsers = new ArrayList<String>();
            if( emailIds != null )
            {
                for(int i = 0, j = emailIds.length; i < j; i++ )
                {
                        newUsers.add( emailIds[ i ]) ;
                }
            }

            if( newUsers.size() > 0  )
            {
                // A client portal admin gets recipients grouped by domain id; other callers get
                // one flat list.
                if(isDomainAdmin)
                {
                    String domainId1 = domainId==null?"-1":domainId;
                    domainIdVsAddedUsersToSendMailList.put(domainId1, newUsers);
                }
                else
                {
                    newUsersToSendMail.addAll(newUsers);
                }
            }
        }

        req.getParam("ZDBINVMAIL_SUBJECT");
        req.getParam("ZDBINVMAIL_MESSAGE");
        String fromAddress = req.getEmailId();

        // Only the sender and the recipient lists are stored as attributes here; no subject or
        // message attribute is set.
        req.setAttribute("ZDBGRPINVMAIL_FROM", fromAddress);

        if(newUsersToSendMail.size() > 0)
        {
            req.setAttribute("ZDBGRPINVMAIL_EMAILIDS", newUsersToSendMail);
        }
        if(domainIdVsAddedUsersToSendMailList.size() > 0 && isDomainAdmin)
        {
            req.setAttribute("ZDBGRPINVMAIL_EMAILIDS_FORDOMAIN", domainIdVsAddedUsersToSendMailList);
        }
        
    }
    public static void addMembersForDomain( Long dbId, Long gId, String[] usersList, String domainId, ZDBRequest req, String sendInvitation,String sendSorryMail, String zdbAction) throws Exception
    {
        ZDBGroup g = getGroupDetails( dbId , gId, req );
        // When the caller passes no domain, the group's own ZAID is used, and "-1" then becomes
        // null below.
        if(domainId == null)
        {
            domainId = g.getGroupsZAID();
        }
        String keyStr = "Group"; //No i18N
        boolean isAdminAdd  = false;
        String action="ADDGROUPUSERS";
        
        if(usersList == null)
        {
            usersList =new String[]{};
        }
        
        List<String> zaIdsList = ZDBDomainAPI.getZAIDsForZuid(req.getZUID());
        ZDBDomainMap dm = req.getDomainMap();
        if(dm.isCustomDomain() && !zaIdsList.contains(dm.getZAID()))
        {
            zaIdsList.add(dm.getZAID());
        }
        
        // This is the group's full member email list across all ZAIDs, unlike addMembers, which
        // reads only the "-1" members.
        ArrayList existingUsers = g.getMembersEmail();
        ArrayList <String> newUsersToSendMail = new ArrayList ();
        boolean isDomainAdmin = ZDBDomainAPI.isClientPortalAdminForDB(dbId, req);

        HashMap<String, ArrayList<String>> domainIdVsAddedUsersToSendMailList = new HashMap<String, ArrayList<String>>();
        String[] emailIds = ZDBParseUtil.getLowerCaseAndDistinctEmailIds(usersList);
        if(domainId.equals("-1")==true)
        {
            domainId=null;
        }

        if(existingUsers == null)
        {
            existingUsers =new ArrayList();
        }
        // Cloned because remove() below would otherwise change the member list held by the cached
        // ZDBGroup.
        existingUsers = (ArrayList)existingUsers.clone();
         ArrayList<String> newUsers = new ArrayList<String>();
         boolean isWorkspaceCreator = ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req);

            if( emailIds != null )
            {
                for(int i = 0, j = emailIds.length; i < j; i++ )
                {
                    // remove() is true when the email is already a member, so only non-members are
                    // trust-checked and collected. For example, members [a,b] and input [b,c]
                    // leave newUsers as [c]. A trust check that throws stops the method before any
                    // write below.
                    if(!existingUsers.remove( emailIds[ i ] ))
                    {
                        ZDBSecurityAPI.checkAndThrowIfNotTrustedDomainShare(emailIds[i],req,isWorkspaceCreator);
                        newUsers.add( emailIds[ i ]) ;
                    }
                }
                boolean isAdminsEmailIDexisted = false;
                String workspaceOwnerEmail = ZDBCacheAPI.getDBConfig(dbId, req).getOwnerEmailId();
                // Without a domain, the workspace owner's email is kept out of the updateShareDB
                // call and put back afterwards, so the owner still gets a group member row.
                if(domainId == null || domainId.equals("-1")) {
                    isAdminsEmailIDexisted = newUsers.remove(workspaceOwnerEmail);
                }
                String[] newUsersArray = new String[newUsers.size()];
                newUsersArray =  newUsers.toArray(newUsersArray);
                ZDBSecurityConfigAPI.updateShareDB(dbId,newUsersArray,req,domainId); // this function won't be used to insert entry for db owner if not exits.
                if(isAdminsEmailIDexisted) {
                    newUsers.add(workspaceOwnerEmail);
                }
            }


            if( newUsers.size() > 0  )
            {
                // false means this is not a support add, so ZDBPaymentAPI.addNewUser runs for
                // these users before the member rows are written.
                addNewUserInGroupOrDBOwners(req, dbId, gId, domainId, newUsers, false, zdbAction);
                if(isDomainAdmin)
                {
                    String domainId1 = domainId==null?"-1":domainId;
                    domainIdVsAddedUsersToSendMailList.put(domainId1, newUsers);
                }
                else
                {
                    newUsersToSendMail.addAll(newUsers);
                }
            }
            // Mail attributes are set only when sendInvitation is exactly "true"; null or any
            // other value skips them.
            if(( newUsersToSendMail.size() > 0 || domainIdVsAddedUsersToSendMailList.size() > 0) && "true".equals(sendInvitation))
            {
                String subject = req.getParam("ZDBINVMAIL_SUBJECT");
                String message = req.getParam("ZDBINVMAIL_MESSAGE");
                String fromAddress = req.getEmailId();
                
                req.setAttribute("ZDBGRPINVMAIL_SUBJECT",subject);
                req.setAttribute("ZDBGRPINVMAIL_MESSAGE",message);
                req.setAttribute("ZDBGRPINVMAIL_FROM",fromAddress);
                
                
                if(newUsersToSendMail.size() > 0){
                    req.setAttribute("ZDBGRPINVMAIL_EMAILIDS", newUsersToSendMail);
                }
                if(domainIdVsAddedUsersToSendMailList.size() > 0 && isDomainAdmin) {
                        req.setAttribute("ZDBGRPINVMAIL_EMAILIDS_FORDOMAIN", domainIdVsAddedUsersToSendMailList);
                }
            }
         
    }
    
    /**
     * Normalizes the emails and stores them with the sender as request attributes. gId is not
     * read. The recipient attribute is set even when the list is empty.
     */
    public static void reInviteMail( Long dbId, Long gId, String[] usersList, ZDBRequest req) throws Exception
    {
            ArrayList <String> newUsers = new ArrayList();
            String[] emailIds = ZDBParseUtil.getLowerCaseAndDistinctEmailIds(usersList);
            if( emailIds != null )
            {
                for(int i = 0, j = emailIds.length; i < j; i++ )
                {
                        newUsers.add( emailIds[ i ]) ;
                }

                String[] newUsersArray = new String[newUsers.size()];
                newUsersArray =  newUsers.toArray(newUsersArray);

            }

            String fromAddress = req.getEmailId();

            req.setAttribute("ZDBGRPINVMAIL_FROM",fromAddress);
            req.setAttribute("ZDBGRPINVMAIL_EMAILIDS", newUsers);
            
    }
    /**
     * Adds non-domain members: existing members are read for ZAID "-1", and new rows are written
     * with ZAID "-1" by addNewUserInGroupOrDBOwners. It also pushes a group notification to the
     * added users.
     */
    public static void addMembers( Long dbId, Long gId, String[] usersList, ZDBRequest req, String sendInvitation,String sendSorryMail, String zdbAction) throws Exception
    {
        String keyStr = "Group";//No I18N
        boolean isAdminAdd  = false;
        String action="ADDGROUPUSERS";//No I18N
        ZDBGroup g = getGroupDetails( dbId , gId, req );
        ArrayList existingUsers = g.getMembersEmail("-1");
        // Cloned so that removing matched emails below does not change the cached group's list.
        existingUsers = (ArrayList)existingUsers.clone();
        ArrayList <String> newUsers = new ArrayList();
        ArrayList removedUsers = null;


        String[] emailIds = ZDBParseUtil.getLowerCaseAndDistinctEmailIds(usersList);
        boolean isWorkspaceCreator = ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req);

            if( emailIds != null )
            {
                for(int i = 0, j = emailIds.length; i < j; i++ )
                {
                    if(!existingUsers.remove( emailIds[ i ] ))
                    {
                        ZDBSecurityAPI.checkAndThrowIfNotTrustedDomainShare(emailIds[i],req,isWorkspaceCreator);
                        newUsers.add( emailIds[ i ]) ;
                    }
                }
                
                String workspaceOwnerEmail = ZDBCacheAPI.getDBConfig(dbId, req).getOwnerEmailId();
                // Unlike addMembersForDomain, the owner's email is always held back from
                // updateShareDB here, with no domain test.
                boolean isAdminsEmailIDexisted = newUsers.remove(workspaceOwnerEmail);                
                
                String[] newUsersArray = new String[newUsers.size()];
                newUsersArray =  newUsers.toArray(newUsersArray);
                 
                // Receives the full normalized list, including emails that were already members,
                // and runs before updateShareDB.
                ZDBSecurityAPI.validateandUpdateZduserList(emailIds, dbId, req, null);

                ZDBSecurityConfigAPI.updateShareDB(dbId,newUsersArray,req);
                if(emailIds.length == 0){
                    emailIds = new String[1];
                    emailIds[0] = "DUMMY_EMAILID";

                }

                if(isAdminsEmailIDexisted) {
                    newUsers.add(workspaceOwnerEmail);
                }
            }
                


            if( newUsers.size() > 0  )
            {
                // A null domainId makes every new member row carry ZAID "-1".
                addNewUserInGroupOrDBOwners(req, dbId, gId, null, newUsers, false, zdbAction);
                
                // The member rows are already written by now. A notification failure is only
                // logged and does not undo the add.
                try {
                    ZRGroupNotification notificationData = new ZRGroupNotification(System.currentTimeMillis(), gId, req.getZUID(), dbId, false, req); // No I18N
                    notificationData.push(new HashSet(ZDBZIDUtil.getZUIDsFromEmailIds(newUsers)), req.getDomainName());
                }
                catch (Exception e) {
                    Logger.getLogger(ZRGroupNotification.class.getName()).log(Level.WARNING, "Problem with global notification : ", e);
                }
            }
            
            // As in addMembersForDomain, sendInvitation must be the string "true".
            if(newUsers.size() > 0 && "true".equals(sendInvitation))
            {
                String subject = req.getParam("ZDBINVMAIL_SUBJECT");// No i18N
                String message = req.getParam("ZDBINVMAIL_MESSAGE");// No i18N
                String fromAddress = req.getEmailId();
                
                req.setAttribute("ZDBGRPINVMAIL_SUBJECT",subject);// No i18N
                req.setAttribute("ZDBGRPINVMAIL_MESSAGE",message);// No i18N
                req.setAttribute("ZDBGRPINVMAIL_FROM",fromAddress);// No i18N
                req.setAttribute("ZDBGRPINVMAIL_EMAILIDS", newUsers);// No i18N
                
            }

            return ;
    }

    
    // Delete Members
    public static void deleteGroupMember(Long dbId, Long gId,String[] emailIds, boolean sendSorryMail, ZDBRequest req) throws Exception
    {
         // Passes for the ZUID from the workspace, any ZUID in getDBOwnersZUIDs, or support admin
         // access.
         if(( req.getZUID() != ZDBZIDUtil.getZUIDFromDBId(dbId, req) ) && !ZDBSecurityAPI.getDBOwnersZUIDs(dbId, req).contains( req.getZUID())&&!ZDBPermissionsHandler.isZRSupportAdminAccess(dbId, req.getZUID(), req))
        {
            ZDBCommonExceptionAPI.throwNotAuthorized( " "+I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_do_operation"),I18NAPI.getValForRequest(req,"zrpt.security.dbowner.dbOwner_has_permission"));
        }

        // A non-domain group has ZAID "-1"; any other value sends the removal through
        // removeMembersForDomain.
        String domainId = getGroupDetails( dbId , gId, req ).getGroupsZAID();
        
        ArrayList<String> removedUsers=new ArrayList<>();
        // emailIds must not be null, since its length is read here. Emails are copied as given,
        // while the domain path lowercases and dedups them on its own.
        for(int i=0;i<emailIds.length;i++)
        {
            removedUsers.add(emailIds[i]);
        }
        String query = "DeleteGroupMember";
        // dbDetails[1] is passed as the dbName argument of the sorry-mail subject and message
        // builders.
        Object[] dbDetails = ZDBMetaDataAPI.getDBDetails(dbId,req);
        boolean isDomainAdmin = ZDBDomainAPI.isClientPortalAdminForDB(dbId, req);
        String action="ADDGROUPUSERS";
        if(!domainId.equals("-1")){
            removeMembersForDomain(dbId,gId,emailIds,req);
            
            HashMap<String,ArrayList<String>> domainIdVsRemovedUsersToSendMailList = new HashMap<String,ArrayList<String>>();
            // The map has one entry keyed by the group's ZAID. It is stored under both the removal
            // and the invitation attribute keys.
            domainIdVsRemovedUsersToSendMailList.put(domainId, removedUsers);
            if(removedUsers.size() > 0 && sendSorryMail)
            {
                String fromAddress = req.getEmailId();
                String subject = getSorryMailSubject((String)dbDetails[1], action, req,isDomainAdmin);
                String message = getSorryMailMessage((String)dbDetails[1],req.getEmailId(), action, req,isDomainAdmin);

                req.setAttribute("ZDBGRPREMMAIL_SUBJECT",subject);
                req.setAttribute("ZDBGRPREMMAIL_MESSAGE",message);
                req.setAttribute("ZDBGRPREMMAIL_FROM",fromAddress);

                req.setAttribute("ZDBGRPREMMAIL_EMAILIDS_FORDOMAIN", domainIdVsRemovedUsersToSendMailList);
                req.setAttribute("ZDBGRPINVMAIL_EMAILIDS_FORDOMAIN", domainIdVsRemovedUsersToSendMailList);
            }
           
        }
        else{
            // Non-domain removal passes a null domain, so the delete is limited by ZAID='-1'.
            removeUsersInGroupOrDBOwners(req, dbId, gId, null, query, removedUsers);
            if(removedUsers.size() > 0 && sendSorryMail)
            {
                String fromAddress = req.getEmailId();
                // false here means the real product name is used in the mail, never the
                // placeholder.
                String subject = getSorryMailSubject((String)dbDetails[1], action, req, false);
                String message = getSorryMailMessage((String)dbDetails[1],req.getEmailId(), action, req, false);

                req.setAttribute("ZDBGRPREMMAIL_SUBJECT",subject);
                req.setAttribute("ZDBGRPREMMAIL_MESSAGE",message);
                req.setAttribute("ZDBGRPREMMAIL_FROM",fromAddress);

                req.setAttribute("ZDBGRPREMMAIL_EMAILIDS", removedUsers);
                req.setAttribute("ZDBGRPINVMAIL_EMAILIDS", removedUsers);
            }
        }

    }

    /**
     * Deletes group member rows (or owner rows, depending on query) for the given emails, then
     * rebuilds permissions and drops dependent views. Both lists start with a placeholder entry,
     * so neither is empty when bound into the query, even if removedUsers is. The -999 ZUID is
     * also passed to every later call that takes removedUserZUIDs.
     */
    public static void removeUsersInGroupOrDBOwners(ZDBRequest req, long dbId, long gId, String domainId, String query, ArrayList<String> removedUsers) throws Exception {
        ArrayList<String> removedUserEmailIds = new ArrayList<String>();
        ArrayList<Long> removedUserZUIDs = new ArrayList<Long>();

        removedUserEmailIds.add("DUMMY_EMAILID");
        removedUserZUIDs.add((long)-999);
        
        // Non-domain users are resolved in one bulk call; domain users are looked up one at a time
        // in the client portal.
        HashMap<String, Long> emailIdsAndZuidsMap = ZDBZIDUtil.getZUIDsFromEmailIds(removedUsers,true);
        int j = removedUsers.size();
        for (int i = 0; i < j; i++) {
            String removedUser = removedUsers.get(i);
            Long removeUserZUID = null;
            if (domainId == null) {
                removeUserZUID = emailIdsAndZuidsMap.get(removedUser);
            } else {
                removeUserZUID = ZRClientPortalAPI.getZUIDFromEmailId(removedUser, domainId);
            }
            
            removedUserEmailIds.add(removedUser);
            // Users marked -10 are still removed by email through removedUserEmailIds, but their
            // ZUID is not added.
            if (removeUserZUID != (long)-10) // -10 marks a user without a ZUID
            {
                removedUserZUIDs.add(removeUserZUID);
            }
        }

        String zaIdCri = null;

        if (domainId == null) {
            // No domain matches only rows stored with ZAID "-1"; a domain gets a criterion from
            // getZAIDCriteria.
            zaIdCri = "ZAID='-1'";
        } else {
            zaIdCri = ZDBSecurityAPI.getZAIDCriteria("ZAID", domainId, false);
        }

        SQLQueryAPI.executeUpdate(query, new Object[][]{{"EMAILIDS", removedUserEmailIds}, {"ZUIDS", removedUserZUIDs}, {"GROUPID", gId}, {"ZAID_CRITERIA", zaIdCri}}, null);
        // Converts the Long list to a Long[] for the notification cleanup, keeping the -999
        // placeholder.
        ZRNotificationUtil.removeUnreadGroupNotifications(ArrayUtils.toObject(removedUserZUIDs.stream().mapToLong(l -> Long.parseLong(String.valueOf(l))).toArray()), gId); //No I18N
        // Order matters here: unmatched share entries are cleared and permissions rebuilt for the
        // removed emails before the group-specific permission rows are deleted by ZUID.
        ZDBSecurityAPI.deleteUnMatchedEntriesForDB(dbId, req);
        ZDBSecurityAPI.reConstructPermissionsOnAccessChange(dbId, (String[]) removedUsers.toArray(new String[removedUsers.size()]), req);
        
            
            deletePermissionsOnGrpMemberRemoval(gId,removedUserZUIDs,dbId);
            ZDBSecurityAPI.deleteChildViewsOnAccessChange(dbId, req);
            // "REMOVEUSERFORDB" mode with the removed ZUIDs. The helper it returns runs
            // deleteDepViewsOnRevokeColAccess straight after, unlike deleteGroups, which defers
            // it.
            RevokeColumnAccessCommonUtil revokeColumnAccessCommonUtil=ZRRevokeColAccessHandler.deleteChildViewsOnRevokeColAccess(dbId,"REMOVEUSERFORDB",removedUserZUIDs.toArray(new Long[removedUserZUIDs.size()]), req);
            revokeColumnAccessCommonUtil.deleteDepViewsOnRevokeColAccess();
        ZDBSecurityAPI.removeFromSharedList(dbId, req);
        ZDBSecurityUtil.setConfigsForShare(req, dbId);
    }

    /**
     * Inserts one member row per email in newUsers with one batch AddMember update, then records
     * workspace users when resource limits apply. With isSupportAdd false,
     * ZDBPaymentAPI.addNewUser runs first for the whole list.
     */
    public static void addNewUserInGroupOrDBOwners(ZDBRequest req, long dbId, long gId, String domainId, ArrayList<String> newUsers, boolean isSupportAdd, String zdbAction) throws Exception {
        long zuId=ZDBZIDUtil.getZUIDFromDBId(dbId, req);
        int size=5;
        String query="AddMember";
        // Each row has five columns in the order gId, ZUID, email, ZAID, added time; the inline
        // comment lists the same order.
        Object[][] userInfo=new Object[newUsers.size()][size];  //order : gid,zuid,email,zaid,add time
        ZDBSecurityAPI.getDBOwnerZUID(dbId, req);
        if(!isSupportAdd){
            ZDBPaymentAPI.addNewUser(newUsers, false, true, req, zuId, ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req), zdbAction, domainId, dbId);
        }
        HashMap<String, Long> emailIdsAndZuidsMap = ZDBZIDUtil.getZUIDsFromEmailIds(newUsers,true);
        String[] emailIdForDb = new String[newUsers.size()];
        for(int i=0;i<newUsers.size();i++){
            String newUser=newUsers.get(i);
            Long userZUID=null;
            if(domainId != null)
            {
                // A domain user unknown to the client portal is stored with ZUID -10, the marker
                // the removal and read paths test for.
                AccountsProto.Account.User user = ZRClientPortalAPI.getUser(newUser,domainId);
                if(user == null){
                    userZUID = (long)-10;
                }
                else{
                    userZUID = user.getZuid();
                }
            } 
            else 
            {
                // A non-domain email the bulk lookup did not resolve gets whatever the map returns
                // for it, null included.
                userZUID=emailIdsAndZuidsMap.get(newUser);
            }
             // domainId is switched to "-1" only for the row and back to null after it. For a null
             // domain, every row gets "-1" while the code after the loop still sees null; a real
             // domain id is left as it is.
             if(domainId==null){
            domainId = "-1";
         }
            userInfo[i][0]=gId;
            userInfo[i][1]=userZUID;
            userInfo[i][2]=newUser;
            userInfo[i][3]=domainId;
            userInfo[i][4]=System.currentTimeMillis();
            emailIdForDb[i]=newUser;
            if(domainId.equalsIgnoreCase("-1")){
            domainId = null;
         }
        }
        SQLQueryAPI.executeUpdate(query,new Object[][]{{"USERINFO",userInfo}},null);
        ArrayList<Object[]> emailIdList = ZDBPaymentUtil.convertArrayToList(emailIdForDb);
        Long ownerZuid=ZDBZIDUtil.getZUIDFromDBId(dbId, req);
        // Workspace users are tracked only when the feature is on and the owner is migrated. The
        // per-workspace limit check runs only when it is enabled for this workspace.
        if( ZRDBUserUtil.isDBResourceLimitFeatureEnabled()&& ZRDBUserUtil.isDbResourceMigrated(ownerZuid, req) )
        {
            if( ZRDBUserUtil.isDBResourceLimitEnableForDb(ownerZuid, dbId) )
            {
                ZRDBUserUtil.checkAndThrowIfDBUserExceeded(ownerZuid,emailIdList,dbId,domainId,req);
            }
            ZRDBUserUtil.addDbUser(req, ownerZuid, emailIdForDb, dbId, domainId);
        }
        ZDBSecurityUtil.setConfigsForShare(req, dbId);
    }
    /**
     * Shares the given objects with the given groups, adding new permission entries
     * or editing the existing ones.
     * @param dbId
     * @param gIds
     * @param perms
     * @param objIds
     * @param filterCriteria
     * @param inheritParentFilterCriteria
     * @param req
     * @throws Exception
     */
    public static void sharedToGroup( Long dbId, Long[] gIds, int[] perms,  Long[] objIds, String filterCriteria, Boolean inheritParentFilterCriteria, ZDBRequest req) throws Exception{
        // work on a copy so the caller's permission array is left untouched
        int[] permission=new int[perms.length];
        // Later steps narrow this copy in place through permAnd and
        // sanitizeDiscussionPermForDomainGroups. sanitizeDiscussionPermForDomainGroups still reads
        // perms[14] from the caller's array. Narrowing repeats on the same copy for every new
        // entry and carries into the edit path.
        System.arraycopy(perms, 0, permission, 0, perms.length);
        
        // Checked with the workspace owner's ZUID before any share data is read or written.
        ZDBPaymentAPI.isDBGroupSharingAllowed(true, req,ZDBZIDUtil.getZUIDFromDBId(dbId, req),2);
        
        JSONObject shareInfo = null;
        // Client API calls take their share settings from the SHAREINFO JSON param; other calls
        // read plain request params.
        boolean isClientAPI = req.getAttribute("ISCLIENTAPI") != null && req.getAttribute("ISCLIENTAPI").equals("true");//No I18N
        if(isClientAPI) {
        	shareInfo = new JSONObject(req.getParam("SHAREINFO"));//No I18N
        }
        
        // The filter is validated only when exactly one object is shared. With several objects no
        // filter check runs here.
        if(objIds.length == 1){
            ZDBFilterCriteriaUtil.checkAndThrowIfInvalidFilterCriteria(objIds[0],filterCriteria,req);
        }
        
        boolean isDBOwner = ZDBSecurityAPI.isDBOwner(dbId, req) ;
        
        ArrayList allEntries = new ArrayList();
        ArrayList newEntries = new ArrayList();
        ArrayList existingEntries = new ArrayList();
        List permissionIds = new ArrayList();
        List<Object[]> relColInfo = new ArrayList<Object[]>();
        List<Object[]> vudColInfo=new ArrayList<Object[]>();
        List<Object[]> DrillColInfo=new ArrayList<Object[]>();
        // May be null. It is read only when filterCriteria is non-empty, as the set of involved
        // columns.
        Set<Long> involvedColumns = (Set)req.getAttribute("INVOLVED_COLUMNS");
        
        Integer drillTypeIndex = null;
        Set defVUDCols = new HashSet(); 
        Set defDrillCols = new HashSet();
        
        StringBuffer grpNamesBuffer = new StringBuffer();
        if(!isClientAPI) {
        	drillTypeIndex = req.getIntParam("DRILLTYPEINDEX", ZADynDrillUtil.DEFAULTDRILLTPE_INDEX);
        	// Comma lists become string sets, so "11,12" gives {"11","12"}. The client API path
        	// adds the raw JSON values instead, so the element types depend on the path taken.
        	defVUDCols = req.getParam("DEF_VUD_COLS")!=null?new HashSet(Arrays.asList(req.getParam("DEF_VUD_COLS").split(","))):new HashSet();
        	defDrillCols = req.getParam("DEF_DRILL_COLS")!=null?new HashSet(Arrays.asList(req.getParam("DEF_DRILL_COLS").split(","))):new HashSet();
        }else{
        	// getJSONArray throws JSONException when defVudCols or defDrillCols is missing, while
        	// drillTypeIndex falls back to its default.
        	drillTypeIndex = shareInfo.optInt("drillTypeIndex",ZADynDrillUtil.DEFAULTDRILLTPE_INDEX.intValue());

        	JSONArray vudArray = shareInfo.getJSONArray("defVudCols");
        	for(int i = 0; i < vudArray.length(); i++) {
        		defVUDCols.add(vudArray.get(i));
        	}
        	JSONArray drillArray = shareInfo.getJSONArray("defDrillCols");
        	for(int i = 0; i < drillArray.length(); i++) {
        		defDrillCols.add(drillArray.get(i));
        	}
        }
        String toBeEditedEntriesStr = "";
        String toBeEditedEntriesForColStr = "";
        int toBeEditedForColShare = 0;
        // Permission rows carry the sharer's ZAID only on a custom domain; otherwise it is null.
        String sharedByZaId = null;
            ZDBDomainMap dm = req.getDomainMap();
            dm.isCustomDomain();
            if(dm.isCustomDomain()){
                 sharedByZaId=dm.getZAID();
            }
         for(int j=0;j<gIds.length;j++){
            ZDBGroup g=getGroupDetails(dbId,gIds[j],req);
            if(j>0){
                grpNamesBuffer.append(",");
            }
            grpNamesBuffer.append(g.getName());
         StringBuffer viewNamesBuff = new StringBuffer();
        for( int i = 0; i < objIds.length; i++ )
        {
                ViewConfig vc = ZDBCacheAPI.getConfig(objIds[ i ], req);
                if(i>0) {
                    viewNamesBuff.append(",");
                }
                viewNamesBuff.append(vc.getDisplayName());
                boolean grpShared=false;
                // The cached ViewConfig decides the branch: a group already on the object is
                // edited, otherwise a new permission row is made.
                if(vc.groupIdToWhichObjectIsShared.contains(gIds[j])){
                    grpShared=true;
                }
                if(grpShared==false){
                    Long[] objIdVsgId = new Long[2]; // Object Id and ZDBGroup[Id]
                        objIdVsgId[0] = objIds[ i ];
                        objIdVsgId[1] = g.getId();
                        newEntries.add( objIdVsgId );
                }
                else{
                    // Each existing entry adds an OR term to the criterion. For example, objects 5
                    // and 6 already shared to group 9 named Sales give "(OBJID=5 AND SHAREDTO=9
                    // AND EMAILID='Sales') OR (OBJID=6 AND SHAREDTO=9 AND EMAILID='Sales')".
                    if(existingEntries.size()>0){
                        toBeEditedEntriesStr=toBeEditedEntriesStr+" OR ";
                    }
                    Long[] objIdVsgId = new Long[2]; // Object Id and ZDBGroup[Id]
                        objIdVsgId[0] = objIds[ i ];
                        objIdVsgId[1] = g.getId();
                    existingEntries.add( objIdVsgId );
                    // quotes in the group name are doubled for the SQL literal
                    String escapedGroupName = String.valueOf(g.getName()).replace("'", "''");
                    toBeEditedEntriesStr=toBeEditedEntriesStr+"(OBJID="+objIds[ i ]+" AND SHAREDTO="+g.getId()+" AND EMAILID='"+escapedGroupName+"')";
                    // Only entries whose view type is 0 or 6 join the column-share criterion.
                    // toBeEditedForColShare counts them to place its own OR separators.
                    if(vc.getViewType() == 0 || vc.getViewType() == 6) {
                        if(toBeEditedForColShare>0){
                            toBeEditedEntriesForColStr=toBeEditedEntriesForColStr+" OR ";
                        }
                        toBeEditedEntriesForColStr=toBeEditedEntriesForColStr+"(OBJID="+objIds[ i ]+" AND SHAREDTO="+g.getId()+" AND EMAILID='"+escapedGroupName+"')";
                        toBeEditedForColShare++;
                    }
                    
                }
        }
    }
        if(newEntries.size() > 0)
        {
            // Columns 0 to 10 hold fixed fields, and fillPermissionArray writes the permission
            // flags from column 11 on.
            Object[][] permInfo = new Object[ newEntries.size() ][ 26 ];
            for( int i = 0; i < newEntries.size(); i++ )
            {
                Object[] objIdVsgId = (Object[])newEntries.get( i );
                Long objId = ( Long )objIdVsgId[ 0 ];
                allEntries.add( objId );
                ZDBGroup g = getGroupDetails( dbId, ( Long )objIdVsgId[ 1 ], req );
                // Each new row gets its own sequence id. The id is also kept in permissionIds for
                // the column-share step and keys the extra column rows below.
                Long surrKeyVal = ZDBMetaDataUtil.getNextSeqGenValue("ZDBViewPermission.ID");
                permInfo[ i ][ 0 ] = surrKeyVal;
                permInfo[ i ][ 1 ] = objId;
                permInfo[ i ][ 2 ] = g.getName() ;
                permInfo[ i ][ 3 ] = g.getId();
                permInfo[ i ][ 4 ] = req.getZUID() ;
                permInfo[ i ][ 5 ] = true;
                permInfo[ i ][ 6 ] = filterCriteria;
                permInfo[ i ][ 7 ] = inheritParentFilterCriteria;
                permInfo[ i ][ 8 ] = "-100";//No I18N --> constant for group - to deal with it in query.
                permInfo[ i ][ 9 ] = sharedByZaId;//ZAID
                permInfo[ i ][ 10 ] = drillTypeIndex;//DRILLTYPE_INDEX
                // for column share changes
                permissionIds.add(surrKeyVal);
                ZDBPermissionsHandler.sanitizeDiscussionPermForDomainGroups(perms[14],permission,g,req);
                ZDBPermissionsHandler.permAnd(permission, ZDBPermissionsHandler.getDBOwnerRestrictedPermissions(dbId,req));
                ZDBSecurityAPI.fillPermissionArray(permInfo,permission,i,11);
                ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
                
                // Default VUD columns are recorded only when CANVUD is set, VUD_SHOWSELCOLS is
                // not, and the view is an analysis view or of type 7.
                if(ZDBSecurityAPI.isAllowed(permission, "CANVUD") && !ZDBSecurityAPI.isAllowed(permission, "VUD_SHOWSELCOLS") && (vc.isAnalysisView() || vc.getViewType() == 7)){
                    ZDBSecurityAPI.fillVUDColInfo(vudColInfo,defVUDCols,surrKeyVal);
                }
                
                // && binds tighter than ||, so this reads (CANDRILLDOWN and index 1) or (index 2
                // and an analysis view or type 7).
                if(ZDBSecurityAPI.isAllowed(permission, "CANDRILLDOWN") && drillTypeIndex.intValue() == 1 || 
                		drillTypeIndex.intValue() == 2 && (vc.isAnalysisView() || vc.getViewType() == 7)){
                	ZDBSecurityAPI.fillVUDColInfo(DrillColInfo, defDrillCols, surrKeyVal);
                }
                if(filterCriteria !=null && !"".equals(filterCriteria)){ // No I18N
                    ZDBSecurityAPI.fillRelColInfo(relColInfo, involvedColumns, surrKeyVal);
                }
                 }
            // All new rows go in one batch, through the adapter chosen from objIds[0].
            SQLQueryAPI.executeUpdate( "ZDBObjPermForGroup", new Object[][] { { "PERMINFO", permInfo } }, new RptSQLAdapter(objIds[0]));
            if(relColInfo!=null && relColInfo.size()>0){
                ZDBSecurityAPI.insertInvolvedColInfo(relColInfo);
            }
            if(vudColInfo!=null && vudColInfo.size()>0) {
                ZDBSecurityAPI.insertDefVUDColInfo(vudColInfo);
            }
            if(DrillColInfo!=null && DrillColInfo.size()>0) {
            	ZDBSecurityAPI.insertDefDrillColInfo(DrillColInfo);
            }
            //Added for ZR sharing
            if(objIds.length==1 && isClientAPI){
            	// Shared column ids are applied to the new permission ids only for a single object
            	// shared through the client API.
            	JSONObject sharedInfo = new JSONObject(req.getParam("SHAREINFO"));
        		JSONArray columnIds = sharedInfo!=null?sharedInfo.getJSONArray("sharedColumnIds"):null;
        		if(columnIds != null){
        			ZRColumnShareUtil.setSharedColumnsForViewPermissions(permissionIds, columnIds, dbId, objIds[0], req);
        		}
            }
        }

        
        if(existingEntries.size() > 0){
            Long[] editedObjIds = new Long[existingEntries.size()];
            ArrayList editedZUIDs = new ArrayList();
            ArrayList editedEmailIds = new ArrayList();
            for( int i = 0; i < existingEntries.size(); i++ )
            {
                Object[] ObjectVsgId = (Object[])existingEntries.get( i );
                editedObjIds[i] = ( Long )ObjectVsgId[ 0 ];
                allEntries.add( ( Long )ObjectVsgId[ 0 ] );
                ZDBGroup g = getGroupDetails( dbId, ( Long )ObjectVsgId[ 1 ], req );
                editedEmailIds.add(g.getName());
                editedZUIDs.add(g.getId());
            }
            // The owner path narrows the permissions again and also updates filter criteria,
            // inheritance and drill type. A non-owner path updates permissions and drill type
            // only.
            if(isDBOwner){
                ZDBPermissionsHandler.permAnd(permission, ZDBPermissionsHandler.getDBOwnerRestrictedPermissions(dbId,req));
                ZDBSecurityAPI.editPermissionsForUsers(
                editedObjIds
                ,permission
                ,filterCriteria
                ,inheritParentFilterCriteria
                ,editedEmailIds  
                ,editedZUIDs
                , drillTypeIndex.intValue());
            }
            else{
                ZDBSecurityAPI.editPermissionsForUsersForSharedUser(
                editedObjIds
                ,permission
                ,editedEmailIds
                ,editedZUIDs
                , drillTypeIndex.intValue());
            }
            // With one object, every extra-column row of the edited permissions is deleted and
            // rebuilt from the new settings. With several objects, only VUD and drill rows are
            // replaced, and involved-column rows are left as they were.
            if(objIds.length==1){
                List<Object[]> relColInfoForEditedEntries = new ArrayList<Object[]>();
                List<Object[]> vudDefColsInfoForEditedEntries = new ArrayList<Object[]>();
                List<Object[]> drillDefColsInfoForEditedEntries = new ArrayList<Object[]>();
                // Finds the permission ids of the edited rows by the OR criterion built in the
                // loop above.
                List permIds = ZDBSecurityAPI.getPermIdsForCriteria(toBeEditedEntriesStr);
                ZDBSecurityAPI.deletePermIdRows(permIds);
                if(filterCriteria !=null && !"".equals(filterCriteria)){ // No I18N
                    ZDBSecurityAPI.populateInvolvedColumns(relColInfoForEditedEntries, permIds, involvedColumns);
                    ZDBSecurityAPI.insertInvolvedColInfo(relColInfoForEditedEntries);
                }
                if(ZDBSecurityAPI.isAllowed(permission, "CANVUD") && !ZDBSecurityAPI.isAllowed(permission, "VUD_SHOWSELCOLS")){
                    ZDBSecurityAPI.populateAllowedDefColumns(vudDefColsInfoForEditedEntries, permIds, defVUDCols);
                    ZDBSecurityAPI.insertDefVUDColInfo(vudDefColsInfoForEditedEntries);
                }
                // Same precedence as for new entries, but without the view-type condition.
                if(ZDBSecurityAPI.isAllowed(permission, "CANDRILLDOWN") && drillTypeIndex.intValue() == 1 || 
                		drillTypeIndex.intValue() == 2){
                	ZDBSecurityAPI.populateAllowedDefColumns(drillDefColsInfoForEditedEntries, permIds, defDrillCols);
                	ZDBSecurityAPI.insertDefDrillColInfo(drillDefColsInfoForEditedEntries);
                }
                //Added for ZR sharing
                if(isClientAPI){
            		JSONObject sharedInfo = new JSONObject(req.getParam("SHAREINFO"));
            		JSONArray columnIds = sharedInfo!=null?sharedInfo.getJSONArray("sharedColumnIds"):null;
            		if(columnIds != null){
            			ZRColumnShareUtil.setSharedColumnsForViewPermissions(permIds, columnIds, dbId, objIds[0], req);
            		}
            	}
            }else{
                List permIdsToDel = ZDBSecurityAPI.getPermIdsForCriteria(toBeEditedEntriesStr);
                ZDBSecurityAPI.deletePermIdForVUDColsRows(permIdsToDel);
                ZDBSecurityAPI.deletePermIdForDrillColsRows(permIdsToDel);
                List<Object[]> vudDefColsInfoForEditedEntries = new ArrayList<Object[]>();
                List<Object[]> drillDefColsInfoForEditedEntries = new ArrayList<Object[]>();
                if(ZDBSecurityAPI.isAllowed(permission, "CANVUD") && !ZDBSecurityAPI.isAllowed(permission, "VUD_SHOWSELCOLS")){
                    ZDBSecurityAPI.populateAllowedDefColumns(vudDefColsInfoForEditedEntries, permIdsToDel, defVUDCols);
                    ZDBSecurityAPI.insertDefVUDColInfo(vudDefColsInfoForEditedEntries);
                }
                if(ZDBSecurityAPI.isAllowed(permission, "CANDRILLDOWN")){
                	ZDBSecurityAPI.populateAllowedDefColumns(drillDefColsInfoForEditedEntries, permIdsToDel, defDrillCols);
                	// Inserted only when population found at least one row.
                	if(drillDefColsInfoForEditedEntries.size()>0)
                		ZDBSecurityAPI.insertDefDrillColInfo(drillDefColsInfoForEditedEntries);
                }
                // A reference test, which works because the variable is either still the literal
                // it was declared with or a new string built by concatenation.
                if(toBeEditedEntriesForColStr != ""){  //No I18N
                    List permIdsToDelForColShare = ZDBSecurityAPI.getPermIdsForCriteria(toBeEditedEntriesForColStr);
                    //Delete old permission for the coloumn share and reset
                    ZRColumnShareUtil.removeExistingSharedColIds(permIdsToDelForColShare,dbId);
                }
            }
        }
        // allEntries holds the object id of every new and edited entry, repeated once per group.
        // Two groups and one object give [id, id].
        Object[][] args = { { "SHAREWITHGROUP", true },
			 			{ "MODTIME", System.currentTimeMillis() },
             			{ "OBJIDS", allEntries }
                            };
        SQLQueryAPI.executeUpdate("ZDBUpdateGrpPermForObjs", args, new RptSQLAdapter(dbId));
        ZDBCacheAPI.setConfigModified( objIds, req );
        // Besides the shared objects, views that depend on them are marked modified too.
        ZDBCacheAPI.setConfigModifiedForAffectedViews( ArrayUtils.toPrimitive( objIds ), req, dbId );
        ArrayList<String> userIds = new ArrayList<String>();
        for(int i=0;i<gIds.length;i++){
            ZDBGroup group = getGroupDetails(dbId,gIds[i],req );
            userIds.addAll(group.getMembersEmail());
            }
        String [] emailIds = new String[userIds.size()];
        for(int i=0;i<userIds.size();i++){
            emailIds[i] = userIds.get(i);
        }
        ZDBCacheAPI.setDBConfigModified(dbId);
        // Group names go to the activity log only when the request carries a log object.
        // AUDITRULEOBJ is then read without a null check, and the names are comma-joined, as in
        // "Sales,Ops".
        if(req.getAttribute("ACTIVITYLOGINFOOBJ") != null){
            ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
            ZRAuditRule auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
            activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "GROUPNAMES", grpNamesBuffer);
        }
    }
   

    /**
     * Returns the first cached group whose name matches ignoring case, or null.
     */
    public static Long getGroupIdByGroupName(Long dbId, String groupName, ZDBRequest req) throws Exception
    {
        ArrayList<ZDBGroup> groups = getGroupsDetail( dbId , req);
        
        for(int i = 0; i < groups.size(); i++)
        {
            
                ZDBGroup g = groups.get(i);
                if(groupName.equalsIgnoreCase(g.getName()))
                {
                    return g.getId();
                }
            
        }
        return null;
    }
    
    /**
     * Returns the name of the cached group with an equal id, or null.
     */
    public static String getGroupNameByGroupId(Long dbId, Long id, ZDBRequest req) throws Exception
    {
        ArrayList<ZDBGroup> groups = getGroupsDetail( dbId , req);
        
        for(int i = 0; i < groups.size(); i++)
        {
            
                ZDBGroup g = groups.get(i);
                if(id.equals(g.getId()))
                {
                    return g.getName();
                }
            
        }
        return null;
    }
    /**
     * Reads the group list from the cached DBConfig rather than querying the store.
     */
    public static ArrayList<ZDBGroup> getGroupsDetail(Long dbId, ZDBRequest req) throws Exception{
        DBConfig dbconfig=ZDBCacheAPI.getDBConfig(dbId, req);
        return dbconfig.getGroupsDetail();
    }
    /** As getGroupsDetailFromDB(dbId, ownerZUID); the groups are read from the one metadata store whatever the org. */
    public static ArrayList<ZDBGroup> getGroupsDetailFromDB(Long dbId, Long ownerZUID, long zsoId) throws Exception
    {
        return getGroupsDetailFromDB(dbId, ownerZUID);
    }

    /**
     * The query returns one row per member, with the group columns repeated on each row. hm keeps
     * one ZDBGroup per id, built from the first row seen. Each row with a non-null ZUID and email
     * adds that member. zdbg keeps groups in the order first seen, so a group without members is
     * still listed once.
     */
    public static ArrayList<ZDBGroup> getGroupsDetailFromDB( Long dbId, Long ownerZUID) throws Exception
    {
        HashMap<Long,ZDBGroup> hm = new HashMap<Long,ZDBGroup>();
        ArrayList<ZDBGroup> zdbg = new ArrayList<ZDBGroup>();

        String sql = SQLQueryAPI.getSQLString( "GetGroupDetailsMembers" , new Object[][]{{"DBID",dbId},{"OWNERZUID", ownerZUID}});
        List groupDetails = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
        for (int i = 0; i < groupDetails.size(); i++)
        {
            Object[] groupDetail = (Object[]) groupDetails.get(i);
            Long ID = (Long)groupDetail[0];
            if(!hm.containsKey(ID))
            {
                String name = (String)groupDetail[1];
                Long ownerZuid = (Long)groupDetail[2];
                String description = (String)groupDetail[3];
                // The parameter is overwritten with the row's dbId, which is then used for the
                // view count and the ZDBGroup.
                dbId = (Long)groupDetail[4];
                Boolean isGlobal = (Boolean)groupDetail[5];
                Long addedTime =   (Long) groupDetail[6];
                // One extra query per group, counting the object rows shared with it.
                int viewCount = getObjectsSharedWithGroup(dbId,ID).size();
                ZDBGroup g =new ZDBGroup(ID, name, ownerZuid, description, dbId, isGlobal, addedTime,viewCount,(String)groupDetail[9]);
                hm.put(ID, g);
            }
            ZDBGroup g = hm.get(ID);
            if(groupDetail[7] != null && (String)groupDetail[8]!=null)
            {
                Long zuId = (Long)groupDetail[7];
                String email = (String)groupDetail[8];
                // A ZUID of -10 keeps the stored email. Any other ZUID is resolved to its current
                // email, and an empty result falls back to the stored one.
                if(zuId != (long)-10){
                	try {
                		email = ZDBZIDUtil.getEmailIdFromZUID(zuId);
                		if(email == null || "".equals(email)) {
                			email = (String)groupDetail[8];
                		}
                    // If the lookup throws, the member is left out of the all-members list only.
                    // Its ZUID and stored email are still added below.
                    g.getAllMemberEmailIds().add(email);
					} catch (Exception e) {
						logger.log(Level.SEVERE, "ZDBGroupAPI.getGroupsDetailFromDB: Fetching EmailId failed for the ZUID {0} ", zuId);
					}
                }
                else{
                    g.getAllMemberEmailIds().add(email);
                }
                g.getMembersZUID().add(zuId);
                g.setMembersEmail().add(email);
                // Groups member emails by the row's ZAID, and a list is created the first time a
                // ZAID appears. Rows (-1,a), (-1,b), (d1,c) give {"-1":[a,b], "d1":[c]}.
                if(g.zaidVsEmailId.containsKey((String)groupDetail[9])){
                    if((String)groupDetail[8]!=null){
                        (g.zaidVsEmailId.get((String)groupDetail[9])).add(email);
                    }
                    
                }
                else{
                    ArrayList<String> value = new ArrayList<String>();
                    value.add(email);
                    g.zaidVsEmailId.put((String)groupDetail[9], value);
                }
            }
            // A linear check, so a group reached by several member rows is added once.
            if(!zdbg.contains(g))
            {
                zdbg.add(g);
            }
        }
        return zdbg;
    }
       
    public static ZDBGroup getGroupDetails(Long dbId, Long gId, ZDBRequest req) throws Exception
    {
        ArrayList<ZDBGroup> groups = getGroupsDetail(dbId, req);
        for(int i = 0; i < groups.size(); i++){
             ZDBGroup g = groups.get(i);
             Long gi =  g.getId();
            if(gId.equals(gi))
            {
                return g;
            }
        
        }
        
        // Never returns null: an unknown id gives a blank ZDBGroup, so callers cannot detect a
        // missing group with a null check.
        return new ZDBGroup();
    }
    public static ArrayList getIfObjectSharedWithGroup(Long gId, Long objId) throws Exception
    {
        String sql = SQLQueryAPI.getSQLString("IfObjectSharedWithGroup", new Object[][]{{"GROUPID", gId},{"OBJID",objId}});
        ArrayList id = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objId));
        return id;
    }
    
    public static ArrayList getGroupsSharedWithObject(Long objId) throws Exception
    {        
        String sql = SQLQueryAPI.getSQLString("GroupsSharedWithObject", new Object[][]{{"OBJID",objId}});
        return SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(objId));
    }
    
    public static boolean ifViewSharedWithGroup(Long dbId, Long objId, ZDBRequest req) throws Exception
    {
        String sql = SQLQueryAPI.getSQLString("ZDBViewSharedToGroup",new Object[][]{{"DBID",dbId},{"OBJID", objId}});
        List groupIds = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(objId));
        // True when at least one group id row comes back for the object in this workspace.
        return !(groupIds.size() == 0);
    }
    
    public static List getObjectsSharedWithGroup(Long dbId, Long gId)throws Exception{
        String sqlStr = SQLQueryAPI.getSQLString("GETOBJECTSSHAREDTOGRP",new Object[][] { { "GID", gId } });
        // Returns one array per shared object. getGroupsDetailFromDB uses the list's size as the
        // group's view count.
        List objIds= SQLQueryAPI.getAsListOfArray(sqlStr,new RptSQLAdapter(dbId));
        return objIds;
    }
    
    public static long[] getObjIdsSharedWithGroup(Long dbId,Long grpId)throws Exception {
        String sqlString = SQLQueryAPI.getSQLString("GETOBJIDSSHAREDTOGROUP", new Object[][]{{"GRPID",grpId}});
        ArrayList result=SQLQueryAPI.getAsList(sqlString, 1, new RptSQLAdapter(dbId));
        // Guava's Longs.toArray throws NullPointerException if any id in the result is null.
        return Longs.toArray(result);
    }

    /**
     * True only when the row count equals objIds.size(). For [5,6], rows for both give true and a
     * row for 5 alone gives false. Duplicate ids in objIds would make the counts differ.
     */
    public static boolean ifGroupSharedWithObjects(Long dbId, Long gId, ArrayList<Long> objIds) throws Exception
    {
        String sqlStr = SQLQueryAPI.getSQLString("IFGROUPSSHAREDWITHOBJECTS",new Object[][] { { "GID", gId },{"OBJID", objIds} });
        List objectIdsShared = SQLQueryAPI.getAsListOfArray(sqlStr,new RptSQLAdapter(dbId));
        if(objectIdsShared.size() == objIds.size())
        {
            return true;
        }
        return false;
    }
   
    /**
     * Lists the owner ZUID of each cached group the requester belongs to. One owner of several
     * such groups appears once per group.
     */
    public static ArrayList<Long> getOwnerZuidOfGroup( Long dbId,ZDBRequest req) throws Exception{
        ArrayList<Long> ownerZuid = new ArrayList<Long>();
        Long zuid = req.getZUID();
        ArrayList<ZDBGroup> groups = getGroupsDetail(dbId, req);
        for(int i = 0; i < groups.size(); i++){
            ZDBGroup g = groups.get(i);
            if(g.getMembersZUID().contains(zuid)){
                ownerZuid.add(g.getOwnerZuid());
            }
        }
        return ownerZuid;
    }

    /**
     * Returns the groups the requester may share these objects back to. Each object needs at least
     * one parent view, and a null parent throws throwNotAuthorized. Only candidate groups already
     * shared with every distinct parent id are kept.
     */
    public static ArrayList<ZDBGroup> getGroupsForSharingBackToGroup(Long dbId, long[] objIds, ZDBRequest req) throws Exception {
        ArrayList<Long> parentIds = new ArrayList<Long>();
        for(int i=0 ; i < objIds.length ; i++) {
            ViewConfig vc = ZDBCacheAPI.getConfig(objIds[i], req);
            List parentViewIds = vc.getParentViewIds();
            if(parentViewIds.size() == 0){
                    ZDBCommonExceptionAPI.throwNotAuthorized( " to share the view / report"," "+I18NAPI.get( req ).f( "zrpt.security.dbowner.permission_operation", "SHARE" ));
            }
            for(int j=0; j<parentViewIds.size(); j++){
                    Long parentViewId = (Long) parentViewIds.get(j);
                    if(parentViewId == null) {
                            ZDBCommonExceptionAPI.throwNotAuthorized( " to share the view / report"," "+I18NAPI.get( req ).f( "zrpt.security.dbowner.permission_operation", "SHARE" ));
                    }else if (!parentIds.contains(parentViewId)){
                            parentIds.add(parentViewId);
                    }
            }
        }
        String sql = SQLQueryAPI.getSQLString("GETGROUPSFORSHARINGBACKTOGROUP", new Object[][] { { "MemberZUID", req.getZUID() }, {"DBID", dbId}, {"OBJID", parentIds} });
        List groupDetails = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbId));
        ArrayList<ZDBGroup> groupInfo = new ArrayList<ZDBGroup>();
        for(int j = 0; j < groupDetails.size(); j++)
        {
            if(ifGroupSharedWithObjects(dbId, (Long) groupDetails.get(j), parentIds)){
                ZDBGroup group = getGroupDetails(dbId, (Long) groupDetails.get(j), req);
                groupInfo.add(group);
            }
        }
        return groupInfo;
    }

    // A client portal admin gets a product name placeholder
    public static String getSorryMailSubject( String dbName,String action, ZDBRequest req,boolean isDomainAdmin ) throws Exception{
            String subject = "";
            ZDBDomainMap dm = req.getDomainMap();
            String productName = dm.getProductName(req);
            // A client portal admin gets a literal placeholder for the product name, not the
            // resolved one.
            if(isDomainAdmin){
                productName = "{{product_name}}";// No i18N
            }
            String groupName="";
            if(dm.isPluginDomain()){
                // On a plugin domain, the group name comes from the DBID and GROUPID request
                // params. When they are absent, the lookup runs with id 0.
                groupName=getGroupNameByGroupId(req.getLongParam("DBID", 0L), req.getLongParam("GROUPID", 0L), null);
            }

            subject = dm.getMailContent(req, "zrpt.mailnotsend.subject",dbName,productName,groupName);

            return subject;
    }

    /**
     * Builds the sorry message from the mail template. The arguments are the workspace name, the
     * caller's email, the product name, the group name and the full name from ZDBSecurityAPI.
     */
    public static String getSorryMailMessage( String dbName, String emailId, String action, ZDBRequest req,boolean isDomainAdmin ) throws Exception{
            String message = "";
            ZDBDomainMap dm = req.getDomainMap();
            String productName = dm.getProductName(req);
            if(isDomainAdmin){
                productName = "{{product_name}}";// No i18N
            }
            String groupName="";
            if(dm.isPluginDomain()){
                groupName=getGroupNameByGroupId(req.getLongParam("DBID", 0L), req.getLongParam("GROUPID", 0L), null);
            }

            message = dm.getMailContent(req,"zrpt.mailnotsend.addgrpusr.msg",dbName,emailId,productName,groupName,ZDBSecurityAPI.getFullName());

            return message;
    }
    
    /**
     * True when the cached group list of the workspace holds a group with this id.
     */
    public static boolean validateIfGroupInDB( Long dbId, Long gId, ZDBRequest req ) throws Exception
    {
       ArrayList<ZDBGroup> g = getGroupsDetail( dbId , req );
        for(int i=0;i<g.size();i++)
        {
            ZDBGroup group = g.get(i) ;
            if(gId.equals(group.getId()))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A null zaId means "-1". Groups with any other ZAID are removed from a clone, so the cached
     * list is left unchanged.
     */
    public static ArrayList<ZDBGroup> getGroupsForDomain(Long dbId, String zaId, ZDBRequest req) throws Exception{
        if(zaId==null){
            zaId = "-1";
        }
        ArrayList<ZDBGroup> group1 = getGroupsDetail(dbId, req);
        ArrayList<ZDBGroup> group = (ArrayList<ZDBGroup>)group1.clone();

        for(int i=0; i<group1.size(); i++){
            ZDBGroup g = group1.get(i);
            if(!g.getGroupsZAID().equals(zaId))
            {
                group.remove(g);
            }

            }

        return group;
    }
    
    /**
     * Groups owned by any ZUID in removedUserList, bound as OWNERZUIDS, are handed to the
     * requesting user.
     */
    public static void changeOwnershipToAdminForGroupsCreated(Long dbId,ArrayList removedUserList,ZDBRequest req)throws Exception{
        Long adminZuid=req.getZUID();
        String sql = SQLQueryAPI.getSQLString("ChangeGroupOwnerShip", new Object[][]{{"ADMINZUID",adminZuid},{"OWNERZUIDS",removedUserList}});
        SQLQueryAPI.execute(sql,new RptSQLAdapter(dbId));
    }
    
    /**
     * Each id from the query is resolved through the cache, so an id missing there comes back as a
     * blank ZDBGroup.
     */
    public static ArrayList<ZDBGroup> getGroupsToWhichShareUserCanShare(Long objId, ZDBRequest req,Long dbId) throws Exception
    {
        String sql = SQLQueryAPI.getSQLString("GETGROUPDETAILSFORSHAREDUSER", new Object[][] { { "MemberZUID", req.getZUID() },{"DBID",dbId}, {"OBJID",objId} });
        List groupDetails = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbId));
        ArrayList<ZDBGroup> groupInfo = new ArrayList<ZDBGroup>();
        for(int i = 0; i < groupDetails.size(); i++)
        {
            ZDBGroup group = getGroupDetails(dbId, (Long) groupDetails.get(i), req);
            groupInfo.add(group);
        }
        return groupInfo;
    }
   
    public static void deletePermissionsOnGrpMemberRemoval(Long gId,ArrayList <Long> removedUsers,Long dbId) throws Exception
    {
        // Deletes the group's permission rows for the listed member ZUIDs, which here may include
        // the -999 placeholder.
        SQLQueryAPI.executeUpdate("DeletePermissionsOnRemovingGroupMember", new Object[][] { { "GROUPID", gId }, {"MembersZUID", removedUsers} }, new RptSQLAdapter(dbId));
    }
    
     public static void updateSharePermissionToAdminForRemovedDbowners
            (ArrayList users,Long dbId,ZDBRequest req) throws Exception{
                 // SHAREDBY on the group share entries of these objects becomes the workspace
                 // owner's ZUID.
                 Long[] objIds = getRemovedUserObjIds(users, dbId);
                 SQLQueryAPI.executeUpdate("ZDBUpdateSharedByToOwnerForGroupEntries",
                 new Object[][] { { "OBJIDS", objIds },{"SHAREDBY",ZDBSecurityAPI.getDBOwnerZUID(dbId, req)} },new RptSQLAdapter(dbId));
     }
     private static Long[] getRemovedUserObjIds(ArrayList users,Long dbId) throws Exception{
          String sql = SQLQueryAPI.getSQLString("ZDBGetRemovedUserObjIds",new Object[][] { { "DBID", dbId },{"ZUIDS",users} });
          ArrayList objIdsList =SQLQueryAPI.getAsList(sql, 1, null);
          Long[] objIds = (Long[]) objIdsList.toArray(new Long[objIdsList.size()]);
          // With no objects found, a single -999 id is returned, so OBJIDS is never an empty list.
          if(objIds.length==0){
              Long[] objId ={-999L};
              return objId;
          }
          return objIds;
    }

    /**
     * Checks the cached group list; the match ignores case.
     */
    public static boolean isGroupExists(String groupName, Long dbId, ZDBRequest req) throws Exception {
        ArrayList<ZDBGroup> groupDetails = getGroupsDetail(dbId, req);
		for(int i = 0; i < groupDetails.size(); i++) {
            if(groupName.equalsIgnoreCase(groupDetails.get(i).getName())) {
				return true;
			}
		}
		return false;
    }

    public static String getNextGroupName(Long dbId, ZDBRequest req) throws Exception {
        // The prefix is the localized group word plus "-". PREFIXNAMELENGTH is one past its
        // length: "Group-" would give 7.
        String prefix = I18NAPI.getValForRequest(req, "zrpt.multigroup.group")+"-";
        Object result = SQLQueryAPI.getFirstValue(SQLQueryAPI.getSQLString("ZDBGetNextGroupName", new Object[][]{{"DBID", dbId}, {"PREFIXNAME", prefix}, {"PREFIXNAMELENGTH",prefix.length()+1}}, true), null);
        // With no result the suffix is 1. Otherwise it is the number the query returns, so a
        // result of 4 with prefix "Group-" gives "Group-4".
        return prefix + (result != null ? ((Number) result).intValue() : 1);
    }
    
    // MultiSelect Group
    public static JSONObject getSchNameRelatedToGroups(Long[] grpIds, Long dbId)throws Exception 
    {
    	String sql = SQLQueryAPI.getSQLString("GetZDBSchNameRelatedToGrps", new Object[][]{{"GROUPIDS", grpIds}, {"DBID", dbId}});
    	ArrayList<Object []> groupSchdNameList =SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
    	JSONObject resultObj = new JSONObject();
    	for(Object[]objArray : groupSchdNameList)
    	{
    		String groupId = objArray[0].toString();
    		String schName = objArray[1].toString();
    		if(resultObj.has(groupId))
    		{
    			resultObj.getJSONArray(groupId).put(schName); 
    		}
    		else
    		{
    			resultObj.put(groupId, new JSONArray().put(schName));
    		}
    	}
    	return resultObj;
    }
}
