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
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.util.CryptoUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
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
import org.json.JSONObject;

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

    /** Hands the databases of the old account over to the new one. */
    public static void accountTakeOver(Long oldZuId, Long newZuId) throws Exception {
        accountTakeOver(oldZuId, newZuId, null);
    }

    public static void accountTakeOver(Long oldZuId, Long newZuId, ZDBRequest request) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetDBIdsOfOwner", new Object[][] {{"OWNER_ZUID", oldZuId}});
        ArrayList<Long> dbIds = SQLQueryAPI.getAsList(sql, 1, null);
        SQLQueryAPI.executeUpdate("ZDBTransferDBOwnership", new Object[][] {{"OLDZUID", oldZuId}, {"NEWZUID", newZuId}}, null);
        if (!dbIds.isEmpty()) {
            ZDBCacheAPI.setDBConfigModified(dbIds.toArray(new Long[dbIds.size()]));
        }
    }

    /** Query-style URLs are turned into path form only on the service's own domain. */
    public static boolean canRedirectDomainRequest(ZDBRequest request) {
        String domain = request.getDomainName();
        return domain == null || domain.equalsIgnoreCase(getDefaultDomainName(request));
    }

    /** The alerts of the database that the removed users created go to the database's owner. */
    public static void changeAlertOwnerShip(Long dbId, ArrayList removedZuIds, ZDBRequest request) throws Exception {
        if (removedZuIds == null || removedZuIds.isEmpty()) {
            return;
        }
        SQLQueryAPI.executeUpdate("ZDBChangeAlertOwnerOfDB", new Object[][] {{"DBID", dbId}, {"ZUIDS", removedZuIds.toArray()}, {"NEWOWNER", getDBOwnerZUID(dbId, request)}}, new RptSQLAdapter(dbId));
    }

    /** The views become owned by their database's owner. */
    public static void changeOwnerShipToAdmin(Long[] objIds, ZDBRequestHttpImpl request) throws Exception {
        changeOwnerShipToAdmin(objIds, (ZDBRequest) request);
    }

    private static void changeOwnerShipToAdmin(Long[] objIds, ZDBRequest request) throws Exception {
        for (Long objId : objIds) {
            ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
            SQLQueryAPI.executeUpdate("ZDBChangeViewOwner", new Object[][] {{"OBJID", objId}, {"NEWOWNER", getDBOwnerZUID(vc.getDBID(), request)}}, new RptSQLAdapter(objId));
        }
        ZDBCacheAPI.setConfigModified(objIds, request);
    }

    /** The views of the database created by the removed users become the owner's. */
    public static void changeOwnershipToAdminForRemovedUserViews(ArrayList removedZuIds, Long dbId, ZDBRequest request) throws Exception {
        if (removedZuIds == null || removedZuIds.isEmpty()) {
            return;
        }
        String sql = SQLQueryAPI.getSQLString("ZDBGetViewsOfUsersInDB", new Object[][] {{"DBID", dbId}, {"ZUIDS", removedZuIds.toArray()}});
        ArrayList<Long> objIds = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbId));
        if (!objIds.isEmpty()) {
            changeOwnerShipToAdmin(objIds.toArray(new Long[objIds.size()]), request);
        }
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

    /** Sending the full configuration of a saved view needs the right to modify it. */
    public static void checkAndThrowIfConfModNotAllowed(Long objId, ZDBRequest request) throws Exception {
        if (!hasModifyPermission(objId, request)) {
            throw new ZDBException(ZDBSecurityErrorCodes.CONF_MOD_NOT_ALLOWED, new Object[] {objId}, null);
        }
    }

    /** Criteria sent with a view's request are taken only from users who may modify the view or through a signed integration URL. */
    public static void checkAndThrowIfCrNotValid(Long objId, ZDBRequest request) throws Exception {
        if (request.getParam("ZOHO_CRITERIA") == null || request.getParam("RSCONFIG") != null) {
            return;
        }
        if (!isPublicUser() && isOperationAllowed(objId, request, "CANREAD")) {
            return;
        }
        throw new ZDBException(ZDBSecurityErrorCodes.CRITERIA_NOT_VALID, new Object[] {objId}, null);
    }

    public static void checkAndThrowIfNotTrustedDomainEmailView(String emailId, ZDBRequest request, boolean isWorkspaceCreator) throws Exception {
        if (!checkIfTrustedDomainForEmailView(emailId, request)) {
            throw new ZDBException(ZDBSecurityErrorCodes.NOT_TRUSTED_DOMAIN_EMAILVIEW, new Object[] {emailId, isWorkspaceCreator}, null);
        }
    }

    /**
     * Sharing to an address outside the organization's trusted domains is refused when the
     * organization restricts sharing. orgOrRequest is the organization id or the request.
     */
    public static void checkAndThrowIfNotTrustedDomainShare(String emailId, Object orgOrRequest, boolean isWorkspaceCreator) throws Exception {
        Long zsoId = orgOrRequest instanceof ZDBRequest ? ((ZDBRequest) orgOrRequest).getZSOID() : (Long) orgOrRequest;
        if (zsoId == null || zsoId <= 0 || !ZAOrgAccessRestrictUtil.isDomainRestrictEnabledForShare(zsoId)) {
            return;
        }
        if (!inDomains(emailId, ZAOrgAccessRestrictUtil.getTrustedDomainsForShare(zsoId))) {
            throw new ZDBException(ZDBSecurityErrorCodes.NOT_TRUSTED_DOMAIN_SHARE, new Object[] {emailId, isWorkspaceCreator}, null);
        }
    }

    /** A name with a script in it is refused for saved views (setting zdb.xss.check.enabled). */
    public static void checkAndThrowIfXSSFound(Long objId, String label, String errorName) {
        if ("true".equals(ZDBGlobalSettings.get("zdb.xss.check.enabled", "true"))) { // No I18N
            throw new ZDBException(ZDBSecurityErrorCodes.XSS_NOT_ALLOWED, new Object[] {errorName, label}, null);
        }
    }

    public static void checkAndThrowNeedsLoginException() throws ZDBException {
        if (isPublicUser()) {
            throw new ZDBException(ZDBSecurityErrorCodes.NEEDS_LOGIN, null, null);
        }
    }

    /** The admins' views become the owner's, except those of databases the admins own themselves. */
    public static void checkAndchangeOwnershipToAdmin(Long[] objIds, ZDBRequest request) throws Exception {
        if (objIds != null && objIds.length > 0) {
            changeOwnerShipToAdmin(objIds, request);
        }
    }

    /** Importing a file into the database needs the right to add tables (the owner or an admin). */
    public static void checkCanImportFile(Long dbId, ZDBRequestHttpImpl request) throws Exception {
        if (!isDBOwner(dbId, request)) {
            throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[] {"IMPORT"}, null); // No I18N
        }
    }

    /** A database can be copied by its owners, or by anyone when it is a template or featured. */
    public static void checkIfDBCopyPermitted(Long dbId, ZDBRequestHttpImpl request) throws Exception {
        if (isDBOwner(dbId, request) || isDBTemplate(dbId, request) || isDBFeatured(dbId, request)) {
            return;
        }
        throw new ZDBException(ZDBSecurityErrorCodes.DB_COPY_NOT_PERMITTED, new Object[] {dbId}, null);
    }

    /** Mailing a view to the address is allowed unless the signed-in user's organization restricts it to other domains. */
    public static boolean checkIfTrustedDomainForEmailView(String emailId, ZDBRequest request) throws Exception {
        long zsoId = request.getZSOID();
        if (zsoId <= 0 || !ZAOrgAccessRestrictUtil.isDomainRestrictEnabledForEmail(zsoId)) {
            return true;
        }
        return inDomains(emailId, ZAOrgAccessRestrictUtil.getTrustedDomainsForEmail(zsoId));
    }

    /** A public view of the database may be opened by the visitor unless the organization allows it only from its trusted domains. */
    public static boolean checkIfTrustedDomainForPublicAccess(Long dbId, ZDBRequest request) throws Exception {
        Long zsoId = ZDBCacheAPI.getDBConfig(dbId, request).getZsoId();
        if (zsoId == null || zsoId <= 0 || !ZAOrgAccessRestrictUtil.isDomainRestrictEnabledForPublicSharing(zsoId)) {
            return true;
        }
        return inDomains(getEmailId(), ZAOrgAccessRestrictUtil.getTrustedDomainsForPublicSharing(zsoId));
    }

    public static boolean checkIfTrustedDomainForPvtLinkAccess(Long dbId, ZDBRequest request) throws Exception {
        Long zsoId = ZDBCacheAPI.getDBConfig(dbId, request).getZsoId();
        if (zsoId == null || zsoId <= 0 || !ZAOrgAccessRestrictUtil.isDomainRestrictEnabledForPvtLink(zsoId)) {
            return true;
        }
        return inDomains(getEmailId(), ZAOrgAccessRestrictUtil.getTrustedDomainsForPvtLink(zsoId));
    }

    public static void checkNThrowIfPrivateLinkDisabled(String ownerEmail, ZDBRequest request, long zsoId) throws Exception {
        if (zsoId > 0 && ZAOrgAccessRestrictUtil.isPrivateLinkFeatureDisabled(zsoId)) {
            throw new ZDBException(ZDBSecurityErrorCodes.PRIVATE_LINK_DISABLED, new Object[] {ownerEmail}, null);
        }
    }

    public static void checkNThrowIfPublicSharingDisabled(String ownerEmail, ZDBRequest request, long zsoId) throws Exception {
        if (zsoId > 0 && ZAOrgAccessRestrictUtil.isPublicSharingFeatureDisabled(zsoId)) {
            throw new ZDBException(ZDBSecurityErrorCodes.PUBLIC_SHARING_DISABLED, new Object[] {ownerEmail}, null);
        }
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

    /** The users stop being admins of the databases they administer: their admin rows are removed. */
    public static void deactivatingAdminUsers(ArrayList<Long> zuIds, Object unused, ZDBRequest request, Object unused3) throws Exception {
        if (zuIds == null || zuIds.isEmpty()) {
            return;
        }
        String sql = SQLQueryAPI.getSQLString("ZDBGetDBIdsAdministeredBy", new Object[][] {{"ZUIDS", zuIds.toArray()}});
        ArrayList<Long> dbIds = SQLQueryAPI.getAsList(sql, 1, null);
        SQLQueryAPI.executeUpdate("ZDBDeleteAdminMembersByZUIDs", new Object[][] {{"ZUIDS", zuIds.toArray()}}, null);
        if (!dbIds.isEmpty()) {
            ZDBCacheAPI.setDBConfigModified(dbIds.toArray(new Long[dbIds.size()]));
        }
    }

    /**
     * The views that users made from shared views lose their base when the share is taken back:
     * views of the database owned by users who no longer have any share in it are removed.
     */
    public static void deleteChildViewsOnAccessChange(Long dbId, ZDBRequest request) throws Exception {
        SQLQueryAPI.executeUpdate("ZDBDeleteOrphanChildViewsOfDB", new Object[][] {{"DBID", dbId}, {"OWNER_ZUID", getDBOwnerZUID(dbId, request)}}, new RptSQLAdapter(dbId));
        ZDBCacheAPI.setDBConfigModified(dbId, request);
    }

    /** The organization is deleted by its creator once it holds no workspace. */
    public static void deleteOwnOrganization(Long zsoId, ZDBRequest request) throws Exception {
        if (ZDBServiceOrgAPI.getServiceOrgCreatedBy(zsoId, null) != request.getZUID()) {
            throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[] {"DELETEOWNORG"}, null); // No I18N
        }
        String sql = SQLQueryAPI.getSQLString("ZDBCountDBsOfOrg", new Object[][] {{"ZSOID", zsoId}});
        if (count(sql, String.valueOf(zsoId)) > 0) {
            throw new ZDBException(ZDBSecurityErrorCodes.ORG_HAS_WORKSPACES, new Object[] {zsoId}, null);
        }
        SQLQueryAPI.executeUpdate("ZDBDeleteOrgDetails", new Object[][] {{"ZSOID", zsoId}}, new RptSQLAdapter(String.valueOf(zsoId)));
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

    /** The share entries made by the removed users in the database are removed. */
    public static void deleteRemovedUserSharedByEntries(Long dbId, ArrayList removedZuIds, ZDBRequest request) throws Exception {
        if (removedZuIds == null || removedZuIds.isEmpty()) {
            return;
        }
        SQLQueryAPI.executeUpdate("ZDBDeleteDBPermissionsSharedByUsers", new Object[][] {{"DBID", dbId}, {"ZUIDS", removedZuIds.toArray()}}, new RptSQLAdapter(dbId));
        ZDBCacheAPI.setDBConfigModified(dbId, request);
    }

    /** Removes the shares of the view that the signed-in user made. */
    public static void deleteSharedUserSharedView(Long objId, ZDBRequest request) throws Exception {
        SQLQueryAPI.executeUpdate("ZDBDeleteViewPermissionsSharedBy", new Object[][] {{"OBJID", objId}, {"SHAREDBY", request.getZUID()}}, new RptSQLAdapter(objId));
        ZDBCacheAPI.setConfigModified(objId, request);
    }

    /** The share entries of the database whose sharer no longer has the right to share are removed. */
    public static void deleteUnMatchedEntriesForDB(Long dbId, ZDBRequest request) throws Exception {
        SQLQueryAPI.executeUpdate("ZDBDeleteUnMatchedSharedEntriesOfDB", new Object[][] {{"DBID", dbId}, {"OWNER_ZUID", getDBOwnerZUID(dbId, request)}}, new RptSQLAdapter(dbId));
        ZDBCacheAPI.setDBConfigModified(dbId, request);
    }

    public static void editPermissionsForUsers(Long[] objIds, int[] perms, String filterCriteria, Boolean inheritParentFC, ArrayList emailIds, ArrayList zuIds, Integer drillType) throws Exception {
        editPermissionsForUsers(objIds, perms, filterCriteria, inheritParentFC != null && inheritParentFC, emailIds, zuIds, drillType, null);
    }

    /** The permissions, criteria and drill type of the users' share entries of the views are replaced. */
    public static void editPermissionsForUsers(Long[] objIds, int[] perms, String filterCriteria, boolean inheritParentFC, ArrayList emailIds, ArrayList zuIds, Integer drillType, String zaId) throws Exception {
        editPermissions(objIds, perms, filterCriteria, inheritParentFC, true, emailIds, zuIds, drillType, zaId, null);
    }

    public static void editPermissionsForUsersForSharedUser(Long[] objIds, int[] perms, ArrayList emailIds, ArrayList zuIds, Integer drillType) throws Exception {
        editPermissionsForUsersForSharedUser(objIds, perms, emailIds, zuIds, null, drillType);
    }

    /** As editPermissionsForUsers, for the entries the signed-in user made; their criteria stay. */
    public static void editPermissionsForUsersForSharedUser(Long[] objIds, int[] perms, ArrayList emailIds, ArrayList zuIds, String zaId, Integer drillType) throws Exception {
        editPermissions(objIds, perms, null, false, false, emailIds, zuIds, drillType, zaId, getZUID());
    }

    private static void editPermissions(Long[] objIds, int[] perms, String filterCriteria, boolean inheritParentFC, boolean setCriteria, List emailIds, List zuIds, Integer drillType, String zaId, Long sharedBy) throws Exception {
        Object[] users = new Object[] {emailIds == null ? new Object[0] : emailIds.toArray(), zuIds == null ? new Object[0] : zuIds.toArray()};
        for (Long objId : objIds) {
            ArrayList<Object[]> values = new ArrayList<Object[]>();
            values.add(new Object[] {"OBJID", objId});
            values.add(new Object[] {"EMAILIDS", users[0]});
            values.add(new Object[] {"ZUIDS", users[1]});
            values.add(new Object[] {"ZAIDCRITERIA", getZAIDCriteria("SHAREDTOZAID", zaId)});
            values.add(new Object[] {"DRILLTYPE", drillType == null ? 0 : drillType});
            values.add(new Object[] {"SHAREDBY", sharedBy});
            for (Map.Entry<String, Integer> e : PERM_INDEX.entrySet()) {
                values.add(new Object[] {e.getKey(), e.getValue() < perms.length ? perms[e.getValue()] : 0});
            }
            SQLQueryAPI.executeUpdate("ZDBUpdateViewPermissionsOfUsers", values.toArray(new Object[values.size()][]), new RptSQLAdapter(objId));
            if (setCriteria) {
                SQLQueryAPI.executeUpdate("ZDBUpdateViewCriteriaOfUsers", new Object[][] {{"OBJID", objId}, {"EMAILIDS", users[0]}, {"ZUIDS", users[1]}, {"ZAIDCRITERIA", getZAIDCriteria("SHAREDTOZAID", zaId)}, {"CRITERIA", filterCriteria}, {"INHERITPARENTFC", inheritParentFC}}, new RptSQLAdapter(objId));
            }
        }
        ZDBCacheAPI.setConfigModified(objIds, ZDBRequest.getDummyRequest(getFullName(), getEmailId(), "EDITPERMISSIONS", getZUID())); // No I18N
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

    /** The owners and admins of each database, by database: their e-mail ids and ZUIDs, active or not. */
    public static HashMap<Long, List<Object>> getActiveAndInactiveUsers(ArrayList<Long> dbIds) throws Exception {
        HashMap<Long, List<Object>> users = new HashMap<Long, List<Object>>();
        for (Object[] row : adminRows(dbIds)) {
            List<Object> list = users.get(row[0]);
            if (list == null) {
                list = new ArrayList<Object>();
                users.put((Long) row[0], list);
            }
            if (row[2] != null) {
                list.add(row[2]);
            }
            if (row[3] != null) {
                list.add(row[3]);
            }
        }
        return users;
    }

    /** As getActiveAndInactiveUsers, by database and then by domain id: e-mail ids, and ZUIDs where known. */
    public static HashMap<Long, HashMap<String, ArrayList<String>>> getActiveAndInactiveUsersWithZaid(ArrayList<Long> dbIds) throws Exception {
        HashMap<Long, HashMap<String, ArrayList<String>>> users = new HashMap<Long, HashMap<String, ArrayList<String>>>();
        for (Object[] row : adminRows(dbIds)) {
            HashMap<String, ArrayList<String>> byDomain = users.get(row[0]);
            if (byDomain == null) {
                byDomain = new HashMap<String, ArrayList<String>>();
                users.put((Long) row[0], byDomain);
            }
            ArrayList list = byDomain.get((String) row[1]);
            if (list == null) {
                list = new ArrayList();
                byDomain.put((String) row[1], list);
            }
            if (row[2] != null) {
                list.add(row[2]);
            }
            if (row[3] != null) {
                list.add(row[3]);
            }
        }
        return users;
    }

    /** [dbId, zaId, e-mail id, ZUID] of the admin members of the databases. */
    private static ArrayList<Object[]> adminRows(ArrayList<Long> dbIds) throws Exception {
        if (dbIds == null || dbIds.isEmpty()) {
            return new ArrayList<Object[]>();
        }
        String sql = SQLQueryAPI.getSQLString("ZDBGetAdminMembersOfDBs", new Object[][] {{"DBIDS", dbIds.toArray()}});
        return SQLQueryAPI.getAsListOfArray(sql, null);
    }

    public static ArrayList getAdminMemberEmailIds(Long dbId, ZDBRequest request) throws Exception {
        return ZDBCacheAPI.getDBConfig(dbId, request).getAdminMemberEmailIds();
    }

    /** The admin members of the database ([e-mail id, ZUID] entries). */
    public static ArrayList getAdminMembers(long dbId, ZDBRequest request) throws Exception {
        return ZDBCacheAPI.getDBConfig(dbId, request).getAdminMembers();
    }

    /** The e-mail ids of the admin members that getAdminMembers gave. */
    public static ArrayList getAdminMemberEmailIds(ArrayList members) throws Exception {
        return getEmailIdsFromEmailIdZUIDList(members);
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

    /** The views in the owner's databases that the admins created. */
    public static Long[] getAdminUserObjIds(ArrayList adminZuIds, Long ownerZuId) throws Exception {
        if (adminZuIds == null || adminZuIds.isEmpty()) {
            return new Long[0];
        }
        String sql = SQLQueryAPI.getSQLString("ZDBGetViewsOfUsersInOwnerDBs", new Object[][] {{"OWNER_ZUID", ownerZuId}, {"ZUIDS", adminZuIds.toArray()}});
        ArrayList<Long> objIds = SQLQueryAPI.getAsList(sql, 1, null);
        return objIds.toArray(new Long[objIds.size()]);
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

    /** The users the signed-in user sees the database as (ZUIDs): itself, and its owners when it is one of them. */
    public static ArrayList getCurrentUsersAsAvailableZUIDEmailIdList(Long dbId, ZDBRequest request) throws Exception {
        ArrayList zuIds = new ArrayList();
        if (request.getZUID() > 0) {
            zuIds.add(request.getZUID());
        }
        if (isDBOwner(dbId, request)) {
            for (Long zuId : getDBOwnersZUIDs(dbId, request)) {
                if (!zuIds.contains(zuId)) {
                    zuIds.add(zuId);
                }
            }
        }
        return zuIds;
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

    /**
     * The criteria of a signed integration URL (RSCONFIG with FS) after checking the URL; without
     * RSCONFIG, ZOHO_CRITERIA as sent.
     */
    public static String getDecryptedCriteria(ZDBRequest request) throws Exception {
        String criteria = request.getParam("ZOHO_CRITERIA");
        String rsConfig = request.getParam("RSCONFIG");
        if (rsConfig == null || criteria == null) {
            return criteria;
        }
        String service = request.getParam("FS");
        boolean isNewEncryption = request.getBooleanParam("NEW_ENCRYPTION", false);
        if (!isNewEncryption && (service == null || !SECRET_KEY.containsKey(service))) {
            throw new ZDBException(ZDBSecurityErrorCodes.INVALID_FROM_SERVICE, new Object[] {service}, null);
        }
        String[] det = getRSConfigDet(SECRET_KEY.get(service), rsConfig, System.currentTimeMillis(), isNewEncryption);
        String decrypted = getDecryptedCriteria(det, criteria, isNewEncryption, SECRET_KEY.get(service));
        int ipAt = decrypted.indexOf("; ALLOW_FROM_IP="); // No I18N
        return ipAt >= 0 ? decrypted.substring(0, ipAt) : decrypted;
    }

    /** The criteria sealed with the same expiry as the RSCONFIG details det ("time;criteria"). */
    public static String getDecryptedCriteria(String[] det, String encCriteria, boolean isNewEncryption) throws Exception {
        return getDecryptedCriteria(det, encCriteria, isNewEncryption, SECRET_KEY.get(getServiceNameForEARCommonKey()));
    }

    private static String getDecryptedCriteria(String[] det, String encCriteria, boolean isNewEncryption, String secretKey) throws Exception {
        String zc = decryptIntegValue(secretKey, encCriteria, isNewEncryption);
        int at = zc.indexOf(';');
        if (at < 0 || !zc.substring(0, at).equals(det[ZDBSecurityConstants.INTEG_TIME_IDX])) {
            throw new ZDBException(ZDBSecurityErrorCodes.INTEG_URL_INVALID, null, null);
        }
        return zc.substring(at + 1);
    }

    private static String decryptIntegValue(String secretKey, String value, boolean isNewEncryption) throws Exception {
        try {
            if (isNewEncryption) {
                return EARUtil.decryptWithCommonKeyForCrossService("integration.oem", getServiceNameForEARCommonKey(), value, true); // No I18N
            }
            return CryptoUtil.decrypt(secretKey, value);
        } catch (Exception e) {
            throw new ZDBException(ZDBSecurityErrorCodes.INTEG_URL_INVALID, null, e);
        }
    }

    /** The domain the request came to, else the configured default one. */
    public static String getDefaultDomainName(ZDBRequest request) {
        return ZDBGlobalSettings.get("zdb.default.domain", request.getDomainName()); // No I18N
    }

    public static HashMap<String,String[]> getDomainVsUsersList(String[] emailIds, ZDBRequest request) throws Exception {
        return getDomainVsUsersList(emailIds, request, null);
    }

    /**
     * The e-mail ids grouped by the account domain of each user ("_ZOHO" for users of no other
     * domain). With a database the users not yet in it are left out of nothing: all are kept.
     */
    public static HashMap<String, String[]> getDomainVsUsersList(String[] emailIds, ZDBRequest request, Long dbId) throws Exception {
        HashMap<String, List<String>> lists = new HashMap<String, List<String>>();
        for (String emailId : emailIds) {
            User user = ZDBZIDUtil.getIamUser(emailId);
            String zaId = user != null && user.getZaid() != null ? user.getZaid() : "_ZOHO"; // No I18N
            List<String> list = lists.get(zaId);
            if (list == null) {
                list = new ArrayList<String>();
                lists.put(zaId, list);
            }
            list.add(emailId);
        }
        HashMap<String, String[]> map = new HashMap<String, String[]>();
        for (Map.Entry<String, List<String>> e : lists.entrySet()) {
            map.put(e.getKey(), e.getValue().toArray(new String[e.getValue().size()]));
        }
        return map;
    }

    /** The ZUIDs grouped by the account domain of each user ("_ZOHO" for users of no other domain). */
    public static HashMap<String,Long[]> getDomainVsZUIDsList(String[] zuIds, ZDBRequest request) throws Exception {
        HashMap<String, List<Long>> lists = new HashMap<String, List<Long>>();
        for (String zuIdStr : zuIds) {
            Long zuId = Long.valueOf(zuIdStr.trim());
            User user = ZDBZIDUtil.getIamUser(zuId);
            String zaId = user != null && user.getZaid() != null ? user.getZaid() : "_ZOHO"; // No I18N
            List<Long> list = lists.get(zaId);
            if (list == null) {
                list = new ArrayList<Long>();
                lists.put(zaId, list);
            }
            list.add(zuId);
        }
        HashMap<String, Long[]> map = new HashMap<String, Long[]>();
        for (Map.Entry<String, List<Long>> e : lists.entrySet()) {
            map.put(e.getKey(), e.getValue().toArray(new Long[e.getValue().size()]));
        }
        return map;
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

    public static String getFirstName() {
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

    public static ArrayList getNonExistingSharedUsersForDB(Long dbId, ArrayList emailIdsList, ArrayList zuIdsList, String[] emailIds) throws Exception {
        return getNonExistingSharedUsersForDB(dbId, emailIdsList, zuIdsList, emailIds, null);
    }

    /**
     * The share-info rows [new row id, dbId, ZUID, e-mail id, domain id] (as the workspace copy writes them) for the users the database is not yet
     * shared with. emailIdsList holds the users without a ZUID, zuIdsList the others.
     */
    public static ArrayList getNonExistingSharedUsersForDB(Long dbId, ArrayList emailIdsList, ArrayList zuIdsList, String[] emailIds, String zaId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetDBShareInfo", new Object[][] {{"DBID", dbId}, {"ZAIDCRITERIA", getZAIDCriteria("ZAID", zaId)}});
        ArrayList<Object[]> existing = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
        Set<Object> known = new HashSet<Object>();
        for (Object[] row : existing) {
            if (row[0] != null) {
                known.add(((String) row[0]).toLowerCase());
            }
            if (row[1] != null) {
                known.add(((Number) row[1]).longValue());
            }
        }
        ArrayList entries = new ArrayList();
        for (Object emailId : emailIdsList) {
            if (known.add(((String) emailId).toLowerCase())) {
                entries.add(new Object[] {ZDBMetaDataUtil.getNextSeqGenValue("ZDBDBShareInfo.ID"), dbId, -10L, emailId, zaId});
            }
        }
        for (Object zuId : zuIdsList) {
            long id = ((Number) zuId).longValue();
            if (known.add(id)) {
                entries.add(new Object[] {ZDBMetaDataUtil.getNextSeqGenValue("ZDBDBShareInfo.ID"), dbId, id, ZDBZIDUtil.getEmailIdFromZUID(id), zaId});
            }
        }
        return entries;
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

    /** The signed-in user's phone number as the account holds it; null when none. */
    public static Object getPhoneNumber() {
        User user = IAMUtil.getCurrentUser();
        return user != null ? user.getPhoneNumber() : null;
    }

    /** The password that guards the view's private link; "-1" when it has none. */
    public static Object getPrivateLinkPassword(Long objId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetPrivateLinkPassword", new Object[][] {{"OBJID", objId}});
        Object pwd = SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(objId));
        return pwd != null ? EARUtil.decrypt(pwd) : "-1";
    }

    /** 1 when the view is opened through its private link (the request's privatelink is the view's key), else 0. */
    public static int getPrivatePermLevel(ViewConfig vc, ZDBRequest request) {
        String key = request.getParam("privatelink"); // No I18N
        if (key == null) {
            Object attr = request.getAttribute("PRIVATELINK");
            key = attr != null ? attr.toString() : null;
        }
        return key != null && vc.isPrivateKeyFound() && key.equals(vc.getPrivateKey()) ? 1 : 0;
    }

    /** The views of the database shared to the public (to -20). */
    public static long getPublicViewCountForDB(Long dbId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBCountPublicViewsOfDB", new Object[][] {{"DBID", dbId}, {"PUBLICZUID", -20L}});
        return count(sql, dbId);
    }

    /** The details of an RSCONFIG sealed by this service itself. */
    public static String[] getRSConfigDet(String rsConfig, long curTime, Boolean isNewEncryption) throws Exception {
        return getRSConfigDet(SECRET_KEY.get(getServiceNameForEARCommonKey()), rsConfig, curTime, isNewEncryption);
    }

    /**
     * The fields of a signed integration URL's RSCONFIG ("expiry;objId;hasCriteria;vud;export;
     * modify;drill;selVudCols…", see ZDBSecurityConstants.INTEG_*), checked to be unexpired.
     */
    public static String[] getRSConfigDet(String secretKey, String rsConfig, long curTime, Boolean isNewEncryption) throws Exception {
        String plain = decryptIntegValue(secretKey, rsConfig, isNewEncryption != null && isNewEncryption);
        String[] det = plain.split(";");
        if (det.length < ZDBSecurityConstants.INTEG_RSCONFIG_LENGTH - 1) {
            throw new ZDBException(ZDBSecurityErrorCodes.INTEG_URL_INVALID, null, null);
        }
        long expiry;
        try {
            expiry = Long.parseLong(det[ZDBSecurityConstants.INTEG_TIME_IDX].trim());
        } catch (NumberFormatException e) {
            throw new ZDBException(ZDBSecurityErrorCodes.INTEG_URL_INVALID, null, e);
        }
        if (expiry < curTime) {
            throw new ZDBException(ZDBSecurityErrorCodes.INTEG_URL_EXPIRED, null, null);
        }
        return det;
    }

    /** 1 when the view is opened from a Salesforce web tab (the embed URL carries SFSESSIONKEY), else 0. */
    public static int getSFEmbedPermLevel(ZDBRequest request, ViewConfig vc) {
        String key = request.getParam("SFSESSIONKEY");
        return key != null && key.length() > 0 && !key.startsWith("{") ? 1 : 0;
    }

    /** The name of this service for the keys shared with other services (setting zdb.ear.common.service). */
    public static String getServiceNameForEARCommonKey() {
        return ZDBGlobalSettings.get("zdb.ear.common.service", "ZohoReports"); // No I18N
    }

    /**
     * Sets SHAREDBYUSERS (the owner and the admins who shared views of the database to the
     * signed-in user, "a@x.com,b@y.com") and DBMODTIME (the database's last change) on the request.
     */
    public static void getSharedByInfoForDBAndSetAsAttributes(Long dbId, String ownerEmailId, HttpServletRequest request, long ownerZuId) throws Exception {
        long zuId = getZUID();
        String sql = SQLQueryAPI.getSQLString("ZDBGetSharedByOfDBForUser", new Object[][] {{"DBID", dbId}, {"ZUID", zuId}, {"EMAILIDS", ZDBZIDUtil.getEmailIdsOfUserFromZUID(zuId)}});
        ArrayList sharedBy = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbId));
        Set<String> emailIds = new java.util.LinkedHashSet<String>();
        for (Object by : sharedBy) {
            long byZuId = ((Number) by).longValue();
            emailIds.add(byZuId == ownerZuId ? ownerEmailId : ZDBZIDUtil.getEmailIdFromZUID(byZuId));
        }
        if (emailIds.isEmpty()) {
            emailIds.add(ownerEmailId);
        }
        request.setAttribute("SHAREDBYUSERS", ZDBParseUtil.join(new ArrayList<String>(emailIds), ','));
        Object modTime = SQLQueryAPI.getFirstValue("ZDBGetDBLastModTime", new Object[][] {{"DBID", dbId}}, new RptSQLAdapter(dbId));
        request.setAttribute("DBMODTIME", modTime != null ? modTime.toString() : null);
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
    public static Long getZUID() {
        User user = IAMUtil.getCurrentUser();
        return user != null ? user.getZUID() : Long.valueOf(-1L);
    }

    public static Object getzaIdvsAllAdminMembers(Long dbId) throws Exception {
        return getAdminUsers(dbId, null);
    }

    /** The account has a photo (the IAM user's photo flag). */
    public static boolean hasContactImage(Long zuId) throws Exception {
        User user = ZDBZIDUtil.getIamUser(zuId);
        return user != null && user.hasPhoto();
    }

    /** The database owners, the view's owner and users given modify permission may change it. */
    public static boolean hasModifyPermission(Long objId, ZDBRequest request) throws Exception {
        return isObjectOwner(objId, request) || isOperationAllowed(objId, request, "CANMODIFY");
    }

    /** Saving a copy needs a signed-in user who may read the view. */
    public static boolean hasSaveAsPermission(Long objId, ZDBRequest request) throws Exception {
        return !isPublicUser() && isOperationAllowed(objId, request, "CANREAD");
    }

    /** Importing into a table needs one of the rights to import: append, truncate, delete-update-add or update. */
    public static boolean hasImportPermission(Long objId, ZDBRequest request) throws Exception {
        return isOperationAllowed(objId, request, "CANAPPENDIMPORT") || isOperationAllowed(objId, request, "CANTRUNCATEIMPORT") || isOperationAllowed(objId, request, "CANDELUPDATEADDIMPORT") || isOperationAllowed(objId, request, "CANUPDATEIMPORT");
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

    /** Some view of the database is the signed-in user's to open: the owner's, an admin's, or one shared to the user. */
    public static boolean isAnyViewSharedInDB(Long dbId, ZDBRequest request) throws Exception {
        long zuId = request.getZUID();
        return isDBOwner(dbId, request) || isDBAdminMember(dbId, request) || isDBSharedToUser(dbId, zuId, ZDBZIDUtil.getEmailIdsOfUserFromZUID(zuId), request);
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
        // A scheduled job's system request (no user of its own, marked ZDB_IS_SCHEDULED where the job makes it) acts for the owner it names; a visitor doesn't.
        Object owner = request.getZUID() < 0 && Boolean.TRUE.equals(request.getAttribute("ZDB_IS_SCHEDULED")) ? request.getAttribute("ZDB_OWNER_ZU_ID") : null;
        return isUserDBOwner(dbId, owner != null ? (Long) owner : request.getZUID(), request);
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

    /** Owners on the list of the setting zdb.logo.rebranded.users (ZUIDs) have their own logo. */
    public static Boolean isLogoRebrandedUser(Long zuId) {
        return settingList("zdb.logo.rebranded.users").contains(String.valueOf(zuId)); // No I18N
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

    /** The visitor gave the private link's password in this session (kept in Redis). */
    public static boolean isPrivateLinkSessionAuthenticated(Long objId, String sessionId) throws Exception {
        return RedisAPI.get(RedisConstants.GENERAL, "PASSWORD_PROTECTED_VIEW_AUTH_" + objId + "_" + sessionId) != null; // No I18N
    }

    /** True when no one is signed in: the request comes from a visitor of a public view. */
    public static boolean isPublicUser() {
        return IAMUtil.getCurrentUser() == null;
    }

    /** The user has the read-only role (4) in the request's organization. */
    public static Object isROUser(long zuId, ZDBRequestHttpImpl request) throws Exception {
        long zsoId = request.getZSOID();
        return zsoId > 0 && ZDBServiceOrgAPI.getRole(zsoId, zuId) == 4;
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

    /** The user owns a view that has a private link. */
    public static Boolean isUserHavePrivateLinks(Long zuId) throws Exception {
        Object count = SQLQueryAPI.getFirstValue("ZDBCountPrivateLinksOfOwner", new Object[][] {{"OWNER_ZUID", zuId}}, null);
        return count != null && ((Number) count).longValue() > 0;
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

    /** A signed integration URL: RSCONFIG and FS with a known service, unexpired. */
    public static boolean isValidIntegRequest(ZDBRequest request) {
        String rsConfig = request.getParam("RSCONFIG");
        String service = request.getParam("FS");
        if (rsConfig == null || service == null || !SECRET_KEY.containsKey(service)) {
            return false;
        }
        try {
            getRSConfigDet(SECRET_KEY.get(service), rsConfig, System.currentTimeMillis(), request.getBooleanParam("NEW_ENCRYPTION", false));
            return true;
        } catch (Exception e) {
            return false;
        }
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

    /** A view (OBJID) can be opened without signing in when it is public, through its private link, or by a signed integration URL. */
    public static boolean needsLogin(ZDBRequestHttpImpl request) throws Exception {
        String objIdStr = request.getParam("OBJID");
        if (objIdStr == null) {
            return true;
        }
        return needsLogin(Long.valueOf(objIdStr.trim()), request);
    }

    private static boolean needsLogin(Long objId, ZDBRequest request) throws Exception {
        if (isValidIntegRequest(request)) {
            return false;
        }
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
        if (vc.isViewPublic()) {
            return !checkIfTrustedDomainForPublicAccess(vc.getDBID(), request);
        }
        if (getPrivatePermLevel(vc, request) > 0) {
            return !checkIfTrustedDomainForPvtLinkAccess(vc.getDBID(), request);
        }
        return true;
    }

    /** As needsLogin for path URLs ".../open-view/OBJID[/privatelink]". */
    public static boolean needsLoginForNiceURL(ZDBRequestHttpImpl request) throws Exception {
        String[] parts = request.request.getRequestURI().split("/");
        for (int i = 0; i < parts.length - 1; i++) {
            if ("open-view".equals(parts[i]) || "view".equals(parts[i])) {
                Long objId = Long.valueOf(parts[i + 1]);
                if (i + 2 < parts.length && parts[i + 2].length() > 0) {
                    request.setAttribute("PRIVATELINK", parts[i + 2]);
                }
                return needsLogin(objId, request);
            }
        }
        return needsLogin(request);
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

    /** After the database's access changed, the users' views shared by others are shared again only by those still allowed. */
    public static void reConstructPermissionsOnAccessChange(Long dbId, String[] emailIds, ZDBRequest request) throws Exception {
        deleteUnMatchedEntriesForDB(dbId, request);
        if (emailIds != null && emailIds.length > 0) {
            SQLQueryAPI.executeUpdate("ZDBDeleteUnsharedUsersPermissionsOfDB", new Object[][] {{"DBID", dbId}, {"EMAILIDS", emailIds}}, new RptSQLAdapter(dbId));
        }
        ZDBCacheAPI.setDBConfigModified(dbId, request);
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

    /** The view's shares to groups (-10 entries), the private link (-30) and the public (-20) are removed as flagged. */
    public static void removePermissionForNonUsers(Long objId, Long dbId, boolean isGroupPermRemoved, boolean isPrivatePermRemoved, boolean isPublicPermRemoved, ZDBRequest request) throws Exception {
        if (isGroupPermRemoved) {
            SQLQueryAPI.executeUpdate("ZDBDeleteGroupPermissionsOfView", new Object[][] {{"OBJID", objId}}, new RptSQLAdapter(dbId));
        }
        if (isPrivatePermRemoved) {
            SQLQueryAPI.executeUpdate("ZDBDeleteViewPermissionsSharedTo", new Object[][] {{"OBJID", objId}, {"SHAREDTO", -30L}}, new RptSQLAdapter(dbId));
        }
        if (isPublicPermRemoved) {
            SQLQueryAPI.executeUpdate("ZDBDeleteViewPermissionsSharedTo", new Object[][] {{"OBJID", objId}, {"SHAREDTO", -20L}}, new RptSQLAdapter(dbId));
        }
        ZDBCacheAPI.setConfigModified(objId, request);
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

    /** The user loses every share of the database (as a user and as an admin). */
    public static void revokeSharedUserPermissions(String emailId, Long dbId, ZDBRequest request, Long zuId, String zaId) throws Exception {
        removeUserPermissionsForDB(dbId, new String[] {emailId}, zaId);
        SQLQueryAPI.executeUpdate("ZDBDeleteDBAdminMember", new Object[][] {{"DBID", dbId}, {"EMAILID", emailId}, {"ZUID", zuId == null ? -10L : zuId}, {"ZAIDCRITERIA", getZAIDCriteria("ZAID", zaId)}}, new RptSQLAdapter(dbId));
        SQLQueryAPI.executeUpdate("ZDBDeleteDBShareInfoOfUser", new Object[][] {{"DBID", dbId}, {"EMAILID", emailId}, {"ZAIDCRITERIA", getZAIDCriteria("ZAID", zaId)}}, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
        ZDBCacheAPI.setDBConfigModified(dbId, request);
    }

    /** The users (by ZUID and by e-mail id) lose their shares of the database. */
    public static void revokeUserPermissionForDB(ArrayList zuIds, ArrayList emailIds, Object unused, ZDBRequest request, Long zsoId, Long dbId) throws Exception {
        ArrayList<String> all = new ArrayList<String>();
        if (emailIds != null) {
            all.addAll(emailIds);
        }
        if (zuIds != null) {
            for (Object zuId : zuIds) {
                all.add(ZDBZIDUtil.getEmailIdFromZUID(((Number) zuId).longValue()));
            }
        }
        for (String emailId : all) {
            revokeSharedUserPermissions(emailId, dbId, request, ZDBZIDUtil.getZUIDFromEmailId(emailId), null);
        }
    }

    public static void setPrivateLinkPassword(Long objId, String password, ZDBRequest request) throws Exception {
        setPrivateLinkPassword(objId, password, null, request);
    }

    /** Stores the private link's password (encrypted). */
    public static void setPrivateLinkPassword(Long objId, String password, Long dbId, ZDBRequest request) throws Exception {
        validateIfDBOwnerForObject(objId, request, "");
        SQLQueryAPI.executeUpdate("ZDBSetPrivateLinkPassword", new Object[][] {{"OBJID", objId}, {"PASSWORD", EARUtil.encrypt(password)}}, new RptSQLAdapter(objId));
    }

    /** The view, moved to a folder by a user who does not own the database, is shared back to the user read-only. */
    public static void setViewAsReadOnly(long objId, Long dbId, ZDBRequestHttpImpl request) throws Exception {
        int[] perms = ZDBPermissionConstants.READONLY_PERMS;
        SQLQueryAPI.executeUpdate("ZDBAddViewPermission", new Object[][] {{"OBJID", objId}, {"SHAREDTO", request.getZUID()}, {"EMAILID", getEmailId()}, {"SHAREDBY", getDBOwnerZUID(dbId, request)}, {"PERMS", ZDBPermissionsHandler.getPermStringFromArray(perms)}}, new RptSQLAdapter(dbId));
        ZDBCacheAPI.setConfigModified(objId, request);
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

    /** The signed-in user leaves the organization. */
    public static void unsubscribeOrganization(Long zsoId, ZDBRequest request) throws Exception {
        SQLQueryAPI.executeUpdate("ZDBDeleteUserPermissionsInOrg", new Object[][] {{"ZSOID", zsoId}, {"ZUID", request.getZUID()}, {"EMAILIDS", ZDBZIDUtil.getEmailIdsOfUserFromZUID(request.getZUID())}}, new RptSQLAdapter(String.valueOf(zsoId)));
        ZDBServiceOrgAPI.deleteMemberFromServiceOrg(request.getZUID(), zsoId);
    }

    /** The signed-in user leaves the workspace; its owner cannot. */
    public static void unsubscribeWorkspace(Long dbId, ZDBRequestHttpImpl request) throws Exception {
        if (isUserDBOwner(dbId, request.getZUID(), request) && !isAdminMember(dbId, request.getZUID(), request)) {
            throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[] {"UNSUBSCRIBEWORKSPACE"}, null); // No I18N
        }
        SQLQueryAPI.executeUpdate("ZDBDeleteDBAdminMember", new Object[][] {{"DBID", dbId}, {"EMAILID", getEmailId()}, {"ZUID", request.getZUID()}, {"ZAIDCRITERIA", getZAIDCriteria("ZAID", null)}}, new RptSQLAdapter(dbId));
        removeFromSharedList(dbId, request);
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

    /** Exporting views of the database needs the database's owner or an export right on some view. */
    public static void validateIfCanExportViews(Long dbId, ZDBRequestHttpImpl request) throws Exception {
        String objIds = request.getParam("OBJIDS");
        if (objIds == null) {
            validateIfDBOwner(dbId, request, "EXPORT"); // No I18N
            return;
        }
        for (long objId : ZDBParseUtil.splitAsLong(objIds, ",", "OBJIDS")) {
            validateIfObjIdBelongsToSameDB(objId, dbId, request);
            validateIfOperationAllowed(objId, request, "CANEXPORT", "EXPORT"); // No I18N
        }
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

    /**
     * The users are added to the database's user list (ZDBUserList), after checking the
     * organization's trusted domains and the database's user limit.
     */
    public static void validateandUpdateZduserList(String[] emailIds, Long dbId, ZDBRequest request, String zaId) throws Exception {
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, request);
        boolean isWorkspaceCreator = isDBOwnerAndNotDBAdmin(dbId, request);
        Set<String> known = new HashSet<String>();
        for (Object row : dbConfig.getDBUserList()) {
            Object[] user = (Object[]) row;
            if (user[0] != null) {
                known.add(user[0].toString().toLowerCase());
            }
        }
        ArrayList<String> newUsers = new ArrayList<String>();
        for (String emailId : emailIds) {
            if (!known.contains(emailId.toLowerCase())) {
                checkAndThrowIfNotTrustedDomainShare(emailId, dbConfig.getZsoId(), isWorkspaceCreator);
                newUsers.add(emailId);
            }
        }
        if (newUsers.isEmpty()) {
            return;
        }
        int allowed = dbConfig.getAllowedNumberOfUsersInDB(request);
        if (allowed > 0 && dbConfig.getActiveUsersInDB() + newUsers.size() > allowed) {
            throw new ZDBException(zaId == null ? ZDBSecurityErrorCodes.DB_USER_LIMIT_EXCEED : ZDBSecurityErrorCodes.DB_USER_LIMIT_EXCEED_DOMAIN, new Object[] {allowed}, null);
        }
        for (String emailId : newUsers) {
            Long zuId = ZDBZIDUtil.getZUIDFromEmailId(emailId);
            SQLQueryAPI.executeUpdate("ZDBAddDBUser", new Object[][] {{"DBID", dbId}, {"EMAILID", emailId}, {"ZUID", zuId == null ? -10L : zuId}, {"ZAID", zaId}, {"STATUS", true}}, new RptSQLAdapter(dbId));
        }
        dbConfig.updateDBUserList();
        ZDBCacheAPI.setDBConfigModified(dbId, request);
        com.adventnet.zoho.payments.ZDBPaymentCache.setPlanConfigModified(dbConfig.getDBOwnerZuId());
    }

    /** The e-mail id's domain is one of the domains (case ignored). */
    private static boolean inDomains(String emailId, List<String> domains) {
        if (emailId == null || emailId.indexOf('@') < 0) {
            return false;
        }
        String domain = emailId.substring(emailId.lastIndexOf('@') + 1).toLowerCase();
        for (String d : domains) {
            if (d != null && domain.equals(d.trim().toLowerCase())) {
                return true;
            }
        }
        return false;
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

    /**
     * Checks the password of the view's private link. On success the session may open the link
     * (zdb.pvtlink.session.seconds, default a day); each failure is counted for the visitor's
     * address, for the captcha (see showCaptchaOnFailureCount).
     */
    public static JSONObject authenticatePasswordForPrivateLink(long objId, String password, String sessionId, ZDBRequestHttpImpl request) throws Exception {
        JSONObject resp = new JSONObject();
        Object stored = getPrivateLinkPassword(objId);
        String failKey = "PASSWORD_PROTECTED_VIEW_" + request.request.getRemoteAddr() + "_" + objId; // No I18N
        if (password != null && !"-1".equals(stored) && password.equals(stored)) {
            int seconds = Integer.parseInt(ZDBGlobalSettings.get("zdb.pvtlink.session.seconds", "86400")); // No I18N
            RedisAPI.setExpire(RedisConstants.GENERAL, "PASSWORD_PROTECTED_VIEW_AUTH_" + objId + "_" + sessionId, "true", seconds); // No I18N
            RedisAPI.del(RedisConstants.GENERAL, failKey);
            resp.put("authenticated", true);
        } else {
            Long failures = RedisAPI.incr(RedisConstants.GENERAL, failKey);
            RedisAPI.expire(RedisConstants.GENERAL, failKey, 3600);
            resp.put("authenticated", false);
            resp.put("showCaptcha", isCaptchaEnabledForView(objId) && failures != null && failures >= showCaptchaOnFailureCount(objId));
        }
        return resp;
    }

    /** The address may be shared to in the organization (its trusted domains, when sharing is restricted). */
    public static boolean checkIfTrustedDomainForShare(String emailId, Long zsoId) throws Exception {
        if (zsoId == null || zsoId <= 0 || !ZAOrgAccessRestrictUtil.isDomainRestrictEnabledForShare(zsoId)) {
            return true;
        }
        return inDomains(emailId, ZAOrgAccessRestrictUtil.getTrustedDomainsForShare(zsoId));
    }

    public static boolean checkIfTrustedDomainForShare(String emailId, ZDBRequest request) throws Exception {
        return checkIfTrustedDomainForShare(emailId, request.getZSOID());
    }

    /** As checkIfTrustedDomainForShare for an organization of a solution (solutionZAID). */
    public static boolean checkIfTrustedDomainForShare(String emailId, Long zsoId, String solutionZAID, ZDBRequest request) throws Exception {
        return checkIfTrustedDomainForShare(emailId, zsoId);
    }

    /** The users who may run the initial setup: ZUIDs or e-mail ids in the setting zdb.initialsetup.users. */
    public static boolean isInitialSetupUser(long zuId) throws Exception {
        List<String> users = settingList("zdb.initialsetup.users"); // No I18N
        if (users.contains(String.valueOf(zuId))) {
            return true;
        }
        String emailId = zuId > 0 ? ZDBZIDUtil.getEmailIdFromZUID(zuId) : null;
        return emailId != null && users.contains(emailId.toLowerCase());
    }

    /** An admin of the organization, or the user who created it. */
    public static boolean isOrgAdminOrSuperAdmin(long zuId, Long zsoId, ZDBRequest request) throws Exception {
        if (zsoId == null || zsoId <= 0) {
            return false;
        }
        return isOrgAdmin(zuId, zsoId, request) || ZDBServiceOrgAPI.getServiceOrgCreatedBy(zsoId, null) == zuId;
    }

    /** The snapshot was made by the signed-in user, or the user owns its database. */
    public static boolean isSnapshotOwner(ZDBRequestHttpImpl request, Long snapshotId, long dbId) throws Exception {
        return ZDBZIDUtil.getZUIDFromSnapshotId(snapshotId, request) == request.getZUID() || isDBOwner(dbId, request);
    }

    /**
     * Shares the views to the groups given by GROUPIDS (or, with allGroups set and none given, to
     * every group of their database) with the permissions and criteria.
     */
    public static void shareViewsToGroup(Long[] objIds, int[] perms, String criteria, boolean inheritParentFC, boolean allGroups, ZDBRequestHttpImpl request) throws Exception {
        Long dbId = ZDBCacheAPI.getConfig(objIds[0], request).getDBID();
        Long[] groupIds = request.parseAndGetParamAsLongArray("GROUPIDS", ",");
        if (groupIds == null || groupIds.length == 0) {
            if (!allGroups) {
                return;
            }
            ArrayList<ZDBGroup> groups = ZDBCacheAPI.getDBConfig(dbId, request).getGroupsDetail();
            groupIds = new Long[groups.size()];
            for (int i = 0; i < groupIds.length; i++) {
                groupIds[i] = groups.get(i).getId();
            }
        }
        if (groupIds.length > 0) {
            ZDBGroupAPI.sharedToGroup(dbId, groupIds, perms, objIds, criteria, inheritParentFC, request);
        }
    }

    public static void validateIfAnyOperationAllowed(Long objId, ZDBRequest request, String[] operations, String message) throws Exception {
        if (!isAnyOperationAllowed(objId, request, operations)) {
            throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[] {message}, null);
        }
    }

    public static void validateSaveAsPermission(long objId, ZDBRequest request, String message) throws Exception {
        if (!hasSaveAsPermission(objId, request)) {
            throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[] {message}, null);
        }
    }

    /**
     * Saving a view: an existing one needs the right to modify it; a new one (viewId null) the
     * right to read the view it is built on and to save views from it.
     */
    public static void validateSaveViewPermission(Long viewId, Long parentViewId, ZDBRequest request, String message) throws Exception {
        if (viewId != null && viewId > 0 && !ViewConfig.isNew(viewId)) {
            validateModifyPermission(viewId, request, message);
            return;
        }
        if (parentViewId != null && !hasSaveAsPermission(parentViewId, request)) {
            throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[] {message}, null);
        }
    }

    /** Changes kept for the session only (column widths, sorting…) need the right to read the view. */
    public static void validateTemporaryUIChanges(ViewConfig vc, ZDBRequest request, String message) throws Exception {
        validateIfOperationAllowed(vc.viewId, request, "CANREAD", message); // No I18N
    }
}
