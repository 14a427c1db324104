/*
 * Serves the public-sharing screens for views in a database. updateViewModel fills request
 * attributes for the make-public dialog, either for a batch of selected views or for one view
 * together with its current public permission flags. processEventInTxn applies a submitted action:
 * grant read-only public access through makeViewsPublic, strip all public permissions from a
 * database, or change whether a public database is listed. Public access lives in permission rows
 * whose shared-to ID is -20 and whose email is "Public Visitor". Each write path ends by marking
 * the database's cached configuration modified, and removeAllPublicViews repeats the removal steps
 * for every database the requesting user owns.
 */
package com.adventnet.zoho.db.security;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.za.DynDrill.ZADynDrillUtil;
import com.adventnet.zoho.za.vud.ZAVUDPermUtil;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.auditlog.ZRAuditRule;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.sharing.RevokeColumnAccessCommonUtil;
import com.zoho.reports.sharing.ZRRevokeColAccessHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 * Implements the constant interfaces so names such as READONLY and
 * PUBLIC_DB_LISTING_REMOVAL_NOT_ALLOWED can be used unqualified.
 */
public class ZDBPublicPermissionsController extends TxnViewController implements JavaScriptConstants, ZDBSecurityConstants, SQLQueryColConstants, ZDBMetaDataConstants, ZDBSecurityErrorCodes, ZDBPaymentErrorCodes, ZDBDataErrorCodes, ZDBCommonErrorCodes, ZDBPermissionConstants, RedisConstants {
    /**
     * Both recognised actions pass the same gate before setting any attribute: the database
     * owner's ZUID comes from the DB ID, the PERM_MAKEPUBLIC restriction is checked, and public
     * sharing must be enabled for the owner's org. Any other ZDBACTION skips both branches but
     * still gets the listing attributes at the end.
     */
    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception {

        HttpServletRequest request = viewCtx.getRequest();
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        Long dbId = req.getRequiredLongParam("DBID");
        String action = req.getRequiredParam("ZDBACTION");

        if ("MAKESELVIEWSPUBLIC".equals(action)) {
            Long adminZUID = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
            if (!ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner(adminZUID, dbId, req, "PERM_MAKEPUBLIC")) {
                ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
            }

            String ownerEmail = ZDBZIDUtil.getEmailIdFromZUID(adminZUID);
            long zsoId = ZDBServiceOrgAPI.getSuperAdminsZsoid(adminZUID);
            ZDBSecurityAPI.checkNThrowIfPublicSharingDisabled(ownerEmail, req, zsoId);

            // OBJIDS is a comma-separated ID list, so "101,102" becomes {101, 102}.
            long[] objIds = ZDBParseUtil.splitAsLong(req.getRequiredParam("OBJIDS"), ",", "OBJIDS");
            // A single view gets its own filter, VUD and drill column details. Several views
            // instead get generic drill flags, because per-view column lists do not apply to a
            // batch.
            if (objIds.length == 1) {
                ZDBFilterCriteriaUtil.setAttributesForFilterCriteria(objIds[0], false, req);
                ZAVUDPermUtil.setVUDColsDetForView(objIds[0],req);
                ZADynDrillUtil.setDrillColsDetForView(objIds[0],req);
            } else {
                // Defaults to "true" and is downgraded to "false" when dynamic drill is not
                // enabled for shared users.
                req.setAttribute("DRILL_COLEDIT_ALLOWED", "true");
                if(!ZADynDrillUtil.isDynDrillEnabledForsharedUser(req)) {
                    req.setAttribute("DRILL_COLEDIT_ALLOWED", "false");
                }
                req.setAttribute("DRILL_FORMULTIVIEWS", "true");
            }
            // The page receives the validated IDs joined back into a string, not the raw
            // parameter.
            String objIdsStr = ZDBSecurityAPI.validateAndgetObjIdsAsString(objIds, req, true);
            request.setAttribute("OBJIDS", objIdsStr);
            request.setAttribute("DBID", dbId);



        } else if ("MAKETHISVIEWPUBLIC".equals(action)) {
            Long adminZUID = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
            if (!ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner(adminZUID, dbId, req, "PERM_MAKEPUBLIC")) {
                ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
            }

            String ownerEmail = ZDBZIDUtil.getEmailIdFromZUID(adminZUID);
            long zsoId = ZDBServiceOrgAPI.getSuperAdminsZsoid(adminZUID);
            ZDBSecurityAPI.checkNThrowIfPublicSharingDisabled(ownerEmail, req, zsoId);

            long objId = req.getRequiredLongParam("OBJID");
            ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
            // Element 1 of viewDet is read as the view's display name.
            String dispName = (String) vc.viewDet[1];
            // Comma-joined Boolean flags from the view's existing public permission row, or an
            // empty string if the view has none yet.
            String permissions = getPublicPermissionsForObj(objId);
            ZDBFilterCriteriaUtil.setAttributesForFilterCriteria(objId, false, req);
            ZAVUDPermUtil.setVUDColsDetForView(objId, req);
            ZADynDrillUtil.setDrillColsDetForView(objId,req);
            request.setAttribute("PUBLICPERM", permissions);
            request.setAttribute("OBJIDS", "" + objId);
            request.setAttribute("SHAREOBJDISPNAME", dispName);
            request.setAttribute("DBID", dbId);
        }
        // Element 10 of the DB details is read as a Boolean. ISLISTED is true when that flag is
        // set or when the owner's plan ID is 7201, since that plan disallows publishing. Example:
        // plan 7201 with the flag false gives isPublishAllowed false and isListed true.
        Object[] dbDetails = ZDBMetaDataAPI.getDBDetails(dbId,req);
        long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
        boolean isPublishAllowed = ZDBPaymentAPI.getUserPlanId(zuId,req) != 7201L;
        boolean isListed = (Boolean) dbDetails[10] || !isPublishAllowed;
        request.setAttribute("ISLISTED",isListed);
        request.setAttribute("ISPUBLISHALLOWED",isPublishAllowed);
    }

