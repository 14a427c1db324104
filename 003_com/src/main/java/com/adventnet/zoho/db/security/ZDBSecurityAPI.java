package com.adventnet.zoho.db.security;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;

public class ZDBSecurityAPI {
    /** The slot of each operation in a permission array (see ZDBPermissionsHandler). */
    private static final Map<String, Integer> PERM_INDEX = new HashMap<String, Integer>();
    static {
        String[] ops = {"CANREAD", "CANEXPORT", "CANVUD", "CANADD", "CANMODIFY", "CANDELETE", "CANDELETEALL", "CANAPPENDIMPORT", // No I18N
            "CANUPDATEIMPORT", "CANTRUNCATEIMPORT", "CANDELUPDATEADDIMPORT", "CANSHARE", "VUD_SHOWSELCOLS", "CANDRILLDOWN", "ALLOWDISCUSSION"}; // No I18N
        for (int i = 0; i < ops.length; i++) {
            PERM_INDEX.put(ops[i], i);
        }
    }

    public static final String SHAREINFONAMESPACEZSOID = "SHAREINFONAMESPACEZSOID";

    public static final String SHAREINFONAMESPACE = "SHAREINFONAMESPACE";

    /** The secret shared with each partner service, from the setting zdb.service.secret.SERVICE. */
    public static final Map<String, String> SECRET_KEY = new HashMap<String, String>() {
        @Override
        public String get(Object service) {
            return ZDBGlobalSettings.get("zdb.service.secret." + service); // No I18N
        }

        @Override
        public boolean containsKey(Object service) {
            return get(service) != null;
        }
    };

