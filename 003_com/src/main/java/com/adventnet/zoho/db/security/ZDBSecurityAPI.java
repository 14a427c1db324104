package com.adventnet.zoho.db.security;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.ViewConfig;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;

public class ZDBSecurityAPI {
    public static final String SHAREINFONAMESPACEZSOID = "SHAREINFONAMESPACEZSOID";

    public static final String SHAREINFONAMESPACE = "SHAREINFONAMESPACE";

    public static final Map SECRET_KEY = null /*VAL*/;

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

    public static void checkAndThrowNeedsLoginException() {
        throw new UnsupportedOperationException("ZDBSecurityAPI.checkAndThrowNeedsLoginException not written yet");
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

    public static int[] convertPermsAsIntArr(String name, String name1) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.convertPermsAsIntArr not written yet");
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

    public static void deletePermIdForDrillColsRows(List list) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.deletePermIdForDrillColsRows not written yet");
    }

    public static void deletePermIdForVUDColsRows(List list) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.deletePermIdForVUDColsRows not written yet");
    }

    public static void deletePermIdRows(List list) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.deletePermIdRows not written yet");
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

    public static void fillPermissionArray(Object[][] objectss, int[] ints1, int num, int num3) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.fillPermissionArray not written yet");
    }

    public static void fillRelColInfo(List list, Set<Long> set, Long id) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.fillRelColInfo not written yet");
    }

    public static void fillVUDColInfo(List list, Set set, Long id) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.fillVUDColInfo not written yet");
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

    public static ArrayList getAdminMemberEmailIds(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getAdminMemberEmailIds not written yet");
    }

    public static ArrayList<String> getAdminMemberEmailIdsForDomain(Long id, String name, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getAdminMemberEmailIdsForDomain not written yet");
    }

    public static List getAdminMembersZUIDs(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getAdminMembersZUIDs not written yet");
    }

    public static ArrayList<Long> getAdminRoleZSOIDListForUser(long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getAdminRoleZSOIDListForUser not written yet");
    }

    public static Long[] getAdminUserObjIds(ArrayList arrayList, Long id) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getAdminUserObjIds not written yet");
    }

    public static HashMap<String,ArrayList> getAdminUsers(Long id, Long id1) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getAdminUsers not written yet");
    }

    public static List getAllAdminMemberZUIDsList(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getAllAdminMemberZUIDsList not written yet");
    }

    public static HashMap<String, ArrayList> getAllGroupsMember(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getAllGroupsMember not written yet");
    }

    public static String getCriteria(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getCriteria not written yet");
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

    public static String getDBOwnerEmailId(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getDBOwnerEmailId not written yet");
    }

    public static long getDBOwnerZUID(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getDBOwnerZUID not written yet");
    }

    public static Object[] getDBOwnerZuIdAndObjIdStatusWithoutUsingConfig(Long id, Object obj) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getDBOwnerZuIdAndObjIdStatusWithoutUsingConfig not written yet");
    }

    public static ArrayList<Long> getDBOwnersZUIDs(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getDBOwnersZUIDs not written yet");
    }

    public static void getDecryptedCriteria(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getDecryptedCriteria not written yet");
    }

    public static String getDefaultDomainName(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getDefaultDomainName not written yet");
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
        throw new UnsupportedOperationException("ZDBSecurityAPI.getEmailId not written yet");
    }

    public static ArrayList getEmailIdsFromEmailIdZUIDList(ArrayList arrayList) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getEmailIdsFromEmailIdZUIDList not written yet");
    }

    public static ArrayList getEmailIdsFromEmailIdZUIDListForDomainUsers(ArrayList arrayList, String name) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getEmailIdsFromEmailIdZUIDListForDomainUsers not written yet");
    }

    public static Object getFirstName() {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getFirstName not written yet");
    }

    public static String getFullName() {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getFullName not written yet");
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

    public static List getPermIdsForCriteria(String name) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getPermIdsForCriteria not written yet");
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

    public static Object getUserDisplayName() {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getUserDisplayName not written yet");
    }

    public static String getZAIDCriteria(String name, String name1) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getZAIDCriteria not written yet");
    }

    public static String getZAIDCriteria(String name, String name1, boolean flag) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getZAIDCriteria not written yet");
    }

    public static String getZAIDCriteriaForGroups(String name, String name1, boolean flag) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getZAIDCriteriaForGroups not written yet");
    }

    public static long getZUID() {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getZUID not written yet");
    }

    public static Object getzaIdvsAllAdminMembers(Long id) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.getzaIdvsAllAdminMembers not written yet");
    }

    public static boolean hasContactImage(Long id) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.hasContactImage not written yet");
    }

    public static boolean hasModifyPermission(Long id, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.hasModifyPermission not written yet");
    }

    public static boolean hasSaveAsPermission(Long id, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.hasSaveAsPermission not written yet");
    }

    public static void insertDefDrillColInfo(List list) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.insertDefDrillColInfo not written yet");
    }

    public static void insertDefVUDColInfo(List list) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.insertDefVUDColInfo not written yet");
    }

    public static void insertInvolvedColInfo(List list) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.insertInvolvedColInfo not written yet");
    }

    public static Boolean isActiveUserInOrg(Long id, Long id1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isActiveUserInOrg not written yet");
    }

    public static boolean isAdminMember(Long id, Long id1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isAdminMember not written yet");
    }

    public static boolean isAllowed(int[] ints0, String name) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isAllowed not written yet");
    }

    public static boolean isAlreadySharedBySameUser(long id, long id1, String name, String name3, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isAlreadySharedBySameUser not written yet");
    }

    public static boolean isAlreadySharedBySameUser(long id, long id1, String name, String name3, ZDBRequest request, String name5) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isAlreadySharedBySameUser not written yet");
    }

    public static boolean isAnyOperationAllowed(Long id, ZDBRequest request, String[] stringArr) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isAnyOperationAllowed not written yet");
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

    public static boolean isDBAdminMember(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isDBAdminMember not written yet");
    }

    public static boolean isDBFeatured(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isDBFeatured not written yet");
    }

    public static boolean isDBOwner(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isDBOwner not written yet");
    }

    public static boolean isDBOwnerAndNotDBAdmin(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isDBOwnerAndNotDBAdmin not written yet");
    }

    public static boolean isDBOwnerOnViewId(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isDBOwnerOnViewId not written yet");
    }

    public static boolean isDBOwnerOrAnyViewsShared(long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isDBOwnerOrAnyViewsShared not written yet");
    }

    public static boolean isDBSharedToUser(Long id, long id1, String[] stringArr, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isDBSharedToUser not written yet");
    }

    public static boolean isDBTemplate(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isDBTemplate not written yet");
    }

    public static boolean isErrorUser() {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isErrorUser not written yet");
    }

    public static boolean isFilterCriteriaRefiningEnabled() {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isFilterCriteriaRefiningEnabled not written yet");
    }

    public static boolean isInGroup(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isInGroup not written yet");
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

    public static boolean isObjectOwner(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isObjectOwner not written yet");
    }

    public static boolean isOperationAllowed(Long id, ZDBRequest request, String name) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isOperationAllowed not written yet");
    }

    public static boolean isOperationAllowedForUser(Long id, long id1, String name, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isOperationAllowedForUser not written yet");
    }

    public static boolean isOrgAdmin(long id, Long id1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isOrgAdmin not written yet");
    }

    public static boolean isPrivateLinkSessionAuthenticated(Long id, String name) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isPrivateLinkSessionAuthenticated not written yet");
    }

    public static boolean isPublicUser() {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isPublicUser not written yet");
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

    public static boolean isUserDBOwner(Long id, Long id1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isUserDBOwner not written yet");
    }

    public static Boolean isUserHavePrivateLinks(Long id) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isUserHavePrivateLinks not written yet");
    }

    public static boolean isUserInGroup(Long id, Long[] longs1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isUserInGroup not written yet");
    }

    public static boolean isUserObjectOwner(Long id, Long id1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isUserObjectOwner not written yet");
    }

    public static boolean isValidIntegRequest(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isValidIntegRequest not written yet");
    }

    public static boolean isWriteAllowed(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.isWriteAllowed not written yet");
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

    public static void populateAllowedDefColumns(List list, List list1, Set set) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.populateAllowedDefColumns not written yet");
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

    public static String removeCurrentUserEmailId(String name, String name1) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.removeCurrentUserEmailId not written yet");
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

    public static void throwEmailIdNotAvailableForZUID(Long id) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.throwEmailIdNotAvailableForZUID not written yet");
    }

    public static void throwInvalidUser(String name) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.throwInvalidUser not written yet");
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

    public static void validateIfCanShareViews(long[] longs0, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.validateIfCanShareViews not written yet");
    }

    public static void validateIfDBOwner(Long id, ZDBRequest request, String name) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.validateIfDBOwner not written yet");
    }

    public static void validateIfDBOwnerAndNotDBAdmin(Long id, ZDBRequest request, String name) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.validateIfDBOwnerAndNotDBAdmin not written yet");
    }

    public static void validateIfDBOwnerForObject(Long id, ZDBRequestHttpImpl request, String name) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.validateIfDBOwnerForObject not written yet");
    }

    public static void validateIfGroupIdsBelongsToSameDB(Long[] longs0, Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.validateIfGroupIdsBelongsToSameDB not written yet");
    }

    public static void validateIfObjIdBelongsToSameDB(Long id, Long id1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.validateIfObjIdBelongsToSameDB not written yet");
    }

    public static void validateIfObjIdsBelongsToSameDB(long[] longs0, Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.validateIfObjIdsBelongsToSameDB not written yet");
    }

    public static void validateIfObjIdsBelongsToSameDB(long[] longs0, Long id, ZDBRequestHttpImpl request, boolean flag) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.validateIfObjIdsBelongsToSameDB not written yet");
    }

    public static void validateIfOperationAllowed(Long id, ZDBRequest request, String name, String name3) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.validateIfOperationAllowed not written yet");
    }

    public static void validateModifyPermission(Long id, ZDBRequest request, String name) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.validateModifyPermission not written yet");
    }

    public static void validateandUpdateZduserList(String[] stringArr, Long id, ZDBRequest request, String name) {
        throw new UnsupportedOperationException("ZDBSecurityAPI.validateandUpdateZduserList not written yet");
    }
}
