package com.adventnet.zoho.db.security;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import java.util.Arrays;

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

    public static int[] getClientViewPermsForDBEntry(Long id, ZDBRequestHttpImpl request, int num) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.getClientViewPermsForDBEntry not written yet");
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

    public static Object[] getContainerPermissions(Long id, long id1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.getContainerPermissions not written yet");
    }

    public static Object getDBOwnerRestrictedPermissions(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.getDBOwnerRestrictedPermissions not written yet");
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

    public static int[] getPrivatePermissionsAlone(Long id, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.getPrivatePermissionsAlone not written yet");
    }

    public static Object[] getRemoteAPIPermLevel(ViewConfig vc, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.getRemoteAPIPermLevel not written yet");
    }

    public static int[] getSFTabPermissionsAlone(Long id, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.getSFTabPermissionsAlone not written yet");
    }

    public static Object getSlideshowPermissionsAsString(long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.getSlideshowPermissionsAsString not written yet");
    }

    public static Object getViewPermissionsForClient(Long id, ZDBRequest request, int num) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.getViewPermissionsForClient not written yet");
    }

    public static String getViewPermissionsForCreation(Integer num) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.getViewPermissionsForCreation not written yet");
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

    public static boolean isDBSharedToZRAdmin(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.isDBSharedToZRAdmin not written yet");
    }

    public static boolean isEmailIngAllowedOnDBID(Long id, long id1, ZDBRequest request, boolean flag) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.isEmailIngAllowedOnDBID not written yet");
    }

    public static boolean isEmailingAllowed(Long id, Long id1, ZDBRequest request, boolean flag) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.isEmailingAllowed not written yet");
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

    public static void sanitizeDiscussionPermForDomainGroups(int num, int[] ints1, ZDBGroup zDBGroup, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.sanitizeDiscussionPermForDomainGroups not written yet");
    }

    public static void sanitizeDiscussionPermForDomainUsers(int[] ints0, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.sanitizeDiscussionPermForDomainUsers not written yet");
    }

    public static void sanitizePermsAsPerViewType(Long id, Long id1, int num, int[] ints3, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.sanitizePermsAsPerViewType not written yet");
    }

    public static void sanitizeSharePerm(int[] ints0, Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.sanitizeSharePerm not written yet");
    }

    public static boolean thisActionNotRestrictedForDBOwner(Long id, Long id1, ZDBRequest request, String name) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner not written yet");
    }
}
