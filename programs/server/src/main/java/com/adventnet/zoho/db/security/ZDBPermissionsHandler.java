package com.adventnet.zoho.db.security;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ZDBPermissionsHandler {
    /**
     * A permission array has 15 slots: 0 CANREAD, 1 CANEXPORT, 2 CANVUD, 3 CANADD, 4 CANMODIFY,
     * 5 CANDELETE, 6 CANDELETEALL, 7 CANAPPENDIMPORT, 8 CANUPDATEIMPORT, 9 CANTRUNCATEIMPORT,
     * 10 CANDELUPDATEADDIMPORT, 11 CANSHARE, 12 VUD_SHOWSELCOLS, 13 CANDRILLDOWN, 14 ALLOWDISCUSSION.
     */
    static final int PERMS_COUNT = 15;

    private static final String PERM_KEY = "_ZDBPERMS_";

    /** Drops the permissions cached on the request for the view and user. */
    public static void clearPermInReq(Long objId, long zuId, ZDBRequest request) {
        request.removeAttribute(PERM_KEY + objId + "_" + zuId);
    }

    /** The permissions on a new view of the database: all for its owners, reading alone for others. */
    public static int[] getClientViewPermsForDBEntry(Long dbId, ZDBRequest request, int viewType) throws Exception {
        int[] perms = getEmptyPermsArray(PERMS_COUNT);
        if (ZDBSecurityAPI.isDBOwner(dbId, request)) {
            Arrays.fill(perms, 1);
        } else {
            System.arraycopy(ZDBPermissionConstants.READONLY_PERMS, 0, perms, 0, PERMS_COUNT);
        }
        return perms;
    }

    /** The dashboard the view is opened in (the CONTAINERID parameter), when the dashboard holds it. */
    public static Long getContainerIdIfPresent(ViewConfig vc, ZDBRequest request) throws Exception {
        Long containerId = request.getOptionalLongParam("CONTAINERID");
        if (containerId == null || containerId.longValue() == vc.viewId) {
            return null;
        }
        ViewConfig container = ZDBCacheAPI.getConfig(containerId, request);
        return container.containsChild(vc.viewId) ? containerId : null;
    }

    /** The user's permissions on the dashboard (CONTAINERID) the view is opened in; none outside one. */
    public static int[] getContainerPermissions(Long objId, long zuId, ZDBRequest request) throws Exception {
        Long containerId = getContainerIdIfPresent(ZDBCacheAPI.getConfig(objId, request), request);
        return containerId != null ? getViewPermissionsForUser(containerId, zuId, request) : getEmptyPermsArray(PERMS_COUNT);
    }

    /**
     * The permissions the database's owner leaves to its admins and users (database property
     * RESTRICTED_PERMS, "1$0$1…"); all when it is not set.
     */
    public static int[] getDBOwnerRestrictedPermissions(Long dbId, ZDBRequest request) throws Exception {
        String perms = ZDBCacheAPI.getDBConfig(dbId, request).getDBProp("RESTRICTED_PERMS"); // No I18N
        if (perms == null) {
            int[] all = getEmptyPermsArray(PERMS_COUNT);
            Arrays.fill(all, 1);
            return all;
        }
        return ZDBSecurityAPI.convertPermsAsIntArr(perms, "$");
    }

    /** The permissions that hold for a whole database share: read, export and view underlying data. */
    public static int[] getDBPermissionsAlone(int[] perms) {
        int[] dbPerms = getEmptyPermsArray(perms.length);
        for (int i = 0; i < 3 && i < perms.length; i++) {
            dbPerms[i] = perms[i];
        }
        return dbPerms;
    }

    public static int[] getEmptyPermsArray(int size) {
        return new int[size];
    }

    /** The current user's permissions on the view, kept on the request for later checks. */
    public static int[] getPermArrForUser(Long objId, ZDBRequest request) throws Exception {
        long zuId = request.getZUID();
        String key = PERM_KEY + objId + "_" + zuId;
        int[] perms = (int[]) request.getAttribute(key);
        if (perms == null) {
            perms = getViewPermissionsForUser(objId, zuId, request);
            request.setAttribute(key, perms);
        }
        return perms;
    }

    public static String getPermStringFromArray(int[] perms) {
        return getPermStringFromArray(perms, "$");
    }

    public static String getPermStringFromArray(int[] perms, String separator) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < perms.length; i++) {
            if (i > 0) {
                buf.append(separator);
            }
            buf.append(perms[i]);
        }
        return buf.toString();
    }

    public static String getPermissionForUser(Long objId, ZDBRequest request) throws Exception {
        return getPermStringFromArray(getPermArrForUser(objId, request));
    }

    /** The permissions of the view's private link (its share to -30). */
    public static int[] getPrivatePermissionsAlone(Long objId, ZDBRequest request) throws Exception {
        return getPermissionsSharedTo(objId, -30L);
    }

    /** The user's permissions on the view for the remote API. */
    public static int[] getRemoteAPIPermLevel(ViewConfig vc, ZDBRequest request) throws Exception {
        return getPermArrForUser(vc.viewId, request);
    }

    /** The permissions of the view's share to embedding services (-40). */
    public static int[] getSFTabPermissionsAlone(Long objId, ZDBRequest request) throws Exception {
        return getPermissionsSharedTo(objId, -40L);
    }

    /** A slideshow shows its views to read alone. */
    public static Object getSlideshowPermissionsAsString(long objId, ZDBRequest request) {
        return getPermStringFromArray(ZDBPermissionConstants.READONLY_PERMS);
    }

    public static Object getViewPermissionsForClient(Long dbId, ZDBRequest request, int viewType) throws Exception {
        return getPermStringFromArray(getClientViewPermsForDBEntry(dbId, request, viewType));
    }

    /** The maker of a new view may do everything with it. */
    public static String getViewPermissionsForCreation(Integer viewType) {
        int[] perms = getEmptyPermsArray(PERMS_COUNT);
        Arrays.fill(perms, 1);
        return getPermStringFromArray(perms);
    }

    /**
     * The user's permissions on the view: all for the database owners and admins and the view's
     * owner; else the union of what was shared to the user, the user's e-mail ids, the user's
     * groups and the public (shared to -20).
     */
    public static int[] getViewPermissionsForUser(Long objId, long zuId, ZDBRequest request) throws Exception {
        int[] perms = getEmptyPermsArray(PERMS_COUNT);
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
        if (ZDBSecurityAPI.isUserDBOwner(vc.getDBID(), zuId, request) || ZDBSecurityAPI.isUserObjectOwner(objId, zuId, request)) {
            Arrays.fill(perms, 1);
            return perms;
        }
        String[] emailIds = zuId > 0 ? ZDBZIDUtil.getEmailIdsOfUserFromZUID(zuId, request, true) : new String[0];
        String sql = SQLQueryAPI.getSQLString("ZDBGetViewPermsForUser", new Object[][] {{"OBJID", objId}, {"ZUID", zuId}, {"EMAILIDS", emailIds}, {"PUBLICZUID", -20L}});
        ArrayList<Object[]> rows = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(vc.getDBID()));
        for (Object[] row : rows) {
            int[] rowPerms = new int[PERMS_COUNT];
            for (int i = 0; i < PERMS_COUNT && i < row.length; i++) {
                rowPerms[i] = row[i] == null ? 0 : ((Number) row[i]).intValue();
            }
            permOr(perms, rowPerms);
        }
        return perms;
    }

    /** The database is shared to the support team (its e-mail id is the setting zdb.support.emailid). */
    public static boolean isDBSharedToZRAdmin(Long dbId, ZDBRequest request) throws Exception {
        String supportEmail = ZDBGlobalSettings.get("zdb.support.emailid"); // No I18N
        if (supportEmail == null) {
            return false;
        }
        return ZDBSecurityAPI.isDBSharedToUser(dbId, -1L, new String[] {supportEmail}, request);
    }

    public static boolean isEmailIngAllowedOnDBID(Long dbId, long ownerZuId, ZDBRequest request, boolean isSchedule) throws Exception {
        return thisActionNotRestrictedForDBOwner(ownerZuId, dbId, request, "PERM_EMAIL"); // No I18N
    }

    public static boolean isEmailingAllowed(Long objId, Long zuId, ZDBRequest request, boolean isSchedule) throws Exception {
        Long dbId = ZDBCacheAPI.getConfig(objId, request).getDBID();
        return isEmailIngAllowedOnDBID(dbId, ZDBSecurityAPI.getDBOwnerZUID(dbId, request), request, isSchedule);
    }

    /** Sets in perms every permission that other holds. */
    public static void permOr(int[] perms, int[] other) {
        for (int i = 0; i < perms.length && i < other.length; i++) {
            perms[i] = perms[i] | other[i];
        }
    }

    /** Keeps read, export, view-underlying-data and drill-down alone. */
    public static void sanitizeAsReadOnlyPerms(int[] perms) {
        for (int i = 3; i <= 11; i++) {
            perms[i] = 0;
        }
        perms[14] = 0;
    }

    /** Discussing is open to the groups of the main domain ("-1") alone. */
    public static void sanitizeDiscussionPermForDomainGroups(int discussPerm, int[] perms, ZDBGroup group, ZDBRequest request) {
        perms[14] = "-1".equals(group.getGroupsZAID()) ? discussPerm : 0;
    }

    /** Users of other domains may not discuss. */
    public static void sanitizeDiscussionPermForDomainUsers(int[] perms, ZDBRequest request) {
        if (request.getZAID() != null) {
            perms[14] = 0;
        }
    }

    /** Rows can be added, changed, deleted and imported in tables and tabular views alone. */
    public static void sanitizePermsAsPerViewType(Long objId, Long dbId, int viewType, int[] perms, ZDBRequest request) {
        if (viewType != 0 && viewType != 5) {
            for (int i = 3; i <= 10; i++) {
                perms[i] = 0;
            }
        }
    }

    /** Only the database's owners may let others share on. */
    public static void sanitizeSharePerm(int[] perms, Long dbId, ZDBRequest request) throws Exception {
        if (!ZDBSecurityAPI.isDBOwner(dbId, request)) {
            perms[11] = 0;
        }
    }

    /** The owner left the action (PERM_EXPORT, PERM_PUBLISH, PERM_EMAIL…) open (database property set to false closes it). */
    public static boolean thisActionNotRestrictedForDBOwner(Long ownerZuId, Long dbId, ZDBRequest request, String action) throws Exception {
        return !"false".equalsIgnoreCase(ZDBCacheAPI.getDBConfig(dbId, request).getDBProp(action));
    }

    /** Keeps in perms only the permissions that allowed holds too. */
    public static void permAnd(int[] perms, int[] allowed) {
        for (int i = 0; i < perms.length && i < allowed.length; i++) {
            perms[i] = perms[i] & allowed[i];
        }
    }

    private static int[] getPermissionsSharedTo(Long objId, long sharedTo) throws Exception {
        int[] perms = getEmptyPermsArray(PERMS_COUNT);
        String sql = SQLQueryAPI.getSQLString("ZDBGetViewPermsSharedTo", new Object[][] {{"OBJID", objId}, {"SHAREDTO", sharedTo}});
        for (Object[] row : SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objId))) {
            for (int i = 0; i < PERMS_COUNT && i < row.length; i++) {
                perms[i] = perms[i] | (row[i] == null ? 0 : ((Number) row[i]).intValue());
            }
        }
        return perms;
    }

    /**
     * A support admin (ZDBSecurityProvider.zrSupportAdminMembersZUID) opening a workspace whose
     * owner allowed support access (database property SUPPORT_ACCESS = true).
     */
    public static boolean isZRSupportAdminAccess(Long dbId, long zuId, ZDBRequest request) throws Exception {
        List supportAdmins = com.adventnet.zoho.db.sas.ZDBSecurityProvider.zrSupportAdminMembersZUID();
        if (supportAdmins == null || !supportAdmins.contains(zuId)) {
            return false;
        }
        return "true".equalsIgnoreCase(ZDBCacheAPI.getDBConfig(dbId, request).getDBProp("SUPPORT_ACCESS", "false")); // No I18N
    }
}