    /**
     * Looks up the permission row for this object and ZUID -20, takes the first row, and joins
     * each column, cast to Boolean, with commas. A row {true, false, true} gives
     * "true,false,true"; no row gives "". Any non-Boolean column makes the cast throw.
     */
    private String getPublicPermissionsForObj(Long objId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetPublicPermissionsForObj", new Object[][]{{"OBJID", objId}, {"ZUID", -20L}});
        Object[] perms = SQLQueryAPI.getFirstResultAsArray(sql, null);

        String permStr = "";
        if (perms == null) {
            return permStr;
        }
        for (int i = 0; i < perms.length; i++) {
            boolean perm = (Boolean) perms[i];
            if (i > 0) {
                permStr = permStr + ",";
            }
            permStr = permStr + "" + (perm);
        }
        return permStr;
    }

    /**
     * Runs the superclass event handling and returns null, so no ActionForward is given back to
     * the framework.
     */
    @Override
    public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {
        super.processEvent(viewCtx, request, response, eventType);
        return null;
    }

    /**
     * Handles MAKEPUBLIC, REMOVEPUBLICPERMISSIONS and ZDBMAKEDBLISTED. Any other action only
     * reaches the DB-level cache invalidation at the end.
     */
    @Override
    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        Long dbId = req.getRequiredLongParam("DBID");
        String action = req.getRequiredParam("ZDBACTION");

