package com.adventnet.zoho.db.security;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.ViewConfig;

public class ZDBPermissionsHandler {
    public static void clearPermInReq(Long id, long id1, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.clearPermInReq not written yet");
    }

    public static int[] getClientViewPermsForDBEntry(Long id, ZDBRequestHttpImpl request, int num) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.getClientViewPermsForDBEntry not written yet");
    }

    public static Long getContainerIdIfPresent(ViewConfig vc, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.getContainerIdIfPresent not written yet");
    }

    public static Object[] getContainerPermissions(Long id, long id1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.getContainerPermissions not written yet");
    }

    public static Object getDBOwnerRestrictedPermissions(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.getDBOwnerRestrictedPermissions not written yet");
    }

    public static int[] getDBPermissionsAlone(int[] ints0) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.getDBPermissionsAlone not written yet");
    }

    public static int[] getEmptyPermsArray(int num) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.getEmptyPermsArray not written yet");
    }

    public static int[] getPermArrForUser(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.getPermArrForUser not written yet");
    }

    public static String getPermStringFromArray(int[] ints0) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.getPermStringFromArray not written yet");
    }

    public static String getPermStringFromArray(int[] ints0, String name) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.getPermStringFromArray not written yet");
    }

    public static String getPermissionForUser(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.getPermissionForUser not written yet");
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

    public static int[] getViewPermissionsForUser(Long id, long id1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.getViewPermissionsForUser not written yet");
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

    public static void permOr(int[] ints0, int[] ints1) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.permOr not written yet");
    }

    public static void sanitizeAsReadOnlyPerms(int[] ints0) {
        throw new UnsupportedOperationException("ZDBPermissionsHandler.sanitizeAsReadOnlyPerms not written yet");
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
