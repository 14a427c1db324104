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
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import java.util.HashMap;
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

    public static void checkAndThrowIfAlreadySharedToUser(long id, long id1, String name, String name3, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.checkAndThrowIfAlreadySharedToUser not written yet");
    }

    public static void checkAndThrowIfAlreadySharedToUser(long id, long id1, String name, String name3, ZDBRequest request, String name5) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.checkAndThrowIfAlreadySharedToUser not written yet");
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

    public static void deleteSharedUserSharedView(Long id, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.deleteSharedUserSharedView not written yet");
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

    public static String fetchSharedUsers(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.fetchSharedUsers not written yet");
    }

    /** Copies the permissions into row i of the table from column start on. */
    public static void fillPermissionArray(Object[][] permInfo, int[] perms, int row, int start) {
        for (int k = 0; k < perms.length; k++) {
            permInfo[row][start + k] = perms[k];
        }
    }

    public static void fillRelColInfo(List list, Set<Long> set, Long id) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.fillRelColInfo not written yet");
    }

    /** Adds a [permission id, column id] row for each default column. */
    public static void fillVUDColInfo(List colInfo, Set defCols, Long permId) {
        for (Object colId : defCols) {
            colInfo.add(new Object[] {permId, colId});
        }
    }

    public static Object genUserPermStr(Object[] objectArr, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.genUserPermStr not written yet");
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

    public static ArrayList<String> getAdminMemberEmailIdsForDomain(Long id, String name, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getAdminMemberEmailIdsForDomain not written yet");
    }

    public static List getAdminMembersZUIDs(Long dbId, ZDBRequest request) throws Exception {
        return ZDBCacheAPI.getDBConfig(dbId, request).getAllAdminMemberZUIDs();
    }

    public static ArrayList<Long> getAdminRoleZSOIDListForUser(long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getAdminRoleZSOIDListForUser not written yet");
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

    public static HashMap<String, ArrayList> getAllGroupsMember(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getAllGroupsMember not written yet");
    }

    /** The criteria given with the request: the one in RSCONFIG when sent, else ZOHO_CRITERIA. */
    public static String getCriteria(ZDBRequest request) throws Exception {
        if (request.getParam("RSCONFIG") != null) {
            return getDecryptedCriteria(request);
        }
        return request.getParam("ZOHO_CRITERIA");
    }

    public static long getCurrentUserZUID(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getCurrentUserZUID not written yet");
    }

    public static ArrayList getCurrentUsersAsAvailableZUIDEmailIdList(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getCurrentUsersAsAvailableZUIDEmailIdList not written yet");
    }

    public static ArrayList getCurrentUsersZUIDs(Long id, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getCurrentUsersZUIDs not written yet");
    }

    public static String getDBOwnerEmailId(Long dbId, ZDBRequest request) throws Exception {
        return ZDBCacheAPI.getDBConfig(dbId, request).getOwnerEmailId();
    }

    public static long getDBOwnerZUID(Long dbId, ZDBRequest request) throws Exception {
        return ZDBCacheAPI.getDBConfig(dbId, request).getDBOwnerZuId();
    }

    public static Object[] getDBOwnerZuIdAndObjIdStatusWithoutUsingConfig(Long id, Object obj) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getDBOwnerZuIdAndObjIdStatusWithoutUsingConfig not written yet");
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

    public static void getGroupMemberEmailIds(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getGroupMemberEmailIds not written yet");
    }

    public static List<String> getIntegServicesSkippingSharePermission() {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getIntegServicesSkippingSharePermission not written yet");
    }

    public static ArrayList getNonExistingSharedUsersForDB(Long id, ArrayList arrayList, ArrayList arrayList2, String[] stringArr) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getNonExistingSharedUsersForDB not written yet");
    }

    public static ArrayList getNonExistingSharedUsersForDB(Long id, ArrayList arrayList, ArrayList arrayList2, String[] stringArr, String name) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getNonExistingSharedUsersForDB not written yet");
    }

    public static ArrayList<Long> getOrgAdminMembers(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getOrgAdminMembers not written yet");
    }

    public static ArrayList<String> getOrgAdminMembersEmailIdList(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getOrgAdminMembersEmailIdList not written yet");
    }

    /** The ids of the permission rows that the given criteria (over ZDBViewPermission) selects. */
    public static List getPermIdsForCriteria(String criteria) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetPermIdsForCriteria", new Object[][] {{"CRITERIA", criteria}});
        return SQLQueryAPI.getAsList(sql, 1, null);
    }

    public static Object getPhoneNumber() {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getPhoneNumber not written yet");
    }

    public static Object getPrivateLinkPassword(Long id) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getPrivateLinkPassword not written yet");
    }

    public static boolean getPrivatePermLevel(ViewConfig vc, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getPrivatePermLevel not written yet");
    }

    public static long getPublicViewCountForDB(Long id) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getPublicViewCountForDB not written yet");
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

    public static Object getServiceNameForEARCommonKey() {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getServiceNameForEARCommonKey not written yet");
    }

    public static void getSharedByInfoForDBAndSetAsAttributes(Long id, String name, HttpServletRequest httpServletRequest, long id3) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getSharedByInfoForDBAndSetAsAttributes not written yet");
    }

    public static ArrayList getSharedByToDeleteViews(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getSharedByToDeleteViews not written yet");
    }

    public static boolean getSharedDatabasesCountForUser(Long id, String name) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getSharedDatabasesCountForUser not written yet");
    }

    public static ArrayList getSharedDatabasesForUser(String name) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getSharedDatabasesForUser not written yet");
    }

    public static ArrayList getSharedDatabasesForUserZUID(Long id) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getSharedDatabasesForUserZUID not written yet");
    }

    public static HashMap getSharedGroupVsPermissionForView(Long id, Long id1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getSharedGroupVsPermissionForView not written yet");
    }

    public static HashMap getSharedGroupVsPermissionForView(Long id, Long id1, ZDBRequest request, Long id3) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getSharedGroupVsPermissionForView not written yet");
    }

    public static HashMap getSharedUsersAndPermissionsForView(Long id, Long id1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getSharedUsersAndPermissionsForView not written yet");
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

    public static Object getzaIdvsAllAdminMembers(Long id) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getzaIdvsAllAdminMembers not written yet");
    }

    public static boolean hasContactImage(Long id) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.hasContactImage not written yet");
    }

    /** The database owners, the view's owner and users given modify permission may change it. */
    public static boolean hasModifyPermission(Long objId, ZDBRequest request) throws Exception {
        return isObjectOwner(objId, request) || isOperationAllowed(objId, request, "CANMODIFY");
    }

    public static boolean hasSaveAsPermission(Long id, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.hasSaveAsPermission not written yet");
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

    public static void insertInvolvedColInfo(List list) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.insertInvolvedColInfo not written yet");
    }

    public static Boolean isActiveUserInOrg(Long id, Long id1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isActiveUserInOrg not written yet");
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

    public static boolean isAlreadySharedBySameUser(long id, long id1, String name, String name3, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isAlreadySharedBySameUser not written yet");
    }

    public static boolean isAlreadySharedBySameUser(long id, long id1, String name, String name3, ZDBRequest request, String name5) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isAlreadySharedBySameUser not written yet");
    }

    public static boolean isAnyOperationAllowed(Long objId, ZDBRequest request, String[] operations) throws Exception {
        for (String operation : operations) {
            if (isOperationAllowed(objId, request, operation)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAnyViewSharedInDB(Long id, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isAnyViewSharedInDB not written yet");
    }

    public static boolean isAnyViewsShared(Long id, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isAnyViewsShared not written yet");
    }

    public static Object isBetaCustomer(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isBetaCustomer not written yet");
    }

    public static Boolean isCaptchaEnabledForView(Long id) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isCaptchaEnabledForView not written yet");
    }

    public static Object isCommentingEnabled(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isCommentingEnabled not written yet");
    }

    public static boolean isDBAdminMember(Long dbId, ZDBRequest request) throws Exception {
        return isAdminMember(dbId, request.getZUID(), request);
    }

    public static boolean isDBFeatured(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isDBFeatured not written yet");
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

    public static boolean isDBOwnerOrAnyViewsShared(long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isDBOwnerOrAnyViewsShared not written yet");
    }

    /** Some view of the database is shared to the user's ZUID or one of its e-mail ids. */
    public static boolean isDBSharedToUser(Long dbId, long zuId, String[] emailIds, ZDBRequest request) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBIsDBSharedToUser", new Object[][] {{"DBID", dbId}, {"ZUID", zuId}, {"EMAILIDS", emailIds}});
        Object count = SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbId));
        return count != null && ((Number) count).longValue() > 0;
    }

    public static boolean isDBTemplate(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isDBTemplate not written yet");
    }

    public static boolean isErrorUser() {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isErrorUser not written yet");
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
        throw new UnsupportedOperationException("ZDBSecurityAPI.isInternalUser not written yet");
    }

    public static Boolean isLogoRebrandedUser(Long id) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isLogoRebrandedUser not written yet");
    }

    public static boolean isMarketingUser() {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isMarketingUser not written yet");
    }

    public static boolean isOEMAllowed(long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isOEMAllowed not written yet");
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

    public static boolean isOrgAdmin(long id, Long id1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isOrgAdmin not written yet");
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
        throw new UnsupportedOperationException("ZDBSecurityAPI.isSampleDBUpdateUser not written yet");
    }

    public static boolean isSecurityControlFeatureEnable(String name) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isSecurityControlFeatureEnable not written yet");
    }

    public static boolean isTrashObjectOwner(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isTrashObjectOwner not written yet");
    }

    public static boolean isUserAllowedForColumnPerms(Long id, Long id1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isUserAllowedForColumnPerms not written yet");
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

    public static boolean isUserInGroup(Long id, Long[] longs1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isUserInGroup not written yet");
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
        throw new UnsupportedOperationException("ZDBSecurityAPI.isZDBAdminUser not written yet");
    }

    public static boolean isZRAdminTools() {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isZRAdminTools not written yet");
    }

    public static boolean isZRAnnouncementAdmin() {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isZRAnnouncementAdmin not written yet");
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

    public static void populateInvolvedColumns(List list, List list1, Set<Long> set) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.populateInvolvedColumns not written yet");
    }

    public static void reConstructPermissionsOnAccessChange(Long id, String[] stringArr, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.reConstructPermissionsOnAccessChange not written yet");
    }

    public static void removeAllGroupPermissionsInAccount(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.removeAllGroupPermissionsInAccount not written yet");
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

    public static void removeFromSharedList(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.removeFromSharedList not written yet");
    }

    public static void removeGroupPermissionForDB(Long id, Long id1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.removeGroupPermissionForDB not written yet");
    }

    public static void removePermissionForNonUsers(Long id, Long id1, boolean flag, boolean flag3, boolean flag4, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.removePermissionForNonUsers not written yet");
    }

    public static void removePrivateLinkPassword(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.removePrivateLinkPassword not written yet");
    }

    public static void removePrivateLinkPassword(Long id, Long id1, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.removePrivateLinkPassword not written yet");
    }

    public static void removePrivatePermissionForDB(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.removePrivatePermissionForDB not written yet");
    }

    public static void removePublicPermissionForDB(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.removePublicPermissionForDB not written yet");
    }

    public static void removeSFPermissions(Long id, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.removeSFPermissions not written yet");
    }

    public static void removeUserPermissionsForDB(Long id, String[] stringArr) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.removeUserPermissionsForDB not written yet");
    }

    public static void removeUserPermissionsForDB(Long id, String[] stringArr, String name) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.removeUserPermissionsForDB not written yet");
    }

    public static void removeViewOwnerPermission(long id, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.removeViewOwnerPermission not written yet");
    }

    public static void revokeSharedUserPermissions(String name, Long id, ZDBRequest request, Long id3, String name4) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.revokeSharedUserPermissions not written yet");
    }

    public static void revokeUserPermissionForDB(ArrayList arrayList, ArrayList arrayList1, Object obj, ZDBRequest request, Long id, Long id5) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.revokeUserPermissionForDB not written yet");
    }

    public static void setPrivateLinkPassword(Long id, String name, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.setPrivateLinkPassword not written yet");
    }

    public static void setPrivateLinkPassword(Long id, String name, Long id2, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.setPrivateLinkPassword not written yet");
    }

    public static void setViewAsReadOnly(long id, Long id1, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.setViewAsReadOnly not written yet");
    }

    public static int showCaptchaOnFailureCount(Long id) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.showCaptchaOnFailureCount not written yet");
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

    public static void updateZUIDForZDBDBAdminMember(long id, String name, Long id2, String name3) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.updateZUIDForZDBDBAdminMember not written yet");
    }

    public static void updateZUIDForZDBDBShareInfo(long id, String name, String name2) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.updateZUIDForZDBDBShareInfo not written yet");
    }

    public static void updateZUIDForZDBGroupMembers(long id, String name, Long id2, String name3) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.updateZUIDForZDBGroupMembers not written yet");
    }

    public static void updateZUIDForZDBUserList(long id, String name, Long id2, String name3) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.updateZUIDForZDBUserList not written yet");
    }

    public static void updateZUIDForZDBViewPermission(long id, String name, Long id2, String name3) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.updateZUIDForZDBViewPermission not written yet");
    }

    public static void updateZUIDForZRUserValue(long id, String name, Long id2, String name3) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.updateZUIDForZRUserValue not written yet");
    }

    public static String validateAndgetObjIdsAsString(long[] longs0, ZDBRequest request, boolean flag) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.validateAndgetObjIdsAsString not written yet");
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

    public static void validateIfGroupIdsBelongsToSameDB(Long[] longs0, Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.validateIfGroupIdsBelongsToSameDB not written yet");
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

    public static void validateIfObjIdsBelongsToSameDB(long[] longs0, Long id, ZDBRequestHttpImpl request, boolean flag) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.validateIfObjIdsBelongsToSameDB not written yet");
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
}