    public static void accountTakeOver(Long id, Long id1) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.accountTakeOver not written yet");
    }

    public static void accountTakeOver(Long id, Long id1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.accountTakeOver not written yet");
    }

    public static boolean canRedirectDomainRequest(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.canRedirectDomainRequest not written yet");
    }

    public static void changeAlertOwnerShip(Long id, ArrayList arrayList, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.changeAlertOwnerShip not written yet");
    }

    public static void changeOwnerShipToAdmin(Long[] longs0, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.changeOwnerShipToAdmin not written yet");
    }

    public static void changeOwnershipToAdminForRemovedUserViews(ArrayList arrayList, Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.changeOwnershipToAdminForRemovedUserViews not written yet");
    }

    /** Throws when the view is already shared to the user by the signed-in user. */
    public static void checkAndThrowIfAlreadySharedToUser(long objId, long sharedToZuid, String emailId, String operation, ZDBRequest request) throws Exception {
        checkAndThrowIfAlreadySharedToUser(objId, sharedToZuid, emailId, operation, request, null);
    }

    public static void checkAndThrowIfAlreadySharedToUser(long objId, long sharedToZuid, String emailId, String operation, ZDBRequest request, String zaId) throws Exception {
        if (isAlreadySharedBySameUser(objId, sharedToZuid, emailId, operation, request, zaId)) {
            throw new ZDBException(ZDBSecurityErrorCodes.ALREADY_SHARED_TO_USER, new Object[] {emailId}, null);
        }
    }

    public static void checkAndThrowIfConfModNotAllowed(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.checkAndThrowIfConfModNotAllowed not written yet");
    }

    public static void checkAndThrowIfCrNotValid(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.checkAndThrowIfCrNotValid not written yet");
    }

    public static void checkAndThrowIfNotTrustedDomainEmailView(String name, ZDBRequest request, boolean flag) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.checkAndThrowIfNotTrustedDomainEmailView not written yet");
    }

    public static void checkAndThrowIfNotTrustedDomainShare(String name, Object obj, boolean flag) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.checkAndThrowIfNotTrustedDomainShare not written yet");
    }

    public static void checkAndThrowIfXSSFound(Long id, String name, String name2) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.checkAndThrowIfXSSFound not written yet");
    }

    public static void checkAndThrowNeedsLoginException() throws ZDBException {
        if (isPublicUser()) {
            throw new ZDBException(ZDBSecurityErrorCodes.NEEDS_LOGIN, null, null);
        }
    }

    public static void checkAndchangeOwnershipToAdmin(Long[] longs0, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.checkAndchangeOwnershipToAdmin not written yet");
    }

    public static void checkCanImportFile(Long id, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.checkCanImportFile not written yet");
    }

    public static void checkIfDBCopyPermitted(Long id, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.checkIfDBCopyPermitted not written yet");
    }

    public static boolean checkIfTrustedDomainForEmailView(String name, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.checkIfTrustedDomainForEmailView not written yet");
    }

    public static boolean checkIfTrustedDomainForPublicAccess(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.checkIfTrustedDomainForPublicAccess not written yet");
    }

    public static boolean checkIfTrustedDomainForPvtLinkAccess(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.checkIfTrustedDomainForPvtLinkAccess not written yet");
    }

    public static void checkNThrowIfPrivateLinkDisabled(String name, ZDBRequest request, long id) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.checkNThrowIfPrivateLinkDisabled not written yet");
    }

    public static void checkNThrowIfPublicSharingDisabled(String name, ZDBRequest request, long id) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.checkNThrowIfPublicSharingDisabled not written yet");
    }

    /** A permission string such as "1$0$1…" as an array. */
    public static int[] convertPermsAsIntArr(String perms, String separator) {
        String[] parts = perms.split(java.util.regex.Pattern.quote(separator));
        int[] arr = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            arr[i] = Integer.parseInt(parts[i].trim());
        }
        return arr;
    }

    public static void deactivatingAdminUsers(ArrayList<Long> arrayList, Object obj, ZDBRequest request, Object obj3) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.deactivatingAdminUsers not written yet");
    }

    public static void deleteChildViewsOnAccessChange(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.deleteChildViewsOnAccessChange not written yet");
    }

    public static void deleteOwnOrganization(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.deleteOwnOrganization not written yet");
    }

    public static void deletePermIdForDrillColsRows(List permIds) throws Exception {
        if (permIds != null && !permIds.isEmpty()) {
            SQLQueryAPI.executeUpdate("ZDBDeleteDrillColsForPermIds", new Object[][] {{"PERMIDS", permIds.toArray()}}, null);
        }
    }

    public static void deletePermIdForVUDColsRows(List permIds) throws Exception {
        if (permIds != null && !permIds.isEmpty()) {
            SQLQueryAPI.executeUpdate("ZDBDeleteVUDColsForPermIds", new Object[][] {{"PERMIDS", permIds.toArray()}}, null);
        }
    }

    public static void deletePermIdRows(List permIds) throws Exception {
        if (permIds != null && !permIds.isEmpty()) {
            SQLQueryAPI.executeUpdate("ZDBDeleteViewPermissions", new Object[][] {{"PERMIDS", permIds.toArray()}}, null);
        }
    }

    public static void deleteRemovedUserSharedByEntries(Long id, ArrayList arrayList, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.deleteRemovedUserSharedByEntries not written yet");
    }

    /** Removes the shares of the view that the signed-in user made. */
    public static void deleteSharedUserSharedView(Long objId, ZDBRequest request) throws Exception {
        SQLQueryAPI.executeUpdate("ZDBDeleteViewPermissionsSharedBy", new Object[][] {{"OBJID", objId}, {"SHAREDBY", request.getZUID()}}, new RptSQLAdapter(objId));
        ZDBCacheAPI.setConfigModified(objId, request);
    }

    public static void deleteUnMatchedEntriesForDB(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.deleteUnMatchedEntriesForDB not written yet");
    }

    public static void editPermissionsForUsers(Long[] longs0, int[] ints1, String name, Boolean flag, ArrayList arrayList, ArrayList arrayList5, Integer num) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.editPermissionsForUsers not written yet");
    }

    public static void editPermissionsForUsers(Long[] longs0, int[] ints1, String name, boolean flag, ArrayList arrayList, ArrayList arrayList5, Integer num, String name7) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.editPermissionsForUsers not written yet");
    }

    public static void editPermissionsForUsersForSharedUser(Long[] longs0, int[] ints1, ArrayList arrayList, ArrayList arrayList3, Integer num) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.editPermissionsForUsersForSharedUser not written yet");
    }

    public static void editPermissionsForUsersForSharedUser(Long[] longs0, int[] ints1, ArrayList arrayList, ArrayList arrayList3, String name, Integer num) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.editPermissionsForUsersForSharedUser not written yet");
    }

    /** The shared users of the database, "a@x.com, b@y.com". */
    public static String fetchSharedUsers(Long dbId, ZDBRequest request) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetSharedUsersOfDB", new Object[][] {{"DBID", dbId}});
        ArrayList emailIds = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbId));
        return ZDBParseUtil.join(emailIds, ',');
    }

    /** Copies the permissions into row i of the table from column start on. */
    public static void fillPermissionArray(Object[][] permInfo, int[] perms, int row, int start) {
        for (int k = 0; k < perms.length; k++) {
            permInfo[row][start + k] = perms[k];
        }
    }

    /** Adds a [permission id, column id] row for each column the criteria uses. */
    public static void fillRelColInfo(List colInfo, Set<Long> cols, Long permId) {
        fillVUDColInfo(colInfo, cols, permId);
    }

    /** Adds a [permission id, column id] row for each default column. */
    public static void fillVUDColInfo(List colInfo, Set defCols, Long permId) {
        for (Object colId : defCols) {
            colInfo.add(new Object[] {permId, colId});
        }
    }

    /** A share entry's permissions ([10] on) as "1$0$1…". */
    public static Object genUserPermStr(Object[] permInfo, ZDBRequest request) {
        int[] perms = new int[ZDBPermissionsHandler.PERMS_COUNT];
        for (int i = 0; i < perms.length && 10 + i < permInfo.length; i++) {
            perms[i] = permInfo[10 + i] == null ? 0 : ((Number) permInfo[10 + i]).intValue();
        }
        return ZDBPermissionsHandler.getPermStringFromArray(perms);
    }

    public static HashMap<Long, List<Object>> getActiveAndInactiveUsers(ArrayList<Long> arrayList) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getActiveAndInactiveUsers not written yet");
    }

    public static HashMap<Long, HashMap<String, ArrayList<String>>> getActiveAndInactiveUsersWithZaid(ArrayList<Long> arrayList) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getActiveAndInactiveUsersWithZaid not written yet");
    }

    public static ArrayList getAdminMemberEmailIds(Long dbId, ZDBRequest request) throws Exception {
        return ZDBCacheAPI.getDBConfig(dbId, request).getAdminMemberEmailIds();
    }

    public static ArrayList<String> getAdminMemberEmailIdsForDomain(Long dbId, String zaId, ZDBRequest request) throws Exception {
        return ZDBCacheAPI.getDBConfig(dbId, request).getAdminMemberEmailIdsForDomain(zaId);
    }

    public static List getAdminMembersZUIDs(Long dbId, ZDBRequest request) throws Exception {
        return ZDBCacheAPI.getDBConfig(dbId, request).getAllAdminMemberZUIDs();
    }

    /** The organizations the user is an admin of. */
    public static ArrayList<Long> getAdminRoleZSOIDListForUser(long zuId, ZDBRequest request) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetAdminOrgsOfUser", new Object[][] {{"ZUID", zuId}});
        return SQLQueryAPI.getAsList(sql, 1, null);
    }

    public static Long[] getAdminUserObjIds(ArrayList arrayList, Long id) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getAdminUserObjIds not written yet");
    }

    /** The admin members of the database by domain id (null for the main domain): ZUIDs or e-mail ids. */
    public static HashMap<String,ArrayList> getAdminUsers(Long dbId, Long ownerZuId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetDBAdminMembers", new Object[][] {{"DBID", dbId}});
        ArrayList<Object[]> rows = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
        HashMap<String, ArrayList> admins = new HashMap<String, ArrayList>();
        for (Object[] row : rows) {
            String zaId = (String) row[0];
            ArrayList members = admins.get(zaId);
            if (members == null) {
                members = new ArrayList();
                admins.put(zaId, members);
            }
            members.add(row[1] != null ? row[1] : row[2]);
        }
        return admins;
    }

    public static List getAllAdminMemberZUIDsList(Long dbId, ZDBRequest request) throws Exception {
        return ZDBCacheAPI.getDBConfig(dbId, request).getAllAdminMemberZUIDs();
    }

    /** The members of each group of the database, by group name. */
    public static HashMap<String, ArrayList> getAllGroupsMember(Long dbId, ZDBRequest request) throws Exception {
        HashMap<String, ArrayList> members = new HashMap<String, ArrayList>();
        for (ZDBGroup group : ZDBCacheAPI.getDBConfig(dbId, request).getGroupsDetail()) {
            members.put(group.getName(), group.getAllMemberEmailIds());
        }
        return members;
    }

    /** The criteria given with the request: the one in RSCONFIG when sent, else ZOHO_CRITERIA. */
    public static String getCriteria(ZDBRequest request) throws Exception {
        if (request.getParam("RSCONFIG") != null) {
            return getDecryptedCriteria(request);
        }
        return request.getParam("ZOHO_CRITERIA");
    }

    /** The user the object is shown for: the signed-in user, else (a visitor of a public view) its owner. */
    public static long getCurrentUserZUID(Long objId, ZDBRequest request) throws Exception {
        if (request.getZUID() > 0) {
            return request.getZUID();
        }
        return ((Number) ZDBCacheAPI.getConfig(objId, request).viewDet[11]).longValue();
    }

    /** The e-mail ids of the database's owners. */
    public static ArrayList getCurrentUsersAsAvailableZUIDEmailIdList(Long dbId, ZDBRequest request) throws Exception {
        ArrayList emailIds = new ArrayList();
        for (Long zuId : getDBOwnersZUIDs(dbId, request)) {
            emailIds.add(ZDBZIDUtil.getEmailIdFromZUID(zuId));
        }
        return emailIds;
    }

    public static ArrayList getCurrentUsersZUIDs(Long dbId, ZDBRequest request) throws Exception {
        return getDBOwnersZUIDs(dbId, request);
    }

    public static String getDBOwnerEmailId(Long dbId, ZDBRequest request) throws Exception {
        return ZDBCacheAPI.getDBConfig(dbId, request).getOwnerEmailId();
    }

    public static long getDBOwnerZUID(Long dbId, ZDBRequest request) throws Exception {
        return ZDBCacheAPI.getDBConfig(dbId, request).getDBOwnerZuId();
    }

    /** [0] the owner of the object's database, [1] the object's status, read without the config cache. */
    public static Object[] getDBOwnerZuIdAndObjIdStatusWithoutUsingConfig(Long objId, Object unused) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetDBOwnerAndObjStatus", new Object[][] {{"OBJID", objId}});
        return SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(objId));
    }

    /** The owner followed by the admin members of the database. */
    public static ArrayList<Long> getDBOwnersZUIDs(Long dbId, ZDBRequest request) throws Exception {
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, request);
        ArrayList<Long> zuIds = new ArrayList<Long>();
        zuIds.add(dbConfig.getDBOwnerZuId());
        for (Object zuId : dbConfig.getAllAdminMemberZUIDs()) {
            Long id = ((Number) zuId).longValue();
            if (!zuIds.contains(id)) {
                zuIds.add(id);
            }
        }
        return zuIds;
    }

    public static String getDecryptedCriteria(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getDecryptedCriteria not written yet");
    }

    /** The domain the request came to, else the configured default one. */
    public static String getDefaultDomainName(ZDBRequest request) {
        return ZDBGlobalSettings.get("zdb.default.domain", request.getDomainName()); // No I18N
    }

    public static HashMap<String,String[]> getDomainVsUsersList(String[] stringArr, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getDomainVsUsersList not written yet");
    }

    public static HashMap<String, String[]> getDomainVsUsersList(String[] stringArr, ZDBRequest request, Long id) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getDomainVsUsersList not written yet");
    }

    public static HashMap<String,Long[]> getDomainVsZUIDsList(String[] stringArr, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getDomainVsZUIDsList not written yet");
    }

    public static String getEmailId() {
        User user = IAMUtil.getCurrentUser();
        return user != null ? user.getPrimaryEmail() : null;
    }

    /** ZUIDs in the list become e-mail ids; e-mail ids stay. */
    public static ArrayList getEmailIdsFromEmailIdZUIDList(ArrayList members) throws Exception {
        ArrayList emailIds = new ArrayList();
        for (Object member : members) {
            emailIds.add(member instanceof Number ? ZDBZIDUtil.getEmailIdFromZUID(((Number) member).longValue()) : member);
        }
        return emailIds;
    }

    public static ArrayList getEmailIdsFromEmailIdZUIDListForDomainUsers(ArrayList members, String zaId) throws Exception {
        ArrayList emailIds = new ArrayList();
        for (Object member : members) {
            emailIds.add(member instanceof Number ? ZDBZIDUtil.getEmailIdFromZUID(((Number) member).longValue(), null, true) : member);
        }
        return emailIds;
    }

    public static Object getFirstName() {
        User user = IAMUtil.getCurrentUser();
        return user != null ? user.getFirstName() : null;
    }

    public static String getFullName() {
        User user = IAMUtil.getCurrentUser();
        return user != null ? user.getFullName() : null;
    }

    public static ArrayList getGroupMemberEmailIds(Long dbId, ZDBRequest request) throws Exception {
        return ZDBCacheAPI.getDBConfig(dbId, request).getGroupMemberEmailIds();
    }

    /** The integrations whose views are shared without the share permission (setting zdb.integ.services.skip.share.perm). */
    public static List<String> getIntegServicesSkippingSharePermission() {
        return settingList("zdb.integ.services.skip.share.perm"); // No I18N
    }

    public static ArrayList getNonExistingSharedUsersForDB(Long id, ArrayList arrayList, ArrayList arrayList2, String[] stringArr) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getNonExistingSharedUsersForDB not written yet");
    }

    public static ArrayList getNonExistingSharedUsersForDB(Long id, ArrayList arrayList, ArrayList arrayList2, String[] stringArr, String name) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getNonExistingSharedUsersForDB not written yet");
    }

    public static ArrayList<Long> getOrgAdminMembers(Long zsoId, ZDBRequest request) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetOrgAdminMembers", new Object[][] {{"ZSOID", zsoId}});
        return SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(String.valueOf(zsoId)));
    }

    public static ArrayList<String> getOrgAdminMembersEmailIdList(Long zsoId, ZDBRequest request) throws Exception {
        ArrayList<String> emailIds = new ArrayList<String>();
        for (Long zuId : getOrgAdminMembers(zsoId, request)) {
            emailIds.add(ZDBZIDUtil.getEmailIdFromZUID(zuId));
        }
        return emailIds;
    }

    /** The ids of the permission rows that the given criteria (over ZDBViewPermission) selects. */
    public static List getPermIdsForCriteria(String criteria) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetPermIdsForCriteria", new Object[][] {{"CRITERIA", criteria}});
        return SQLQueryAPI.getAsList(sql, 1, null);
    }

    public static Object getPhoneNumber() {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getPhoneNumber not written yet");
    }

    /** The password that guards the view's private link; "-1" when it has none. */
    public static Object getPrivateLinkPassword(Long objId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetPrivateLinkPassword", new Object[][] {{"OBJID", objId}});
        Object pwd = SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(objId));
        return pwd != null ? EARUtil.decrypt(pwd) : "-1";
    }

    public static boolean getPrivatePermLevel(ViewConfig vc, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getPrivatePermLevel not written yet");
    }

    /** The views of the database shared to the public (to -20). */
    public static long getPublicViewCountForDB(Long dbId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBCountPublicViewsOfDB", new Object[][] {{"DBID", dbId}, {"PUBLICZUID", -20L}});
        return count(sql, dbId);
    }

    public static String[] getRSConfigDet(String name, long id, Boolean flag) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getRSConfigDet not written yet");
    }

    public static String[] getRSConfigDet(String name, String name1, long id, Boolean flag) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getRSConfigDet not written yet");
    }

    public static boolean getSFEmbedPermLevel(ZDBRequest request, ViewConfig vc) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getSFEmbedPermLevel not written yet");
    }

    /** The name of this service for the keys shared with other services (setting zdb.ear.common.service). */
    public static String getServiceNameForEARCommonKey() {
        return ZDBGlobalSettings.get("zdb.ear.common.service", "ZohoReports"); // No I18N
    }

    public static void getSharedByInfoForDBAndSetAsAttributes(Long id, String name, HttpServletRequest httpServletRequest, long id3) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getSharedByInfoForDBAndSetAsAttributes not written yet");
    }

    /** The users who shared the view (its share entries' sharedBy). */
    public static ArrayList getSharedByToDeleteViews(Long objId, ZDBRequest request) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetSharedByOfView", new Object[][] {{"OBJID", objId}});
        return SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(objId));
    }

    /** How many databases have a view shared to the user (by ZUID or e-mail id). */
    public static long getSharedDatabasesCountForUser(Long zuId, String emailId) throws Exception {
        Set<Object> dbIds = new HashSet<Object>(getSharedDatabasesForUserZUID(zuId));
        if (emailId != null) {
            dbIds.addAll(getSharedDatabasesForUser(emailId));
        }
        return dbIds.size();
    }

    /** The databases with a view shared to the e-mail id. */
    public static ArrayList getSharedDatabasesForUser(String emailId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetSharedDBsForEmailId", new Object[][] {{"EMAILID", emailId}});
        return SQLQueryAPI.getAsList(sql, 1, null);
    }

    public static ArrayList getSharedDatabasesForUserZUID(Long zuId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetSharedDBsForZUID", new Object[][] {{"ZUID", zuId}});
        return SQLQueryAPI.getAsList(sql, 1, null);
    }

    /** The share entries of the view to groups, by group id. */
    public static HashMap getSharedGroupVsPermissionForView(Long objId, Long dbId, ZDBRequest request) throws Exception {
        return getSharedGroupVsPermissionForView(objId, dbId, request, null);
    }

    /** As above; with groupId given, that group's entries alone. */
    public static HashMap getSharedGroupVsPermissionForView(Long objId, Long dbId, ZDBRequest request, Long groupId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetSharedGroupPermsForView", new Object[][] {{"OBJID", objId}});
        HashMap map = groupRows(SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId)));
        if (groupId != null) {
            map.keySet().retainAll(java.util.Collections.singleton(groupId));
        }
        return map;
    }

    /** The share entries of the view to users, by e-mail id: [e-mail id, ZUID, permissions…] rows. */
    public static HashMap getSharedUsersAndPermissionsForView(Long objId, Long dbId, ZDBRequest request) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetSharedUsersPermsForView", new Object[][] {{"OBJID", objId}});
        return groupRows(SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId)));
    }

    /** The full name, else the e-mail id of the signed-in user. */
    public static Object getUserDisplayName() {
        String name = getFullName();
        return (name != null && name.trim().length() > 0) ? name : getEmailId();
    }

    /** A criterion on a domain id column; the main domain is stored as null. */
    public static String getZAIDCriteria(String colName, String zaId) {
        return getZAIDCriteria(colName, zaId, true);
    }

    public static String getZAIDCriteria(String colName, String zaId, boolean withBrackets) {
        String cri = zaId == null || "_ZOHO".equals(zaId) ? colName + " IS NULL" : colName + " = '" + EscapeUtil.escSplCharsAsSQL(zaId) + "'"; // No I18N
        return withBrackets ? "(" + cri + ")" : cri;
    }

    /** As getZAIDCriteria; a group of the main domain may also be stored with "-1". */
    public static String getZAIDCriteriaForGroups(String colName, String zaId, boolean withBrackets) {
        String cri = zaId == null || "_ZOHO".equals(zaId) ? "(" + colName + " IS NULL OR " + colName + " = '-1')" : colName + " = '" + EscapeUtil.escSplCharsAsSQL(zaId) + "'"; // No I18N
        return withBrackets ? "(" + cri + ")" : cri;
    }

    /** The signed-in user's ZUID; -1 when no one is signed in. */
    public static long getZUID() {
        User user = IAMUtil.getCurrentUser();
        return user != null ? user.getZUID() : -1L;
    }

    public static Object getzaIdvsAllAdminMembers(Long dbId) throws Exception {
        return getAdminUsers(dbId, null);
    }

    public static boolean hasContactImage(Long id) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.hasContactImage not written yet");
    }

    /** The database owners, the view's owner and users given modify permission may change it. */
    public static boolean hasModifyPermission(Long objId, ZDBRequest request) throws Exception {
        return isObjectOwner(objId, request) || isOperationAllowed(objId, request, "CANMODIFY");
    }

    /** Saving a copy needs a signed-in user who may read the view. */
    public static boolean hasSaveAsPermission(Long objId, ZDBRequest request) throws Exception {
        return !isPublicUser() && isOperationAllowed(objId, request, "CANREAD");
    }

    public static void insertDefDrillColInfo(List colInfo) throws Exception {
        if (colInfo != null && !colInfo.isEmpty()) {
            SQLQueryAPI.executeUpdate("ZDBInsertDrillCols", new Object[][] {{"COLINFO", colInfo.toArray(new Object[0][])}}, null);
        }
    }

    public static void insertDefVUDColInfo(List colInfo) throws Exception {
        if (colInfo != null && !colInfo.isEmpty()) {
            SQLQueryAPI.executeUpdate("ZDBInsertVUDCols", new Object[][] {{"COLINFO", colInfo.toArray(new Object[0][])}}, null);
        }
    }

    public static void insertInvolvedColInfo(List colInfo) throws Exception {
        if (colInfo != null && !colInfo.isEmpty()) {
            SQLQueryAPI.executeUpdate("ZDBInsertCriteriaCols", new Object[][] {{"COLINFO", colInfo.toArray(new Object[0][])}}, null);
        }
    }

    /** The user is an active member of the organization of the owner. */
    public static Boolean isActiveUserInOrg(Long ownerZuId, Long zuId, ZDBRequest request) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(ownerZuId, request);
        String sql = SQLQueryAPI.getSQLString("ZDBCountActiveOrgMember", new Object[][] {{"ZSOID", zsoId}, {"ZUID", zuId}});
        return count(sql, String.valueOf(zsoId)) > 0;
    }

    public static boolean isAdminMember(Long dbId, Long zuId, ZDBRequest request) throws Exception {
        for (Object admin : ZDBCacheAPI.getDBConfig(dbId, request).getAllAdminMemberZUIDs()) {
            if (admin != null && ((Number) admin).longValue() == zuId.longValue()) {
                return true;
            }
        }
        return false;
    }

    /** The permission array (see ZDBPermissionsHandler) grants the named operation. */
    public static boolean isAllowed(int[] perms, String operation) {
        Integer index = PERM_INDEX.get(operation);
        if (index == null) {
            throw new IllegalArgumentException("Unknown operation " + operation); // No I18N
        }
        return perms != null && perms.length > index && perms[index] == 1;
    }

    public static boolean isAlreadySharedBySameUser(long objId, long sharedToZuid, String emailId, String operation, ZDBRequest request) throws Exception {
        return isAlreadySharedBySameUser(objId, sharedToZuid, emailId, operation, request, null);
    }

    /** The signed-in user already shared the view to the user (by ZUID or e-mail id, in the domain). */
    public static boolean isAlreadySharedBySameUser(long objId, long sharedToZuid, String emailId, String operation, ZDBRequest request, String zaId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBCountViewSharesByUser", new Object[][] {{"OBJID", objId}, {"SHAREDTO", sharedToZuid}, {"EMAILID", emailId}, {"SHAREDBY", request.getZUID()}, {"ZAIDCRITERIA", getZAIDCriteria("SHAREDTOZAID", zaId)}});
        return count(sql, objId) > 0;
    }

    public static boolean isAnyOperationAllowed(Long objId, ZDBRequest request, String[] operations) throws Exception {
        for (String operation : operations) {
            if (isOperationAllowed(objId, request, operation)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAnyViewSharedInDB(Long dbId, ZDBRequest request) throws Exception {
        return isAnyViewsShared(dbId, request);
    }

    /** Some view of the database is shared to someone. */
    public static boolean isAnyViewsShared(Long dbId, ZDBRequest request) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBCountSharedViewsOfDB", new Object[][] {{"DBID", dbId}});
        return count(sql, dbId) > 0;
    }

    public static Object isBetaCustomer(ZDBRequest request) {
        return inSettingList("zdb.beta.users"); // No I18N
    }

    /** Visitors of public views answer a captcha (setting zdb.public.captcha.enabled). */
    public static Boolean isCaptchaEnabledForView(Long objId) {
        return Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.public.captcha.enabled", "false")); // No I18N
    }

    /** Users may discuss the database's views (database property ALLOW_COMMENTS). */
    public static Object isCommentingEnabled(Long dbId, ZDBRequest request) throws Exception {
        return !"false".equalsIgnoreCase(ZDBCacheAPI.getDBConfig(dbId, request).getDBProp("ALLOW_COMMENTS")); // No I18N
    }

    public static boolean isDBAdminMember(Long dbId, ZDBRequest request) throws Exception {
        return isAdminMember(dbId, request.getZUID(), request);
    }

    public static boolean isDBFeatured(Long dbId, ZDBRequest request) throws Exception {
        return "true".equalsIgnoreCase(ZDBCacheAPI.getDBConfig(dbId, request).getDBProp("zdb.db.featured")); // No I18N
    }

    public static boolean isDBOwner(Long dbId, ZDBRequest request) throws Exception {
        return isUserDBOwner(dbId, request.getZUID(), request);
    }

    /** The signed-in user is the database's owner itself, not one of its admins. */
    public static boolean isDBOwnerAndNotDBAdmin(Long dbId, ZDBRequest request) throws Exception {
        long zuId = request.getZUID();
        return zuId > 0 && ZDBCacheAPI.getDBConfig(dbId, request).getDBOwnerZuId().longValue() == zuId;
    }

    public static boolean isDBOwnerOnViewId(Long objId, ZDBRequest request) throws Exception {
        return isDBOwner(ZDBCacheAPI.getConfig(objId, request).getDBID(), request);
    }

    public static boolean isDBOwnerOrAnyViewsShared(long dbId, ZDBRequest request) throws Exception {
        if (isDBOwner(dbId, request)) {
            return true;
        }
        String[] emailIds = request.getZUID() > 0 ? ZDBZIDUtil.getEmailIdsOfUserFromZUID(request.getZUID(), request, true) : new String[0];
        return isDBSharedToUser(dbId, request.getZUID(), emailIds, request);
    }

    /** Some view of the database is shared to the user's ZUID or one of its e-mail ids. */
    public static boolean isDBSharedToUser(Long dbId, long zuId, String[] emailIds, ZDBRequest request) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBIsDBSharedToUser", new Object[][] {{"DBID", dbId}, {"ZUID", zuId}, {"EMAILIDS", emailIds}});
        Object count = SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbId));
        return count != null && ((Number) count).longValue() > 0;
    }

    public static boolean isDBTemplate(Long dbId, ZDBRequest request) throws Exception {
        return "true".equalsIgnoreCase(ZDBCacheAPI.getDBConfig(dbId, request).getDBProp("zdb.db.template")); // No I18N
    }

    public static boolean isErrorUser() {
        return inSettingList("zdb.error.users"); // No I18N
    }

    public static boolean isFilterCriteriaRefiningEnabled() {
        return Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.filtercriteria.refining.enabled", "true")); // No I18N
    }

    /** The user is a member of one of the database's groups. */
    public static boolean isInGroup(Long dbId, ZDBRequest request) throws Exception {
        String emailId = request.getEmailId();
        long zuId = request.getZUID();
        for (ZDBGroup group : ZDBCacheAPI.getDBConfig(dbId, request).getGroupsDetail()) {
            if (group.getMembersZUID().contains(zuId) || (emailId != null && group.getMembersEmail().contains(emailId))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInternalUser() {
        String emailId = getEmailId();
        return emailId != null && settingList("zdb.internal.domains").contains(emailId.substring(emailId.indexOf('@') + 1).toLowerCase()); // No I18N
    }

    public static Boolean isLogoRebrandedUser(Long id) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isLogoRebrandedUser not written yet");
    }

    public static boolean isMarketingUser() {
        return inSettingList("zdb.marketing.users"); // No I18N
    }

    /** Views may be embedded under another brand (setting zdb.oem.enabled). */
    public static boolean isOEMAllowed(long zuId, ZDBRequest request) {
        return Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.oem.enabled", "false")); // No I18N
    }

    /** The view's owner (viewDet[11]) is the signed-in user. */
    public static boolean isObjectOwner(Long objId, ZDBRequest request) throws Exception {
        return isUserObjectOwner(objId, request.getZUID(), request);
    }

    /** Owners of the database may do everything; others what was shared to them. */
    public static boolean isOperationAllowed(Long objId, ZDBRequest request, String operation) throws Exception {
        if (isDBOwnerOnViewId(objId, request)) {
            return true;
        }
        return isAllowed(ZDBPermissionsHandler.getPermArrForUser(objId, request), operation);
    }

    public static boolean isOperationAllowedForUser(Long objId, long zuId, String operation, ZDBRequest request) throws Exception {
        return isAllowed(ZDBPermissionsHandler.getViewPermissionsForUser(objId, zuId, request), operation);
    }

    public static boolean isOrgAdmin(long zuId, Long zsoId, ZDBRequest request) throws Exception {
        return getOrgAdminMembers(zsoId, request).contains(zuId);
    }

    public static boolean isPrivateLinkSessionAuthenticated(Long id, String name) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isPrivateLinkSessionAuthenticated not written yet");
    }

    /** True when no one is signed in: the request comes from a visitor of a public view. */
    public static boolean isPublicUser() {
        return IAMUtil.getCurrentUser() == null;
    }

    public static Object isROUser(long id, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isROUser not written yet");
    }

    public static boolean isSampleDBUpdateUser() {
        return inSettingList("zdb.sampledb.update.users"); // No I18N
    }

    /** The organization's security controls are on (setting zdb.security.control.enabled). */
    public static boolean isSecurityControlFeatureEnable(String emailId) {
        return Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.security.control.enabled", "true")); // No I18N
    }

    /** The signed-in user owns the object in the trash. */
    public static boolean isTrashObjectOwner(Long objId, ZDBRequest request) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetTrashObjectOwner", new Object[][] {{"OBJID", objId}});
        Object owner = SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(objId));
        return owner != null && ((Number) owner).longValue() == request.getZUID();
    }

    /** The user may see the column of the table: an owner, or the column is among those shared to the user. */
    public static boolean isUserAllowedForColumnPerms(Long tableObjId, Long colId, ZDBRequest request) throws Exception {
        return isDBOwnerOnViewId(tableObjId, request) || ZDBCacheAPI.getConfig(tableObjId, request).getUserViewColIds(request, false).contains(colId);
    }

    /** The user owns the database or is one of its admin members. */
    public static boolean isUserDBOwner(Long dbId, Long zuId, ZDBRequest request) throws Exception {
        if (zuId == null || zuId < 0) {
            return false;
        }
        return ZDBCacheAPI.getDBConfig(dbId, request).getDBOwnerZuId().longValue() == zuId.longValue() || isAdminMember(dbId, zuId, request);
    }

    public static Boolean isUserHavePrivateLinks(Long id) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isUserHavePrivateLinks not written yet");
    }

    /** The user is a member of one of the groups. */
    public static boolean isUserInGroup(Long dbId, Long[] groupIds, ZDBRequest request) throws Exception {
        List<Long> ids = java.util.Arrays.asList(groupIds);
        String emailId = request.getEmailId();
        for (ZDBGroup group : ZDBCacheAPI.getDBConfig(dbId, request).getGroupsDetail()) {
            if (ids.contains(group.getId()) && (group.getMembersZUID().contains(request.getZUID()) || (emailId != null && group.getMembersEmail().contains(emailId)))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isUserObjectOwner(Long objId, Long zuId, ZDBRequest request) throws Exception {
        if (zuId == null || zuId < 0) {
            return false;
        }
        Object owner = ZDBCacheAPI.getConfig(objId, request).viewDet[11];
        return owner != null && ((Number) owner).longValue() == zuId.longValue();
    }

    public static boolean isValidIntegRequest(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isValidIntegRequest not written yet");
    }

    public static boolean isWriteAllowed(Long objId, ZDBRequest request) throws Exception {
        return isAnyOperationAllowed(objId, request, new String[] {"CANADD", "CANMODIFY", "CANDELETE", "CANDELETEALL"});
    }

    public static boolean isZDBAdminUser() {
        return inSettingList("zdb.admin.users"); // No I18N
    }

    public static boolean isZRAdminTools() {
        return inSettingList("zdb.admintools.users"); // No I18N
    }

    public static boolean isZRAnnouncementAdmin() {
        return inSettingList("zdb.announcement.admins"); // No I18N
    }

    public static boolean needsLogin(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.needsLogin not written yet");
    }

    public static boolean needsLoginForNiceURL(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.needsLoginForNiceURL not written yet");
    }

    /** Adds a [permission id, column id] row for each permission and each default column. */
    public static void populateAllowedDefColumns(List colInfo, List permIds, Set defCols) {
        for (Object permId : permIds) {
            fillVUDColInfo(colInfo, defCols, ((Number) permId).longValue());
        }
    }

    public static void populateInvolvedColumns(List colInfo, List permIds, Set<Long> cols) {
        populateAllowedDefColumns(colInfo, permIds, cols);
    }

    public static void reConstructPermissionsOnAccessChange(Long id, String[] stringArr, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.reConstructPermissionsOnAccessChange not written yet");
    }

    /** Removes the shares to the account's groups in all its databases. */
    public static void removeAllGroupPermissionsInAccount(Long ownerZuId, ZDBRequest request) throws Exception {
        SQLQueryAPI.executeUpdate("ZDBDeleteGroupPermissionsOfAccount", new Object[][] {{"OWNERZUID", ownerZuId}}, null);
    }

    /** The criteria list with the given e-mail id left out ("," separated). */
    public static String removeCurrentUserEmailId(String emailIds, String emailId) {
        StringBuilder buf = new StringBuilder();
        for (String id : emailIds.split(",")) {
            if (id.trim().length() > 0 && !id.trim().equalsIgnoreCase(emailId)) {
                if (buf.length() > 0) {
                    buf.append(',');
                }
                buf.append(id.trim());
            }
        }
        return buf.toString();
    }

    /** The signed-in user leaves the database: the shares to the user are removed. */
    public static void removeFromSharedList(Long dbId, ZDBRequest request) throws Exception {
        String[] emailIds = ZDBZIDUtil.getEmailIdsOfUserFromZUID(request.getZUID(), request, true);
        SQLQueryAPI.executeUpdate("ZDBDeleteDBPermissionsOfUser", new Object[][] {{"DBID", dbId}, {"ZUID", request.getZUID()}, {"EMAILIDS", emailIds}}, new RptSQLAdapter(dbId));
        ZDBCacheAPI.setDBConfigModified(dbId, request);
    }

    public static void removeGroupPermissionForDB(Long dbId, Long groupId, ZDBRequest request) throws Exception {
        SQLQueryAPI.executeUpdate("ZDBDeleteDBGroupPermissions", new Object[][] {{"DBID", dbId}, {"GROUPID", groupId}}, new RptSQLAdapter(dbId));
        ZDBCacheAPI.setDBConfigModified(dbId, request);
    }

    public static void removePermissionForNonUsers(Long id, Long id1, boolean flag, boolean flag3, boolean flag4, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.removePermissionForNonUsers not written yet");
    }

    public static void removePrivateLinkPassword(Long objId, ZDBRequest request) throws Exception {
        removePrivateLinkPassword(objId, null, request);
    }

    public static void removePrivateLinkPassword(Long objId, Long dbId, ZDBRequest request) throws Exception {
        validateIfDBOwnerForObject(objId, request, "");
        SQLQueryAPI.executeUpdate("ZDBDeletePrivateLinkPassword", new Object[][] {{"OBJID", objId}}, new RptSQLAdapter(objId));
    }

    /** Removes the private link share (-30) of the database's views. */
    public static void removePrivatePermissionForDB(Long dbId, ZDBRequest request) throws Exception {
        SQLQueryAPI.executeUpdate("ZDBDeleteDBPermissionsSharedTo", new Object[][] {{"DBID", dbId}, {"SHAREDTO", -30L}}, new RptSQLAdapter(dbId));
        ZDBCacheAPI.setDBConfigModified(dbId, request);
    }

    /** Removes the public share (-20) of the database's views. */
    public static void removePublicPermissionForDB(Long dbId, ZDBRequest request) throws Exception {
        SQLQueryAPI.executeUpdate("ZDBDeleteDBPermissionsSharedTo", new Object[][] {{"DBID", dbId}, {"SHAREDTO", -20L}}, new RptSQLAdapter(dbId));
        ZDBCacheAPI.setDBConfigModified(dbId, request);
    }

    /** Removes the shares of the database's views to embedding services (-40). */
    public static void removeSFPermissions(Long dbId, ZDBRequest request) throws Exception {
        SQLQueryAPI.executeUpdate("ZDBDeleteDBPermissionsSharedTo", new Object[][] {{"DBID", dbId}, {"SHAREDTO", -40L}}, new RptSQLAdapter(dbId));
        ZDBCacheAPI.setDBConfigModified(dbId, request);
    }

    /** Removes every share of the database's views to the users (e-mail ids). */
    public static void removeUserPermissionsForDB(Long dbId, String[] emailIds) throws Exception {
        removeUserPermissionsForDB(dbId, emailIds, null);
    }

    public static void removeUserPermissionsForDB(Long dbId, String[] emailIds, String zaId) throws Exception {
        SQLQueryAPI.executeUpdate("ZDBDeleteDBUserPermissions", new Object[][] {{"DBID", dbId}, {"EMAILIDS", emailIds}, {"ZAIDCRITERIA", getZAIDCriteria("SHAREDTOZAID", zaId)}}, new RptSQLAdapter(dbId));
    }

    /** Removes the shares of the view that its owner made. */
    public static void removeViewOwnerPermission(long objId, ZDBRequest request) throws Exception {
        Object owner = ZDBCacheAPI.getConfig(objId, request).viewDet[11];
        SQLQueryAPI.executeUpdate("ZDBDeleteViewPermissionsSharedBy", new Object[][] {{"OBJID", objId}, {"SHAREDBY", owner}}, new RptSQLAdapter(objId));
        ZDBCacheAPI.setConfigModified(objId, request);
    }

    public static void revokeSharedUserPermissions(String name, Long id, ZDBRequest request, Long id3, String name4) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.revokeSharedUserPermissions not written yet");
    }

    public static void revokeUserPermissionForDB(ArrayList arrayList, ArrayList arrayList1, Object obj, ZDBRequest request, Long id, Long id5) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.revokeUserPermissionForDB not written yet");
    }

    public static void setPrivateLinkPassword(Long objId, String password, ZDBRequest request) throws Exception {
        setPrivateLinkPassword(objId, password, null, request);
    }

    /** Stores the private link's password (encrypted). */
    public static void setPrivateLinkPassword(Long objId, String password, Long dbId, ZDBRequest request) throws Exception {
        validateIfDBOwnerForObject(objId, request, "");
        SQLQueryAPI.executeUpdate("ZDBSetPrivateLinkPassword", new Object[][] {{"OBJID", objId}, {"PASSWORD", EARUtil.encrypt(password)}}, new RptSQLAdapter(objId));
    }

    public static void setViewAsReadOnly(long id, Long id1, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.setViewAsReadOnly not written yet");
    }

    /** After how many failed attempts the captcha is shown (setting zdb.captcha.failure.count). */
    public static int showCaptchaOnFailureCount(Long objId) {
        return Integer.parseInt(ZDBGlobalSettings.get("zdb.captcha.failure.count", "3")); // No I18N
    }

    public static void throwEmailIdNotAvailableForZUID(Long zuId) throws ZDBException {
        throw new ZDBException(ZDBSecurityErrorCodes.EMAILID_NOT_AVAILABLE_FOR_ZUID, new Object[] {zuId}, null);
    }

    public static void throwInvalidUser(String emailId) throws ZDBException {
        throw new ZDBException(ZDBSecurityErrorCodes.INVALID_USER, new Object[] {emailId}, null);
    }

    public static void unsubscribeOrganization(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.unsubscribeOrganization not written yet");
    }

    public static void unsubscribeWorkspace(Long id, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.unsubscribeWorkspace not written yet");
    }

    public static void updateZUIDForZDBDBAdminMember(long zuId, String emailId, Long dbId, String zaId) throws Exception {
        updateZUIDFor("ZDBUpdateZUIDForDBAdminMember", zuId, emailId, dbId, zaId); // No I18N
    }

    public static void updateZUIDForZDBDBShareInfo(long zuId, String emailId, String zaId) throws Exception {
        updateZUIDFor("ZDBUpdateZUIDForDBShareInfo", zuId, emailId, null, zaId); // No I18N
    }

    public static void updateZUIDForZDBGroupMembers(long zuId, String emailId, Long dbId, String zaId) throws Exception {
        updateZUIDFor("ZDBUpdateZUIDForGroupMembers", zuId, emailId, dbId, zaId); // No I18N
    }

    public static void updateZUIDForZDBUserList(long zuId, String emailId, Long dbId, String zaId) throws Exception {
        updateZUIDFor("ZDBUpdateZUIDForUserList", zuId, emailId, dbId, zaId); // No I18N
    }

    public static void updateZUIDForZDBViewPermission(long zuId, String emailId, Long dbId, String zaId) throws Exception {
        updateZUIDFor("ZDBUpdateZUIDForViewPermission", zuId, emailId, dbId, zaId); // No I18N
    }

    public static void updateZUIDForZRUserValue(long zuId, String emailId, Long dbId, String zaId) throws Exception {
        updateZUIDFor("ZDBUpdateZUIDForUserValue", zuId, emailId, dbId, zaId); // No I18N
    }

    /** The ids as "1,2,3" after checking that the user owns the database of each (with checkOwner set). */
    public static String validateAndgetObjIdsAsString(long[] objIds, ZDBRequest request, boolean checkOwner) throws Exception {
        StringBuilder buf = new StringBuilder();
        for (long objId : objIds) {
            if (checkOwner) {
                validateIfDBOwnerForObject(objId, request, "");
            }
            buf.append(buf.length() > 0 ? "," : "").append(objId);
        }
        return buf.toString();
    }

    public static void validateIfCanExportViews(Long id, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.validateIfCanExportViews not written yet");
    }

    /** Each view id must be a view of the database the user may share (as an owner or by CANSHARE). */
    public static void validateIfCanShareViews(long[] objIds, ZDBRequest request) throws Exception {
        for (long objId : objIds) {
            if (!isOperationAllowed(objId, request, "CANSHARE")) {
                throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_VIEWS, new Object[] {objId}, null);
            }
        }
    }

    public static void validateIfDBOwner(Long dbId, ZDBRequest request, String operation) throws Exception {
        if (!isDBOwner(dbId, request)) {
            throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[] {operation}, null);
        }
    }

    public static void validateIfDBOwnerAndNotDBAdmin(Long dbId, ZDBRequest request, String operation) throws Exception {
        if (!isDBOwnerAndNotDBAdmin(dbId, request)) {
            throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[] {operation}, null);
        }
    }

    public static void validateIfDBOwnerForObject(Long objId, ZDBRequest request, String operation) throws Exception {
        validateIfDBOwner(ZDBCacheAPI.getConfig(objId, request).getDBID(), request, operation);
    }

    public static void validateIfGroupIdsBelongsToSameDB(Long[] groupIds, Long dbId, ZDBRequest request) throws Exception {
        Set<Long> ids = new HashSet<Long>();
        for (ZDBGroup group : ZDBCacheAPI.getDBConfig(dbId, request).getGroupsDetail()) {
            ids.add(group.getId());
        }
        for (Long groupId : groupIds) {
            if (!ids.contains(groupId)) {
                throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[] {groupId}, null);
            }
        }
    }

    public static void validateIfObjIdBelongsToSameDB(Long objId, Long dbId, ZDBRequest request) throws Exception {
        if (!dbId.equals(ZDBCacheAPI.getConfig(objId, request).getDBID())) {
            throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_VIEWS, new Object[] {objId}, null);
        }
    }

    public static void validateIfObjIdsBelongsToSameDB(long[] objIds, Long dbId, ZDBRequest request) throws Exception {
        for (long objId : objIds) {
            validateIfObjIdBelongsToSameDB(objId, dbId, request);
        }
    }

    /** As validateIfObjIdsBelongsToSameDB; with checkOwner set the user must own the database too. */
    public static void validateIfObjIdsBelongsToSameDB(long[] objIds, Long dbId, ZDBRequest request, boolean checkOwner) throws Exception {
        validateIfObjIdsBelongsToSameDB(objIds, dbId, request);
        if (checkOwner) {
            validateIfDBOwner(dbId, request, "");
        }
    }

    public static void validateIfOperationAllowed(Long objId, ZDBRequest request, String operation, String message) throws Exception {
        if (!isOperationAllowed(objId, request, operation)) {
            throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[] {message}, null);
        }
    }

    public static void validateModifyPermission(Long objId, ZDBRequest request, String message) throws Exception {
        if (!hasModifyPermission(objId, request)) {
            throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[] {message}, null);
        }
    }

    public static void validateandUpdateZduserList(String[] stringArr, Long id, ZDBRequest request, String name) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.validateandUpdateZduserList not written yet");
    }

    private static void updateZUIDFor(String queryName, long zuId, String emailId, Long dbId, String zaId) throws Exception {
        SQLQueryAPI.executeUpdate(queryName, new Object[][] {{"ZUID", zuId}, {"EMAILID", emailId}, {"DBID", dbId}, {"ZAIDCRITERIA", getZAIDCriteria("ZAID", zaId)}}, dbId != null ? new RptSQLAdapter(dbId) : null); // No I18N
    }

    private static long count(String sql, Object nameSpace) throws Exception {
        Object count = SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(nameSpace));
        return count == null ? 0 : ((Number) count).longValue();
    }

    /** The rows grouped by their first value, in their order. */
    private static HashMap groupRows(List<Object[]> rows) {
        HashMap<Object, List<Object[]>> map = new java.util.LinkedHashMap<Object, List<Object[]>>();
        for (Object[] row : rows) {
            List<Object[]> list = map.get(row[0]);
            if (list == null) {
                list = new ArrayList<Object[]>();
                map.put(row[0], list);
            }
            list.add(row);
        }
        return map;
    }

    /** The comma separated values of the setting, lower case. */
    private static List<String> settingList(String setting) {
        List<String> values = new ArrayList<String>();
        for (String v : ZDBGlobalSettings.get(setting, "").split(",")) {
            if (v.trim().length() > 0) {
                values.add(v.trim().toLowerCase());
            }
        }
        return values;
    }

    /** The signed-in user's e-mail id is listed in the setting. */
    private static boolean inSettingList(String setting) {
        String emailId = getEmailId();
        return emailId != null && settingList(setting).contains(emailId.toLowerCase());
    }
}