        if ("MAKEPUBLIC".equals(action)) {
            String permStr = req.getParam("PERMISSIONS");
            String filterCriteria = req.getParam("FILTERCRITERIA");
            boolean inheritParentFilterCriteria = req.getRequiredBooleanParam("INHERITPARENTCRITERIA");
            boolean isListed = req.getRequiredBooleanParam("ISLISTED");

            String objIdsString = req.getRequiredParam("OBJIDS");
            long[] objIds = ZDBParseUtil.splitAsLong(objIdsString, ",", "OBJIDS");
            // PERMISSIONS is a "$"-separated string turned into an int array. makeViewsPublic
            // later reduces it to read-only flags in place.
            int[] permsArr = ZDBSecurityAPI.convertPermsAsIntArr(permStr, "$");
            makeViewsPublic(objIds, dbId, permsArr, filterCriteria, inheritParentFilterCriteria, isListed, req);

        } else if ("REMOVEPUBLICPERMISSIONS".equals(action)) {
            ZDBSecurityAPI.validateIfDBOwner(dbId, req, " to remove the public permissions of this database.");
            Long[] publicUserIds = new Long[]{-20L};
            // The column-revoke helper is built before the public rows are removed. Its
            // deleteDepViewsOnRevokeColAccess call is held back until after the permission removal
            // and child-view deletion.
            RevokeColumnAccessCommonUtil revokeColumnAccessCommonUtil = ZRRevokeColAccessHandler.deleteChildViewsOnRevokeColAccess(dbId, "REMOVEUSERFORDB", publicUserIds, req);
            ZDBSecurityAPI.removePublicPermissionForDB(dbId, req);
            ZDBSecurityAPI.deleteChildViewsOnAccessChange(dbId, req);
            revokeColumnAccessCommonUtil.deleteDepViewsOnRevokeColAccess();
            // Once its public permissions are gone, the database is switched to private if the
            // check finds that necessary.
            ZDBMetaDataAPI.checkIfDBPublicAndMakeAsPrivateIfNeeded(dbId, req);
            ZDBCacheAPI.setDBConfigModified(dbId,req);
        }
        else if(action.equals("ZDBMAKEDBLISTED")){
            ZDBSecurityAPI.validateIfDBOwner(dbId, req, " to change the listing of this database.");
            // ISLISTED defaults to false, so a missing parameter is a request to unlist.
            boolean isListed = req.getBooleanParam("ISLISTED",false);
            boolean isPublishAllowed = ZDBPaymentAPI.getUserPlanId(req.getZUID(),req) != 7201L;
            // Unlisting is refused for plan 7201. For example, ISLISTED=false on that plan throws
            // PUBLIC_DB_LISTING_REMOVAL_NOT_ALLOWED before any update.
            if(!isListed && !isPublishAllowed){
                throw new ZDBException(PUBLIC_DB_LISTING_REMOVAL_NOT_ALLOWED,null,null);
            }
            ZDBSecurityConfigAPI.updateDBAccessLevel(dbId, true, isListed, req);
            ZDBCacheAPI.setDBConfigModified(dbId, req);
        }
        // Runs for every action, including unmatched ones, after the per-action cache flag.
        ZDBCacheAPI.setConfigModifiedAtDBLevel(dbId,req);
        return null;
    }

    /**
     * Checks ownership, the PERM_MAKEPUBLIC restriction and the org's public-sharing setting, then
     * sorts views into not-yet-public ones, which get new permission rows, and already-public
     * ones, whose rows are edited. Both groups then go through one bulk public-settings update and
     * a DB access-level update.
     */
    public static void makeViewsPublic(long[] objIds, Long dbId, int[] permsArr, String filterCriteria, boolean inheritParentFilterCriteria, boolean isListed, ZDBRequest req) throws Exception {
        ZDBSecurityAPI.validateIfDBOwner(dbId, req, " to make the views in this database public.");

        Long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
        if (!ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner(zuId, dbId, req, "PERM_MAKEPUBLIC")) {
            ZDBCommonExceptionAPI.throwNotAuthorized(" to make the views in this database public.", I18NAPI.getValForRequest(req, "zrpt.security.dbowner.dbOwner_has_permission"));
        }

        String ownerEmail = ZDBZIDUtil.getEmailIdFromZUID(zuId);
        long zsoId = ZDBServiceOrgAPI.getSuperAdminsZsoid(zuId);
        ZDBSecurityAPI.checkNThrowIfPublicSharingDisabled(ownerEmail, req, zsoId);
        ZDBSecurityAPI.validateAndgetObjIdsAsString(objIds, req, true);
        boolean isPublishAllowed = ZDBPaymentAPI.getUserPlanId(zuId,req) != 7201L;
        // On plan 7201 the requested listing is ignored and isListed is forced to true. On other
        // plans the caller's value is kept.
        isListed = isPublishAllowed ? isListed : !isPublishAllowed;
        // permsArr is changed in place, so both the insert path and the edit path use the
        // read-only flags.
        ZDBPermissionsHandler.sanitizeAsReadOnlyPerms(permsArr);
        req.getDomainMap();
        Long sharedByZUID = req.getZUID();
        String sharedByZAID = null;
        // The drill type falls back to ZADynDrillUtil.DEFAULTDRILLTPE_INDEX. Only the values 1 and
        // 2 cause drill column rows to be written.
        Integer drillTypeIndex = req.getIntParam("DRILLTYPEINDEX", ZADynDrillUtil.DEFAULTDRILLTPE_INDEX);
        sharedByZAID = req.getZAID();
        List<Object[]> vudColInfo = new ArrayList<>();
        StringBuilder perms = new StringBuilder();
        List<Object[]> DrillColInfo = new ArrayList<>();
        // Comma lists become sets of strings, so "5,9" gives {"5","9"}. A missing parameter gives
        // an empty set.
        Set defVUDCols = (req.getParam("DEF_VUD_COLS") != null ? new HashSet(Arrays.asList(req.getParam("DEF_VUD_COLS").split(",")))  : new HashSet());
        Set defDrillCols = (req.getParam("DEF_DRILL_COLS") != null ? new HashSet(Arrays.asList(req.getParam("DEF_DRILL_COLS").split(",")))  : new HashSet());

        ArrayList newEntries = new ArrayList();
        ArrayList existingEntries = new ArrayList();
        boolean firstLoop = true;
        StringBuffer viewNamesBuffer = new StringBuffer();
        // Sorts each view and builds the settings list for the bulk update. On a non-PG build,
        // objIds {101, 102} give "(101,R),(102,R)", with R the READONLY value. A PG build adds the
        // fixed extra columns inside each tuple.
        for (long objId : objIds) {
            ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
            // A view counts as already public when element 12 of viewDet equals 1.
            boolean isPublic = (Integer) vc.viewDet[12] == 1;
            if (isPublic) {
                existingEntries.add(objId);
            } else {
                newEntries.add(objId);
            }
            if (!firstLoop) {
                perms.append(',');
                viewNamesBuffer.append(",");
            }
            viewNamesBuffer.append(vc.getDisplayName());
            firstLoop = false;
            if (ZDBGeneralUtil.isPGBuild()) {
                perms.append('(').append(objId).append(',').append(READONLY).append(",'',1,1,1,1,1").append(')');
            }
            else {
                perms.append('(').append(objId).append(',').append(READONLY).append(')');
            }
        }

        int newEntriesSize = newEntries.size();
        int existingEntriesSize = existingEntries.size();
        if (newEntriesSize>0)
        {
            // Each new row has 25 columns. Columns 0 to 9 hold the ID, view, email, sharee,
            // sharer, criteria, inherit flag, a fixed "-100", ZAID and drill type, and the
            // permission flags start at column 10.
            Object[][] permInfo = new Object[newEntriesSize][25];
            for(int i = 0; i < newEntriesSize; i++){
                Long objId = (Long) newEntries.get(i);
                // A fresh surrogate key per row, which also keys that row's default VUD and drill
                // column entries.
                Long surrKeyVal = ZDBMetaDataUtil.getNextSeqGenValue("ZDBViewPermission.ID");
                permInfo[i][0] = surrKeyVal;
                permInfo[i][1] = objId;
                permInfo[i][2] = "Public Visitor";
                permInfo[i][3] = -20L;
                permInfo[i][4] = sharedByZUID;
                permInfo[i][5] = filterCriteria;
                permInfo[i][6] = inheritParentFilterCriteria;
                permInfo[i][7] = "-100";
                permInfo[i][8] = sharedByZAID;
                permInfo[i][9] = drillTypeIndex;
                ZDBSecurityAPI.fillPermissionArray(permInfo, permsArr, i, 10);
                ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
                // Default VUD columns are recorded only when CANVUD is allowed, VUD_SHOWSELCOLS is
                // not, and the view is an analysis view.
                if (ZDBSecurityAPI.isAllowed(permsArr, "CANVUD") && !ZDBSecurityAPI.isAllowed(permsArr, "VUD_SHOWSELCOLS") && vc.isAnalysisView()) {
                    ZDBSecurityAPI.fillVUDColInfo(vudColInfo,defVUDCols,surrKeyVal);
                }
                if(ZDBSecurityAPI.isAllowed(permsArr,"CANDRILLDOWN") && (drillTypeIndex == 1 ||drillTypeIndex == 2))
                {
                    ZDBSecurityAPI.fillVUDColInfo(DrillColInfo, defDrillCols, surrKeyVal);
                }
            }
            // All new permission rows go in one call, before the column-info rows that point to
            // their surrogate keys.
            SQLQueryAPI.executeUpdate("ZDBInsertUpdatePermission", new Object[][]{{"PERMINFO", permInfo}},new RptSQLAdapter(dbId));
            if(vudColInfo != null && vudColInfo.size() > 0)
                ZDBSecurityAPI.insertDefVUDColInfo(vudColInfo);
            if(DrillColInfo != null && DrillColInfo.size() > 0 )
            {
                ZDBSecurityAPI.insertDefDrillColInfo(DrillColInfo);
            }
        }

        if(existingEntries.size() > 0)
        {
            List<Object[]> vudDefColsInfoForEditedEntries = new ArrayList<>();
            List<Object[]> DrillDefColsInfoForEditedEntries = new ArrayList<>();
            Long[] editedObjIds = (Long[]) existingEntries.toArray(new Long[existingEntries.size()]);
            String toBeEditedEntriesStr = "";
            int toBeEdited = 0;
            for(Long objId : editedObjIds)
            {
                if(toBeEdited > 0)
                    toBeEditedEntriesStr = toBeEditedEntriesStr+" OR ";
                toBeEdited++;
                existingEntries.add(objId);
                // Each view adds one clause matching its public row by ID -20 or by the "Public
                // Visitor" email, and clauses are joined by OR. For 101 and 102: "(OBJID=101 AND
                // (...)) OR (OBJID=102 AND (...))".
                toBeEditedEntriesStr += ("(OBJID="+objId+" AND (SHAREDTO="+(-20L)+" OR EMAILID='"+"Public Visitor"+"'))");
            }
            List permIds = ZDBSecurityAPI.getPermIdsForCriteria(toBeEditedEntriesStr);
            // The old VUD and drill column rows for these permission IDs are deleted before any
            // reinsertion, so an edit replaces the columns rather than adding to them.
            ZDBSecurityAPI.deletePermIdForVUDColsRows(permIds);
            ZDBSecurityAPI.deletePermIdForDrillColsRows(permIds);
            ArrayList editedZUIDs = new ArrayList();
            ArrayList editedEmailIds = new ArrayList();
            // Edits target the -20 public user, paired with a placeholder email entry.
            editedEmailIds.add("DUMMY_EMAILID");
            editedZUIDs.add(-20L);
            ZDBSecurityAPI.editPermissionsForUsers(editedObjIds, permsArr, filterCriteria, inheritParentFilterCriteria,editedEmailIds,editedZUIDs,drillTypeIndex);
            // Unlike the insert path, this branch applies no analysis-view check before writing
            // default VUD columns.
            if (ZDBSecurityAPI.isAllowed(permsArr, "CANVUD") && !ZDBSecurityAPI.isAllowed(permsArr, "VUD_SHOWSELCOLS")) {
                ZDBSecurityAPI.populateAllowedDefColumns(vudDefColsInfoForEditedEntries,permIds,defVUDCols);
                ZDBSecurityAPI.insertDefVUDColInfo(vudDefColsInfoForEditedEntries);

            }
            if(ZDBSecurityAPI.isAllowed(permsArr,"CANDRILLDOWN") && (drillTypeIndex == 1 ||drillTypeIndex == 2))
            {
                ZDBSecurityAPI.populateAllowedDefColumns(DrillDefColsInfoForEditedEntries,permIds,defDrillCols);
                ZDBSecurityAPI.insertDefDrillColInfo(DrillDefColsInfoForEditedEntries);
            }
        }
        // One update covers every view, new and existing, with the settings list built in the loop
        // and the current time.
        SQLQueryAPI.executeUpdate("ZDBUpdatePublicSettings", new Object[][]{{"PERMINFO", perms.toString()}, {"MODTIME", System.currentTimeMillis()}}, null, true);
        ZDBSecurityConfigAPI.updateDBAccessLevel(dbId,true, isListed,req);
        ZDBCacheAPI.setDBConfigModified(dbId, req);
        // When an activity-log object is on the request, the comma-joined view display names are
        // recorded under VIEWNAMES. AUDITRULEOBJ is read with it and must then be present.
        if(req.getAttribute("ACTIVITYLOGINFOOBJ") != null) {
            ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
            ZRAuditRule auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
            activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "VIEWNAMES",viewNamesBuffer);
        }

    }
    /**
     * Lists the databases owned by the requesting user across ZDBMetaDataAPI.SERVICE_ARRAY, using
     * an always-true domain criterion and a query routed by the user's ZSOID. Each database then
     * goes through the same removal sequence as REMOVEPUBLICPERMISSIONS. An exception on one
     * database ends the loop and leaves earlier databases already changed.
     */
    public static void removeAllPublicViews(ZDBRequest req) throws Exception {
        Long zuId = req.getZUID();
        String domainCriteria=" ( 1 = 1 ) ";
        String sql = SQLQueryAPI.getSQLString("ZDBDBList", new Object[][]{{"OWNER_ZUID", zuId}, {"CREATEDBY_SERVICES", ZDBMetaDataAPI.SERVICE_ARRAY}, {"DOMAINCRITERIA", domainCriteria}});
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        ArrayList<Object[]> dbList = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(zsoId.toString()));
        for (int i = 0; i < dbList.size(); i++) {
            // The database ID is taken from column 3 of each listed row.
            Long dbId = (Long) dbList.get(i)[3];
            ZDBSecurityAPI.validateIfDBOwner(dbId, req, " to remove the public permissions of this database.");
            Long[] publicUserIds = new Long[]{-20L};
            RevokeColumnAccessCommonUtil revokeColumnAccessCommonUtil = ZRRevokeColAccessHandler.deleteChildViewsOnRevokeColAccess(dbId, "REMOVEUSERFORDB", publicUserIds, req);
            ZDBSecurityAPI.removePublicPermissionForDB(dbId, req);
            ZDBSecurityAPI.deleteChildViewsOnAccessChange(dbId, req);
            revokeColumnAccessCommonUtil.deleteDepViewsOnRevokeColAccess();
            ZDBMetaDataAPI.checkIfDBPublicAndMakeAsPrivateIfNeeded(dbId,req);
            ZDBCacheAPI.setDBConfigModified(dbId, req);
        }
    }
}
