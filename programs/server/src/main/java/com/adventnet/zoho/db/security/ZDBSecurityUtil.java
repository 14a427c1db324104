/*
 * Grants and revokes access to workspace views, to workspace groups and to workspace admin or
 * group membership. It also sends share mails, flattens map values into lists, decides whether a
 * request may skip login, and builds a JSON-LD script for mails. The two shareThisView variants
 * validate their input, build every new permission row in memory, write the rows in one batch
 * update and re-edit rows for users who already had the share. They then run the same tail of
 * user-list, payment, resource-limit, notification and cache steps. Removal methods delete rows
 * first and then call the shared cleanup steps (unmatched entries, dependent child views, shared
 * list, config cache) in a fixed order. Audit details are added only when the request carries
 * ACTIVITYLOGINFOOBJ, with the matching ZRAuditRule under AUDITRULEOBJ.
 */
package com.adventnet.zoho.db.security;

import com.adventnet.iam.UserEmail;
import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.api.ZDBReportClientAPIServlet;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.domain.ZRClientPortalAPI;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.sas.ZDBActionRule;
import com.adventnet.zoho.db.slideshow.ZDBSlideshow;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentUtil;
import com.adventnet.zoho.za.DynDrill.ZADynDrillUtil;
import com.zoho.accounts.AccountsProto;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.auditlog.ZRAuditRule;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.global_notification.ZRNotificationUtil;
import com.zoho.reports.global_notification.ZRShareNotification;
import com.zoho.reports.global_notification.ZRWSAdminNotifications;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.sharing.RevokeColumnAccessCommonUtil;
import com.zoho.reports.sharing.ZRColumnShareUtil;
import com.zoho.reports.sharing.ZRRevokeColAccessHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing the constant interfaces lets the methods use error codes such as
 * SHARED_TOO_MANY_EMAILIDS and view type constants without qualification; every method here is
 * static and the class keeps no state besides its logger.
 */
public class ZDBSecurityUtil implements SQLQueryColConstants, ZDBSecurityErrorCodes, ZDBSecurityConstants,
                                         ZDBPermissionConstants, ZDBReportAPIErrorCodes, ZDBMetaDataConstants
{

    /**
     * Only the group-removal audit path writes to this logger; notification failures elsewhere are
     * logged through loggers named after the notification classes.
     */
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(ZDBSecurityUtil.class.getName());

    /**
     * Shares each view in objIds with each email for callers without a client-portal domain, so
     * the shared-to and shared-by domain columns stay null. perms is copied first, so the sanitize
     * calls change only the copy and never the caller's array. Work runs in two passes over every
     * view and email pair: the first finds pairs this user already shared, so the new-row array
     * can be sized, and the second fills that array. Validation errors are thrown before the batch
     * insert.
     */
    public static void shareThisView(ZDBRequest req, Long dbId, long[] objIds, String[] emailIds, int[] perms, String filterCriteria, boolean inheritParentFilterCriteria, String zdbAction) throws Exception{
        int permsArr[] = new int[perms.length];
        System.arraycopy(perms,0,permsArr,0,perms.length);
        JSONObject shareInfo = null;
        // Both flags compare the attribute with the string "true". A client API call reads its
        // options from the SHAREINFO parameter and a mobile call from shareInfo; a JSON parse
        // failure there aborts the share.
        boolean isClientAPI = (req.getAttribute("ISCLIENTAPI") != null && req.getAttribute("ISCLIENTAPI").equals("true"));
        boolean isMobileBIAPI = (req.getAttribute("ISMOBILEBIAPI") != null && req.getAttribute("ISMOBILEBIAPI").equals("true"));
        if(isClientAPI || isMobileBIAPI){
        	shareInfo = isClientAPI ? new JSONObject(req.getParam("SHAREINFO")) :  new JSONObject(req.getParam("shareInfo"));
        }
        long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
        // View ids from another workspace are rejected before anything else is read, so objIds[0]
        // below can stand for the whole set.
        ZDBSecurityAPI.validateIfObjIdsBelongsToSameDB(objIds, dbId, req);
        ZDBPermissionsHandler.sanitizeSharePerm(permsArr, dbId, req);
        ViewConfig vc = ZDBCacheAPI.getConfig(objIds[0], req);
        // dbId is reset from index 6 of the first view's details, so later writes use the
        // workspace that the views belong to rather than the value passed in.
        dbId = (Long) vc.viewDet[6];
        Set<Long> involvedColumns = new HashSet<>();
        Integer drillTypeIndex = null;
        Set defVUDCols = new HashSet<>();
        Set defDrillCols = new HashSet<>();
        JSONArray shareCols = new JSONArray();
        // Only the client API reads drill and default-column settings from JSON; every other
        // caller, mobile included, uses request parameters. A comma list such as "11,12" becomes
        // the string set {"11","12"}, while the JSON arrays add their raw elements. SHARECOLUMNIDS
        // must be JSON array text when it is present and not empty.
        if(!isClientAPI){
        	drillTypeIndex = req.getIntParam("DRILLTYPEINDEX",ZADynDrillUtil.DEFAULTDRILLTPE_INDEX);
        	defVUDCols = (Set) (req.getParam("DEF_VUD_COLS") != null ? new HashSet<>(Arrays.asList(req.getParam("DEF_VUD_COLS").split(","))) : new HashSet<>());
            defDrillCols = (Set) (req.getParam("DEF_DRILL_COLS") != null ? new HashSet<>(Arrays.asList(req.getParam("DEF_DRILL_COLS").split(","))) : new HashSet<>());
            shareCols = (req.getParam("SHARECOLUMNIDS") != null && !"".equals(req.getParam("SHARECOLUMNIDS"))) ? new JSONArray(req.getParam("SHARECOLUMNIDS")) : new JSONArray();
        }else{
        	drillTypeIndex = shareInfo.optInt("drillTypeIndex", ZADynDrillUtil.DEFAULTDRILLTPE_INDEX);
        	JSONArray vudArray = shareInfo.getJSONArray("defVudCols");
        	for(int i=0; i < vudArray.length();i++){
        		defVUDCols.add(vudArray.get(i));
        	}
        	JSONArray drillArray = shareInfo.getJSONArray("defDrillCols");
        	for(int i=0; i < drillArray.length();i++){
        		defDrillCols.add(drillArray.get(i));
        	}
        }
        boolean isSingleView = false;
        // Per-view-type narrowing and filter validation run only when exactly one view is shared.
        // The involved columns are then read from the INVOLVED_COLUMNS request attribute, which
        // later code guards against null. With several views, involvedColumns stays an empty set
        // and isSingleView stays false.
        if(objIds.length == 1)
        {
            int type = (Integer) vc.viewDet[8];
            ZDBPermissionsHandler.sanitizePermsAsPerViewType(objIds[0], dbId, type, permsArr, req);
            ZDBFilterCriteriaUtil.checkAndThrowIfInvalidFilterCriteria(objIds[0], filterCriteria, req);
            involvedColumns = (Set<Long>) req.getAttribute("INVOLVED_COLUMNS");
            isSingleView = true;
        }
        // The limit comes from the share.max.email.count global setting. With a limit of 50, a
        // request for 51 addresses fails here before anything is written.
        if(emailIds.length > Integer.parseInt(ZDBGlobalSettings.get("share.max.email.count")))
        {
            throw new ZDBException(SHARED_TOO_MANY_EMAILIDS,null,null);
        }
        ZDBSecurityAPI.isDBOwner(dbId, req);
        // Admin members and the workspace owner are gathered so that a share to any of them can be
        // rejected after the second pass.
        ArrayList ownerEmailIds = new ArrayList();
        ownerEmailIds.addAll(ZDBSecurityAPI.getAdminMemberEmailIds(dbId, req));
        ownerEmailIds.add(ZDBSecurityAPI.getDBOwnerEmailId(dbId, req));
        ArrayList editedObjIds = new ArrayList();
        ArrayList editedZUIDs = new ArrayList();
        ArrayList editedEmailIds = new ArrayList();
        // Both edit lists start with a placeholder entry, so neither is empty when handed to the
        // edit calls, even if every edited user lands in only one of the two lists.
        editedZUIDs.add(Long.valueOf(-999L));
        editedEmailIds.add("DUMMY_EMAILID");
        int permRow = 0;
        boolean sharedToDBOwner = false;
        boolean sharedToObjOwner = false;
        boolean sharedToSelf = false;
        // These flags and email holders capture the first matching owner share, object-owner share
        // or self share; the matching exceptions are thrown only after both passes have finished.
        String currentEmail =  req.getEmailId();
        String ownerEmailId = "";
        String objOwnerEmailId = "";
        int toBeEdited = 0, toBeEditedForColShare =0 ;
        String toBeEditedEntriesStr = "";
        String toBeEditedForColShareStr = "";
        // ZUIDs for all emails are fetched in one batch, and each map value is unboxed to a long.
        // Rows stored with SHAREDTO -10 are matched by email instead of ZUID in the criteria built
        // below.
        Map<String, Long> emailIdAndZuid = ZDBZIDUtil.getZUIDsFromEmailIds(emailIds,true);
        Set<Long> zuIdsToBeNotified = new HashSet<>();
        long notificationTime = System.currentTimeMillis();
        HashMap<Long, Long> viewIdVsSharedTime = new HashMap<>();
        boolean isWorkspaceCreator = ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId,req);
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId,req);
        ArrayList viewNames = new ArrayList();
        // First pass: for each pair already shared by the current user, the stored ZUID is
        // refreshed and one OR clause is appended to the criteria later used to find its
        // permission ids. The pass also records each view's share time and display name for the
        // notification and the audit log.
        for(int ii=0; ii < objIds.length ; ii++)
        {
            for(int jj=0; jj < emailIds.length; jj++ )
            {
                String emailId = emailIds[jj];
                long sharedUserZUID = emailIdAndZuid.get(emailId);
                // Each pair is checked for an existing share and for the trusted-domain rule
                // before anything is counted, so one bad address stops the whole request.
                ZDBSecurityAPI.checkAndThrowIfAlreadySharedToUser(objIds[ii], sharedUserZUID, emailId, "CANREAD",req);
                ZDBSecurityAPI.checkAndThrowIfNotTrustedDomainShare(emailId,dbConfig.getZsoId(),isWorkspaceCreator);

                if(sharedUserZUID > 0) {
                    zuIdsToBeNotified.add(sharedUserZUID);
                }
                boolean isAlreadySharedBySameUser = ZDBSecurityAPI.isAlreadySharedBySameUser(objIds[ii], sharedUserZUID, emailId, "CANREAD",req);
                if(isAlreadySharedBySameUser)
                {
                    ZDBSecurityAPI.updateZUIDForZDBViewPermission(sharedUserZUID,emailId,dbId,null);
                    if(toBeEdited > 0)
                    {
                        toBeEditedEntriesStr = toBeEditedEntriesStr + " OR ";
                    }
                    toBeEdited++;
                    // Single quotes in the email are doubled for the SQL literal. For view 42,
                    // ZUID 7 and an email containing o'neil, the clause reads (OBJID=42 AND
                    // (SHAREDTO=7 OR (EMAILID='...o''neil...' AND SHAREDTO=-10)) AND SHAREDTOZAID
                    // IS NULL); clauses after the first are joined with OR.
                    toBeEditedEntriesStr = toBeEditedEntriesStr + "(OBJID="+objIds[ii]+" AND (SHAREDTO="+sharedUserZUID+" OR (EMAILID='"+emailId.replace("'", "''")+"' AND SHAREDTO=" + -10L +")) AND SHAREDTOZAID IS NULL)";
                    ViewConfig vconf = ZDBCacheAPI.getConfig(objIds[ii], req);
                    // A second criteria string is built only for tables and query tables. Later it
                    // serves only as a non-empty test before existing shared column ids are
                    // cleared.
                    if(vconf.getViewType() == ZDBMetaDataConstants.TYPE_TABLE || vconf.getViewType() == ZDBMetaDataConstants.TYPE_QUERYTABLE){
                    	if(toBeEditedForColShare > 0)
                    		toBeEditedForColShareStr = toBeEditedForColShareStr + " OR ";
                        toBeEditedForColShareStr = toBeEditedForColShareStr + "(OBJID="+objIds[ii]+" AND (SHAREDTO="+sharedUserZUID+" OR (EMAILID='"+emailId.replace("'", "''")+"' AND SHAREDTO=" + -10L +")) AND SHAREDTOZAID IS NULL)";
                        toBeEditedForColShare++;
                    }

                }

            }
            viewIdVsSharedTime.put(objIds[ii],notificationTime);
            viewNames.add(ZDBCacheAPI.getConfig(objIds[ii],req).getDisplayName());
        }
        // The rows to insert are all pairs minus the already-shared ones: 2 views and 3 emails
        // with 1 existing share give 6 - 1 = 5 rows. Each row has 25 slots.
        int toBeInserted = objIds.length*emailIds.length-toBeEdited;
        Object permInfo[][] = new Object[toBeInserted][25];
        List<Long> permissionIds = new ArrayList<>();
        List relColInfo = new ArrayList<>();
        List vudColInfo = new ArrayList<>();
        List DrillColInfo = new ArrayList<>();

        // Second pass: an already-shared pair only feeds the edit lists, by email when its ZUID is
        // -10 and by ZUID otherwise, plus its view id, with no duplicates. Every other pair
        // becomes one permission row with a new sequence-generated id.
        for(int i=0; i < objIds.length ; i++)
        {
            ViewConfig vcf = ZDBCacheAPI.getConfig(objIds[i], req);  
            for(int j=0; j < emailIds.length; j++ )
            {
                String emailId = emailIds[j];
                long sharedUserZUID = emailIdAndZuid.get(emailId);
                ZDBSecurityAPI.checkAndThrowIfAlreadySharedToUser(objIds[i], sharedUserZUID, emailId, "CANREAD",req);
                boolean isAlreadySharedBySameUser = ZDBSecurityAPI.isAlreadySharedBySameUser(objIds[i], sharedUserZUID, emailId, "CANREAD",req);
                if(isAlreadySharedBySameUser) {
                    if (sharedUserZUID == -10L) {
                        if(!editedEmailIds.contains(emailId)){
                            editedEmailIds.add(emailId);
                        }
                    } else {
                        if(!editedZUIDs.contains(sharedUserZUID)){
                            editedZUIDs.add(sharedUserZUID);
                        }
                    }
                    if(!editedObjIds.contains(objIds[i])) {
                        editedObjIds.add(objIds[i]);
                    }
                } else {
                    // Each flag stops updating once it turns true, so the email kept is the one
                    // that set it. The self check compares emails ignoring case.
                    if(!sharedToDBOwner){
                        sharedToDBOwner = ownerEmailIds.contains(emailId);
                        ownerEmailId = emailId;
                    }
                    if(!sharedToObjOwner) {
                        sharedToObjOwner = ZDBSecurityAPI.isUserObjectOwner(objIds[i], sharedUserZUID, req);
                        objOwnerEmailId = emailId;
                    }
                    if(!sharedToSelf) {
                        sharedToSelf = emailId.equalsIgnoreCase(currentEmail);
                    }
                    // Columns 0 to 9 hold the new id, view id, target email, target ZUID, sharer
                    // ZUID, filter text, inherit flag, two domain ids left null here, and the
                    // drill type index. fillPermissionArray writes the permission flags from
                    // column 10 onward.
                    Long surrKeyVal = ZDBMetaDataUtil.getNextSeqGenValue("ZDBViewPermission.ID");
                    permInfo[permRow][0] = surrKeyVal;
                    permInfo[permRow][1] = objIds[i];
                    permInfo[permRow][2] = emailId;
                    permInfo[permRow][3] = sharedUserZUID;
                    permInfo[permRow][4] = req.getZUID();
                    permInfo[permRow][5] = filterCriteria;
                    permInfo[permRow][6] = inheritParentFilterCriteria;
                    permInfo[permRow][7] = null;
                    permInfo[permRow][8] = null;
                    permInfo[permRow][9] = drillTypeIndex;
                    ZDBSecurityAPI.fillPermissionArray(permInfo,permsArr,permRow,10);
                    permRow++;
                    permissionIds.add(surrKeyVal);
                    // Default VUD columns are stored only when CANVUD is granted without
                    // VUD_SHOWSELCOLS and the view is an analysis view or a dashboard. Default
                    // drill columns likewise need CANDRILLDOWN and a drill index of 1 or 2.
                    // Related-column rows are added only for a non-empty filter.
                    if(ZDBSecurityAPI.isAllowed(permsArr,"CANVUD") && !ZDBSecurityAPI.isAllowed(permsArr,"VUD_SHOWSELCOLS") && (vcf.isAnalysisView() || vcf.getViewType() == ZDBMetaDataConstants.TYPE_DASHBOARD)){
                    	ZDBSecurityAPI.fillVUDColInfo(vudColInfo,defVUDCols,surrKeyVal);
                    }
                    if(ZDBSecurityAPI.isAllowed(permsArr,"CANDRILLDOWN") && (drillTypeIndex == 1 || drillTypeIndex == 2) && (vcf.isAnalysisView() || vcf.getViewType() == ZDBMetaDataConstants.TYPE_DASHBOARD)){
                    	ZDBSecurityAPI.fillVUDColInfo(DrillColInfo,defDrillCols,surrKeyVal);
                    }
                    if(filterCriteria != null && !"".equals(filterCriteria)){
                        ZDBSecurityAPI.fillRelColInfo(relColInfo,involvedColumns,surrKeyVal);
                    }
                }
            }
        }
        // These checks run after both passes but before the insert, so a rejected request inserts
        // no permission rows. The ZUID refresh done in the first pass has already run by this
        // point.
        if(sharedToDBOwner)
        {
            throw new ZDBException(OWNER_CANNOT_SHARE_HIMSELF,new Object[]{ownerEmailId},null);
        }
        if(sharedToObjOwner)
        {
            throw new ZDBException(CANNOT_SHARED_TO_OBJOWNER,new Object[]{objOwnerEmailId},null);
        }
        if(sharedToSelf)
        {
            throw new ZDBException(CANNOT_SHARETO_SELF,new Object[]{currentEmail},null);
        }
        // Dependent column rows refer to the new permission ids, so they are inserted after the
        // permission batch. Shared column ids are set only when exactly one view is shared: from
        // sharedColumnIds in SHAREINFO for the client API, otherwise from SHARECOLUMNIDS.
        if(toBeInserted  > 0)
        {
            SQLQueryAPI.executeUpdate("ZDBInsertUpdatePermission",new Object[][]{{"PERMINFO", permInfo}}, new RptSQLAdapter(dbId));
            if(relColInfo != null && relColInfo.size() > 0){
                ZDBSecurityAPI.insertInvolvedColInfo(relColInfo);
            }
            if(vudColInfo != null && vudColInfo.size() > 0){
                ZDBSecurityAPI.insertDefVUDColInfo(vudColInfo);
            }
            if(DrillColInfo != null && DrillColInfo.size() > 0){
                ZDBSecurityAPI.insertDefDrillColInfo(DrillColInfo);
            }
            if(isClientAPI){
            	if (objIds.length == 1){
	                JSONObject sharedInfo = new JSONObject(req.getParam("SHAREINFO"));
	                JSONArray columnIds = sharedInfo != null ? sharedInfo.getJSONArray("sharedColumnIds") : null;
	                if(columnIds != null){
			        	ZRColumnShareUtil.setSharedColumnsForViewPermissions(permissionIds, columnIds, dbId, objIds[0], req);
	                }
	            }
	        }else{
			    if (objIds.length == 1){
				    ZRColumnShareUtil.setSharedColumnsForViewPermissions(permissionIds, shareCols, dbId, objIds[0], req);
			    }
	        }
        }
        // Existing shares are updated in place. The workspace-owner branch passes the filter and
        // the inherit flag, while the shared-user branch passes neither.
        if(toBeEdited > 0)
        {
            Long editedObjIdsArr[] = new Long[editedObjIds.size()];
            editedObjIdsArr = (Long[]) editedObjIds.toArray(editedObjIdsArr);
            if(ZDBSecurityAPI.isDBOwner(dbId,req))
            {
                ZDBSecurityAPI.editPermissionsForUsers(editedObjIdsArr,permsArr,filterCriteria,inheritParentFilterCriteria,editedEmailIds,editedZUIDs, drillTypeIndex);
            }
            else
            {
                ZDBSecurityAPI.editPermissionsForUsersForSharedUser(editedObjIdsArr,permsArr,editedEmailIds,editedZUIDs, drillTypeIndex);
            }
        	List relColInfoForEditedEntries = new ArrayList();
	        List vudDefColsInfoForEditedEntries = new ArrayList();
	        List drillDefColsInfoForEditedEntries = new ArrayList();
			// For a single view, the permission ids matched by the criteria string have their
			// dependent rows deleted and rebuilt from the current involved columns and default
			// column sets, so column rows from the earlier share do not survive. With several
			// views, only the shared column ids are cleared, and only when a table or query table
			// was among the edited pairs.
			if(isSingleView){
				List permIds = ZDBSecurityAPI.getPermIdsForCriteria(toBeEditedEntriesStr);
				ZDBSecurityAPI.deletePermIdRows(permIds);
				if(involvedColumns != null && involvedColumns.size() > 0){
		            ZDBSecurityAPI.populateInvolvedColumns(relColInfoForEditedEntries, permIds, involvedColumns);
		        	ZDBSecurityAPI.insertInvolvedColInfo(relColInfoForEditedEntries);
				}
			    if(ZDBSecurityAPI.isAllowed(permsArr,"CANVUD") && !ZDBSecurityAPI.isAllowed(permsArr,"VUD_SHOWSELCOLS")){
				    ZDBSecurityAPI.populateAllowedDefColumns(vudDefColsInfoForEditedEntries, permIds, defVUDCols);
				    ZDBSecurityAPI.insertDefVUDColInfo(vudDefColsInfoForEditedEntries);
			    }
			    if(ZDBSecurityAPI.isAllowed(permsArr,"CANDRILLDOWN") && (drillTypeIndex == 1 || drillTypeIndex == 2)){
				    ZDBSecurityAPI.populateAllowedDefColumns(drillDefColsInfoForEditedEntries, permIds, defDrillCols);
				    ZDBSecurityAPI.insertDefDrillColInfo(drillDefColsInfoForEditedEntries);
				}
				if(isClientAPI){
				    if (objIds.length == 1){
		                JSONObject sharedInfo = new JSONObject(req.getParam("SHAREINFO"));
		                JSONArray columnIds = sharedInfo != null ? sharedInfo.getJSONArray("sharedColumnIds") : null;
		                if(columnIds != null){
				        	ZRColumnShareUtil.setSharedColumnsForViewPermissions(permIds, columnIds, dbId, objIds[0], req);
		                }
		            }
		        }
        	}else{
			    if(toBeEditedForColShareStr != ""){
			        List permIds = ZDBSecurityAPI.getPermIdsForCriteria(toBeEditedEntriesStr);
				    ZRColumnShareUtil.removeExistingSharedColIds(permIds, dbId);
			    }
        	}
        }

        // When the permission flag at index 11 of the sanitized array is 0, unmatched entries and
        // child views affected by the access change are deleted for the workspace.
        if(permsArr[11] == 0){
        	ZDBSecurityAPI.deleteUnMatchedEntriesForDB(dbId, req);
        	ZDBSecurityAPI.deleteChildViewsOnAccessChange(dbId, req);
        }
        // This common tail records the users for the workspace, updates the share config,
        // registers the users for payment, and enforces the per-workspace user limit when that
        // feature is enabled and migrated for the owner. It then rebuilds permissions. The limit
        // check runs after the permission rows are already written.
        ZDBSecurityAPI.validateandUpdateZduserList(emailIds,dbId,req,null);
        ZDBSecurityConfigAPI.updateShareDB(dbId, emailIds, req);
        ZDBPaymentAPI.addNewUser(ZDBPaymentUtil.convertArrayToList(emailIds), false, true, req, zuId, ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req), zdbAction,(String)null, dbId);
        ArrayList<Object[]> emailIdList = ZDBPaymentUtil.convertArrayToList(emailIds);
        Long ownerZuid = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
        if (ZRDBUserUtil.isDBResourceLimitFeatureEnabled() && ZRDBUserUtil.isDbResourceMigrated(ownerZuid , req))  {
            if(ZRDBUserUtil.isDBResourceLimitEnableForDb(ownerZuid, dbId)){
                ZRDBUserUtil.checkAndThrowIfDBUserExceeded(ownerZuid, emailIdList, dbId, req);
             }
            ZRDBUserUtil.addDbUser(req, ownerZuid, emailIds, dbId);
        }
        ZDBSecurityAPI.reConstructPermissionsOnAccessChange(dbId,emailIds,req);
        // Notification failures are only logged, so a share that reached this point stays in
        // place.
        try {
            ZRShareNotification notification = new ZRShareNotification(System.currentTimeMillis(),viewIdVsSharedTime,req.getZUID(),dbId,false,req);
            notification.push(zuIdsToBeNotified, req.getDomainName());
        }catch (Exception e){
            Logger.getLogger(ZRShareNotification.class.getName()).log(Level.WARNING,"Problem with global notification : ",e);
        }
        // Cached configs of the shared views are marked modified; the audit entry lists the
        // display names gathered in the first pass.
        ZDBCacheAPI.setConfigModifiedForAffectedViews(objIds,req,dbId);
        if(req.getAttribute("ACTIVITYLOGINFOOBJ") != null){
        	ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
            ZRAuditRule auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
            activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(),"VIEWS", viewNames);
        }
    }

    /**
     * Performs the same two-pass share as the method above, but targets users of the client-portal
     * domain zaId. ZUIDs come from that domain's user lookup, the existing-share checks and edit
     * calls receive zaId, and the shared-to and shared-by domain ids fill columns 7 and 8. A zaId
     * other than null or "-1" also narrows the discussion permission, and the workspace owner
     * counts as an owner email only when zaId is null.
     */
    public static void shareThisView(ZDBRequest req, Long dbId, long[] objIds, String[] emailIds, String zaId, int[] perms, String filterCriteria, boolean inheritParentFilterCriteria, String zdbAction) throws Exception{
        int permsArr[] = new int[perms.length];
        System.arraycopy(perms,0,permsArr,0,perms.length);
        JSONObject shareInfo = null;
        boolean isClientAPI = (req.getAttribute("ISCLIENTAPI") != null && req.getAttribute("ISCLIENTAPI").equals("true"));
        // Only the client API flag is read. All other callers take drill and default-column
        // settings from request parameters, and this variant has no SHARECOLUMNIDS handling, so
        // shared columns are set only for client API calls.
        if(isClientAPI){
        	shareInfo = new JSONObject(req.getParam("SHAREINFO"));
        }
        long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
        ZDBSecurityAPI.validateIfObjIdsBelongsToSameDB(objIds, dbId, req);
        ZDBPermissionsHandler.sanitizeSharePerm(permsArr, dbId, req);
        if (zaId != null && !zaId.equals("-1")){
            ZDBPermissionsHandler.sanitizeDiscussionPermForDomainUsers(permsArr, req);
        }
        ViewConfig vc = ZDBCacheAPI.getConfig(objIds[0], req);
        dbId = (Long) vc.viewDet[6];
        Set<Long> involvedColumns = new HashSet<>();
        Integer drillTypeIndex = null;
        Set defVUDCols = new HashSet<>();
        Set defDrillCols = new HashSet<>();
        if(!isClientAPI){
        	drillTypeIndex = req.getIntParam("DRILLTYPEINDEX",ZADynDrillUtil.DEFAULTDRILLTPE_INDEX);
        	defVUDCols = (Set) (req.getParam("DEF_VUD_COLS") != null ? new HashSet<>(Arrays.asList(req.getParam("DEF_VUD_COLS").split(","))) : new HashSet<>());
            defDrillCols = (Set) (req.getParam("DEF_DRILL_COLS") != null ? new HashSet<>(Arrays.asList(req.getParam("DEF_DRILL_COLS").split(","))) : new HashSet<>());
        }else{
        	drillTypeIndex = shareInfo.optInt("drillTypeIndex", ZADynDrillUtil.DEFAULTDRILLTPE_INDEX);
        	JSONArray vudArray = shareInfo.getJSONArray("defVudCols");
        	for(int i=0; i < vudArray.length();i++){
        		defVUDCols.add(vudArray.get(i));
        	}
        	JSONArray drillArray = shareInfo.getJSONArray("defDrillCols");
        	for(int i=0; i < drillArray.length();i++){
        		defDrillCols.add(drillArray.get(i));
        	}
        }
        boolean isSingleView = false;
        if(objIds.length == 1)
        {
            int type = (Integer) vc.viewDet[8];
            ZDBPermissionsHandler.sanitizePermsAsPerViewType(objIds[0], dbId, type, permsArr, req);
            ZDBFilterCriteriaUtil.checkAndThrowIfInvalidFilterCriteria(objIds[0], filterCriteria, req);
            involvedColumns = (Set<Long>) req.getAttribute("INVOLVED_COLUMNS");
            isSingleView = true;
        }
        if(emailIds.length > Integer.parseInt(ZDBGlobalSettings.get("share.max.email.count")))
        {
            throw new ZDBException(SHARED_TOO_MANY_EMAILIDS,null,null);
        }
        // Admin emails are fetched for the given domain; the workspace owner's email joins the
        // list only when no domain is given.
        ArrayList ownerEmailIds = new ArrayList();
        ownerEmailIds.addAll(ZDBSecurityAPI.getAdminMemberEmailIdsForDomain(dbId, zaId, req));
        if (zaId == null) {
            ownerEmailIds.add(ZDBSecurityAPI.getDBOwnerEmailId(dbId, req));
        }
        ArrayList editedObjIds = new ArrayList();
        ArrayList editedZUIDs = new ArrayList();
        ArrayList editedEmailIds = new ArrayList();
        editedZUIDs.add(Long.valueOf(-999L));
        editedEmailIds.add("DUMMY_EMAILID");
        int permRow = 0;
        boolean sharedToDBOwner = false;
        boolean sharedToObjOwner = false;
        boolean sharedToSelf = false;
        String currentEmail =  req.getEmailId();
        String ownerEmailId = "";
        String objOwnerEmailId = "";
        int toBeEdited = 0, toBeEditedForColShare =0 ;
        String toBeEditedEntriesStr = "";
        String toBeEditedForColShareStr = "";
        Set<Long> zuIdsToBeNotified = new HashSet<>();
        long notificationTime = System.currentTimeMillis();
        HashMap<Long, Long> viewIdVsSharedTime = new HashMap<>();
        ArrayList viewNames = new ArrayList();

        for(int ii=0; ii < objIds.length ; ii++)
        {
            for(int jj=0; jj < emailIds.length; jj++ )
            {
                String emailId = emailIds[jj];
                // The ZUID is looked up in the domain for each pair, and again for each pair in
                // the second pass.
                long sharedUserZUID = ZRClientPortalAPI.getZUIDFromEmailId(emailId,zaId);
                if(sharedUserZUID > 0) {
                    zuIdsToBeNotified.add(sharedUserZUID);
                }
                ZDBSecurityAPI.checkAndThrowIfAlreadySharedToUser(objIds[ii], sharedUserZUID, emailId, "CANREAD",req,zaId);
                boolean isAlreadySharedBySameUser = ZDBSecurityAPI.isAlreadySharedBySameUser(objIds[ii], sharedUserZUID, emailId, "CANREAD",req,zaId);
                if(isAlreadySharedBySameUser)
                {
                    // The domain condition from getZAIDCriteria is appended to each clause, so
                    // edits touch only rows shared into that domain. Unlike the method above, each
                    // clause matches ZUID and email together and has no email-only fallback.
                    String zaIdCri = ZDBSecurityAPI.getZAIDCriteria("SHAREDTOZAID", zaId);
                    ZDBSecurityAPI.updateZUIDForZDBViewPermission(sharedUserZUID,emailId,dbId,zaId);
                    if(toBeEdited > 0)
                    {
                        toBeEditedEntriesStr = toBeEditedEntriesStr + " OR ";
                    }
                    toBeEdited++;
                    toBeEditedEntriesStr = toBeEditedEntriesStr + "(OBJID="+objIds[ii]+" AND SHAREDTO="+sharedUserZUID+" AND EMAILID='"+emailId.replace("'", "''")+"'"+zaIdCri+")";
                    ViewConfig vconf = ZDBCacheAPI.getConfig(objIds[ii], req);
                    if(vconf.getViewType() == ZDBMetaDataConstants.TYPE_TABLE || vconf.getViewType() == ZDBMetaDataConstants.TYPE_QUERYTABLE){
                    	if(toBeEditedForColShare > 0)
                    		toBeEditedForColShareStr = toBeEditedForColShareStr + " OR ";
                        toBeEditedForColShareStr = toBeEditedForColShareStr + "(OBJID="+objIds[ii]+" AND SHAREDTO="+sharedUserZUID+" AND EMAILID='"+emailId.replace("'", "''")+"' AND SHAREDTOZAID IS NULL)";
                        toBeEditedForColShare++;
                    }
                }
            }
            viewIdVsSharedTime.put(objIds[ii],notificationTime);
            viewNames.add(ZDBCacheAPI.getConfig(objIds[ii],req).getDisplayName());
        }
        int toBeInserted = objIds.length*emailIds.length-toBeEdited;
        Object permInfo[][] = new Object[toBeInserted][25];
        List<Long> permissionIds = new ArrayList<>();
        List relColInfo = new ArrayList<>();
        List vudColInfo = new ArrayList<>();
        List DrillColInfo = new ArrayList<>();
        // sharedToZaId is the target domain. sharedByZaId is set only when the request arrives
        // through a custom domain, and it then takes that domain's id.
        String sharedByZaId = null;
        String sharedToZaId = null;
        if (zaId != null) {
            sharedToZaId = zaId;
        }
        ZDBDomainMap dm = req.getDomainMap();
        if(dm.isCustomDomain()) {
            sharedByZaId = dm.getZAID();
        }

        for(int i=0; i < objIds.length ; i++)
        {
            ViewConfig vcf = ZDBCacheAPI.getConfig(objIds[i], req);
            for(int j=0; j < emailIds.length; j++ )
            {
                String emailId = emailIds[j];
                long sharedUserZUID = ZRClientPortalAPI.getZUIDFromEmailId(emailId,zaId);
                ZDBSecurityAPI.checkAndThrowIfAlreadySharedToUser(objIds[i], sharedUserZUID, emailId, "CANREAD",req,zaId);
                boolean isAlreadySharedBySameUser = ZDBSecurityAPI.isAlreadySharedBySameUser(objIds[i], sharedUserZUID, emailId, "CANREAD",req,zaId);
                if(isAlreadySharedBySameUser) {
                    if (sharedUserZUID == -10L) {
                        if(!editedEmailIds.contains(emailId)){
                            editedEmailIds.add(emailId);
                        }
                    } else {
                        if(!editedZUIDs.contains(sharedUserZUID)){
                            editedZUIDs.add(sharedUserZUID);
                        }
                    }
                    if(!editedObjIds.contains(objIds[i])) {
                        editedObjIds.add(objIds[i]);
                    }
                } else {
                    if(!sharedToDBOwner){
                        sharedToDBOwner = ownerEmailIds.contains(emailId);
                        ownerEmailId = emailId;
                    }
                    if(!sharedToObjOwner) {
                        sharedToObjOwner = ZDBSecurityAPI.isUserObjectOwner(objIds[i], sharedUserZUID, req);
                        objOwnerEmailId = emailId;
                    }
                    if( !sharedToSelf) {
                        // A self share is flagged only when sharer and target are in the same
                        // domain context, meaning both without a domain or both with the same
                        // domain id; the same email in another domain is not treated as self.
                        if( ( (zaId == null) && (sharedByZaId == null) ) || ( (zaId != null) && (sharedByZaId != null) && zaId.equals(sharedByZaId) )) {
                            sharedToSelf =  emailId.equalsIgnoreCase(currentEmail);
                        }
                    }
                    Long surrKeyVal = ZDBMetaDataUtil.getNextSeqGenValue("ZDBViewPermission.ID");
                    permInfo[permRow][0] = surrKeyVal;
                    permInfo[permRow][1] = objIds[i];
                    permInfo[permRow][2] = emailId;
                    permInfo[permRow][3] = sharedUserZUID;
                    permInfo[permRow][4] = req.getZUID();
                    permInfo[permRow][5] = filterCriteria;
                    permInfo[permRow][6] = inheritParentFilterCriteria;
                    permInfo[permRow][7] = sharedToZaId;
                    permInfo[permRow][8] = sharedByZaId;
                    permInfo[permRow][9] = drillTypeIndex;
                    ZDBSecurityAPI.fillPermissionArray(permInfo,permsArr,permRow,10);
                    permRow++;
                    permissionIds.add(surrKeyVal);
                    if(ZDBSecurityAPI.isAllowed(permsArr,"CANVUD") && !ZDBSecurityAPI.isAllowed(permsArr,"VUD_SHOWSELCOLS") && (vcf.isAnalysisView() || vcf.getViewType() == ZDBMetaDataConstants.TYPE_DASHBOARD)){
                    	ZDBSecurityAPI.fillVUDColInfo(vudColInfo,defVUDCols,surrKeyVal);
                    }
                    if(ZDBSecurityAPI.isAllowed(permsArr,"CANDRILLDOWN") && (drillTypeIndex == 1 || drillTypeIndex == 2) && (vcf.isAnalysisView() || vcf.getViewType() == ZDBMetaDataConstants.TYPE_DASHBOARD)){
                    	ZDBSecurityAPI.fillVUDColInfo(DrillColInfo,defDrillCols,surrKeyVal);
                    }
                    if(filterCriteria != null && !"".equals(filterCriteria)){
                        ZDBSecurityAPI.fillRelColInfo(relColInfo,involvedColumns,surrKeyVal);
                    }
                }
            }
        }
        if(sharedToDBOwner)
        {
            throw new ZDBException(OWNER_CANNOT_SHARE_HIMSELF,new Object[]{ownerEmailId},null);
        }
        if(sharedToObjOwner)
        {
            throw new ZDBException(CANNOT_SHARED_TO_OBJOWNER,new Object[]{objOwnerEmailId},null);
        }
        if(sharedToSelf)
        {
            throw new ZDBException(CANNOT_SHARETO_SELF,new Object[]{currentEmail},null);
        }
        // Dependent rows follow the permission batch as above. Shared column ids are set only for
        // client API calls on a single view.
        if(toBeInserted  > 0)
        {
            SQLQueryAPI.executeUpdate("ZDBInsertUpdatePermission",new Object[][]{{"PERMINFO", permInfo}}, new RptSQLAdapter(dbId));
            if(relColInfo != null && relColInfo.size() > 0){
                ZDBSecurityAPI.insertInvolvedColInfo(relColInfo);
            }
            if(vudColInfo != null && vudColInfo.size() > 0){
                ZDBSecurityAPI.insertDefVUDColInfo(vudColInfo);
            }
            if(DrillColInfo != null && DrillColInfo.size() > 0){
                ZDBSecurityAPI.insertDefDrillColInfo(DrillColInfo);
            }
            if(isClientAPI){
            	if (objIds.length == 1){
	                JSONObject sharedInfo = new JSONObject(req.getParam("SHAREINFO"));
	                JSONArray columnIds = sharedInfo != null ? sharedInfo.getJSONArray("sharedColumnIds") : null;
	                if(columnIds != null){
			        	ZRColumnShareUtil.setSharedColumnsForViewPermissions(permissionIds, columnIds, dbId, objIds[0], req);
	                }
	            }
	        }
        }
        // Both edit calls carry zaId, so only that domain's rows are edited.
        if(toBeEdited > 0)
        {
            Long editedObjIdsArr[] = new Long[editedObjIds.size()];
            editedObjIdsArr = (Long[]) editedObjIds.toArray(editedObjIdsArr);
            if(ZDBSecurityAPI.isDBOwner(dbId,req))
            {
                ZDBSecurityAPI.editPermissionsForUsers(editedObjIdsArr,permsArr,filterCriteria,inheritParentFilterCriteria,editedEmailIds,editedZUIDs,drillTypeIndex,zaId);
            }
            else
            {
                ZDBSecurityAPI.editPermissionsForUsersForSharedUser(editedObjIdsArr,permsArr,editedEmailIds,editedZUIDs,zaId,drillTypeIndex);
            }
        	List relColInfoForEditedEntries = new ArrayList();
	        List vudDefColsInfoForEditedEntries = new ArrayList();
	        List drillDefColsInfoForEditedEntries = new ArrayList();
			if(isSingleView){
				List permIds = ZDBSecurityAPI.getPermIdsForCriteria(toBeEditedEntriesStr);
				ZDBSecurityAPI.deletePermIdRows(permIds);
				if(involvedColumns != null && involvedColumns.size() > 0){
		            ZDBSecurityAPI.populateInvolvedColumns(relColInfoForEditedEntries, permIds, involvedColumns);
		        	ZDBSecurityAPI.insertInvolvedColInfo(relColInfoForEditedEntries);
				}
			    if(ZDBSecurityAPI.isAllowed(permsArr,"CANVUD") && !ZDBSecurityAPI.isAllowed(permsArr,"VUD_SHOWSELCOLS")){
				    ZDBSecurityAPI.populateAllowedDefColumns(vudDefColsInfoForEditedEntries, permIds, defVUDCols);
				    ZDBSecurityAPI.insertDefVUDColInfo(vudDefColsInfoForEditedEntries);
			    }
			    if(ZDBSecurityAPI.isAllowed(permsArr,"CANDRILLDOWN") && (drillTypeIndex == 1 || drillTypeIndex == 2)){
				    ZDBSecurityAPI.populateAllowedDefColumns(drillDefColsInfoForEditedEntries, permIds, defDrillCols);
				    ZDBSecurityAPI.insertDefDrillColInfo(drillDefColsInfoForEditedEntries);
				}
				if(isClientAPI){
				    if (objIds.length == 1){
		                JSONObject sharedInfo = new JSONObject(req.getParam("SHAREINFO"));
		                JSONArray columnIds = sharedInfo != null ? sharedInfo.getJSONArray("sharedColumnIds") : null;
		                if(columnIds != null){
				        	ZRColumnShareUtil.setSharedColumnsForViewPermissions(permIds, columnIds, dbId, objIds[0], req);
		                }
		            }
		        }
        	}else{
			    if(toBeEditedForColShareStr != ""){
			        List permIds = ZDBSecurityAPI.getPermIdsForCriteria(toBeEditedEntriesStr);
				    ZRColumnShareUtil.removeExistingSharedColIds(permIds, dbId);
			    }
        	}
        }
        if(permsArr[11] == 0){
        	ZDBSecurityAPI.deleteUnMatchedEntriesForDB(dbId, req);
        	ZDBSecurityAPI.deleteChildViewsOnAccessChange(dbId, req);
        }
        // This is the same tail as the method without a domain, with zaId passed to the user-list,
        // share config, payment and resource-limit calls.
        ZDBSecurityAPI.validateandUpdateZduserList(emailIds,dbId,req,zaId);
        ZDBSecurityConfigAPI.updateShareDB(dbId, emailIds, req, zaId);
        ZDBPaymentAPI.addNewUser(ZDBPaymentUtil.convertArrayToList(emailIds), false, true, req, zuId, ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req), zdbAction,zaId,dbId);
        ArrayList<Object[]> emailIdList = ZDBPaymentUtil.convertArrayToList(emailIds);
        Long ownerZuid = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
        if (ZRDBUserUtil.isDBResourceLimitFeatureEnabled() && ZRDBUserUtil.isDbResourceMigrated(ownerZuid , req))  {
            if(ZRDBUserUtil.isDBResourceLimitEnableForDb(ownerZuid, dbId)){
                ZRDBUserUtil.checkAndThrowIfDBUserExceeded(ownerZuid, emailIdList, dbId, zaId, req);
            }
            ZRDBUserUtil.addDbUser(req, ownerZuid, emailIds, dbId, zaId);
        }
        ZDBSecurityAPI.reConstructPermissionsOnAccessChange(dbId,emailIds,req);
        try {
            ZRShareNotification notification = new ZRShareNotification(System.currentTimeMillis(),viewIdVsSharedTime,req.getZUID(),dbId,false,req);
            notification.push(zuIdsToBeNotified, req.getDomainName());
        }catch (Exception e){
            Logger.getLogger(ZRShareNotification.class.getName()).log(Level.WARNING,"Problem with global notification : ",e);
        }
        ZDBCacheAPI.setConfigModifiedForAffectedViews(objIds,req,dbId);
        if(req.getAttribute("ACTIVITYLOGINFOOBJ") != null){
        	ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
            ZRAuditRule auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
            activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(),"VIEWS", viewNames);
        }
    }

    /**
     * Delegates with a null domain, so recipients are resolved through the batch ZUID lookup.
     */
    public static void sendShareMail(ZDBRequest req, String[] emailIds, String subject, String message ) throws Exception{
        sendShareMail(req,emailIds,subject,message,null);
    }

    /**
     * Sends one mail per recipient and passes the current user's email as both sender arguments. A
     * domainId other than null or "-1" switches to that domain's map and looks up each recipient
     * in the domain; otherwise all ZUIDs are fetched in one batch before the loop.
     */
    public static void sendShareMail(ZDBRequest req, String[] emailIds, String subject, String message,String domainId)
            throws Exception{
        ZDBDomainMap dm = req.getDomainMap();
        Map<String, Long> emailIdAndZuid = new HashMap<>();
        if(domainId !=null && !domainId.equals("-1")) {
            dm = ZDBDomainAPI.getDomainMapFromZAID(domainId);
        } else {
            emailIdAndZuid = ZDBZIDUtil.getZUIDsFromEmailIds(emailIds,true);
        }

        // The mail suffix and the product name used in notes both come from the chosen domain map;
        // a null message is treated as empty text.
        String eMailSuffix = dm.getEMailSuffix(req);
        if(message==null)
            message="";
        String fromAddress = req.getEmailId();
        for(int i=0;i<emailIds.length;i++)
        {
            // Each recipient starts from the original message, so a note appended for one
            // recipient does not carry into the next.
            String msg=message;
            // Unless the domain map turns notes off, a localized note is appended:
            // zrpt.mailsend.msg for a ZUID of -10, and zrpt.mailsend.signin.msg otherwise. Both
            // receive the recipient email and the product name.
            if(!dm.isRemoveNote()){
                long userZuid = -10L;
                if(domainId !=null && !domainId.equals("-1")) {
                    userZuid = ZRClientPortalAPI.getZUIDFromEmailId(emailIds[i],domainId);
                } else {
                    userZuid = emailIdAndZuid.get(emailIds[i]);
                }
                if (userZuid == -10L){
                    msg+=I18NAPI.get(req).f("zrpt.mailsend.msg",(emailIds[i]),(dm.getProductName(req)));
                }else{
                    msg+=I18NAPI.get(req).f("zrpt.mailsend.signin.msg",(emailIds[i]),(dm.getProductName(req)));
                }
            }
            ZDBMailUtil.send(subject,msg,emailIds[i],fromAddress,fromAddress,true, true,eMailSuffix,"user_generated",dm.getDomainName(),Long.valueOf(req.getZSOID()));
        }
    }

    /**
     * Removes shares of one view to the given groups, limited to rows shared by the users that
     * getSharedByToDeleteViews returns. An empty list throws VIEW_NOT_SHARED before anything is
     * deleted. The shared cleanup then runs, unread group share notifications for the view are
     * dropped, and both the workspace config and the view configs are marked modified.
     */
    public static void removePermissionForGroup(ZDBRequest req, Long objId, Long[] groupIds) throws Exception{
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        Long dbId = (Long) vc.viewDet[6];
        ArrayList sharedBy = ZDBSecurityAPI.getSharedByToDeleteViews(objId, req);
        if(sharedBy.isEmpty()){
            throw new ZDBException(VIEW_NOT_SHARED,null,null);
        }
        SQLQueryAPI.getSQLString("ZDBRemovePermissionsForGroup", new Object[][]{{"SHAREDTO",groupIds},{"OBJID",objId},{"SHAREDBY",sharedBy}});
        SQLQueryAPI.executeUpdate("ZDBRemovePermissionsForGroup",new Object[][]{{"SHAREDTO",groupIds},{"OBJID",objId},{"SHAREDBY",sharedBy}},new RptSQLAdapter(objId));
        ZDBSecurityAPI.deleteUnMatchedEntriesForDB(dbId, req);
        ZDBSecurityAPI.deleteChildViewsOnAccessChange(dbId, req);
        ZRRevokeColAccessHandler.deleteChildViewsOnRevokeColAccess(dbId,new Object[]{objId},req);
        ZDBSecurityAPI.removeFromSharedList(dbId,req);
        ZRNotificationUtil.removeUnreadSharedToGroupNotifications(groupIds, objId);
        ZDBCacheAPI.setDBConfigModified(dbId);
        ZDBCacheAPI.setConfigModifiedForAffectedViews(new long[]{objId},req,dbId);
        // Group names are resolved only for the audit entry. A lookup failure is logged at INFO
        // and the entry is still written with the names found so far.
        if(req.getAttribute("ACTIVITYLOGINFOOBJ") != null){
        	ArrayList<String> grpNames = new ArrayList<>();
			try{
				for(Long gid : groupIds){
					String grpName = ZDBGroupAPI.getGroupDetails(dbId, gid, req).getName();
					grpNames.add(grpName);
				}
			}catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception while getting group names for audit log ", e);
			}
        	ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
            ZRAuditRule auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
            activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(),"ISGROUP", true);
            activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(),"GROUPNAMES", grpNames);
        }
    }

    /**
     * This gets access to remove permission and handles the removing of permission of users like public users, private link users and other users
     */
    public static void removePermission(ZDBRequest req, Long objId, String[] paramsEmailId) throws Exception{
        // The special tokens "dbgroup", "Private Link" and "Public Visitor" are handled alongside
        // plain emails in the same array, and every entry also goes through the normal email
        // removal query.
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        boolean isGroupPermRemoved = false;
        boolean isPrivatePermRemoved = false;
        boolean isPublicPermRemoved = false;
        // Both lists start with a placeholder so the removal query always gets a non-empty list;
        // the ZUID placeholder is dropped again before notifications are cleared.
        ArrayList removedUserZUIDs = new ArrayList();
        removedUserZUIDs.add(Long.valueOf(-999L));
        ArrayList removedUserEmailIds = new ArrayList();
        removedUserEmailIds.add("DUMMY_EMAILID");
        StringBuffer removedUsers = new StringBuffer();
        // A lone "Public Visitor###-100" entry is rewritten in place to "Public Visitor", so the
        // caller's array changes and the token checks below match it.
        if ((paramsEmailId.length == 1) && (paramsEmailId[0]).equals("Public Visitor###-100")) {
            paramsEmailId[0] = "Public Visitor";
        }
        Map<String, Long> emailIdsAndZuidsMap = ZDBZIDUtil.getZUIDsFromEmailIds(paramsEmailId,true);
        for(int i=0;i<paramsEmailId.length;i++) {
            String emailId = paramsEmailId[i];
            // The three tokens set the flags later given to removePermissionForNonUsers. Removing
            // the private link or public access first requires thisActionNotRestrictedForDBOwner
            // to pass for PERM_PUBLISH or PERM_MAKEPUBLIC respectively; otherwise a not-authorized
            // error is thrown before anything is deleted.
            if (emailId.equals("dbgroup")) {
                isGroupPermRemoved = true;
            } else if(emailId.equals("Private Link")) {
                Long adminZUID = ZDBZIDUtil.getZUIDFromDBId(vc.getDBID(),req);
                if(!(ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner(adminZUID, vc.getDBID(), req, "PERM_PUBLISH" ))) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }
                isPrivatePermRemoved = true;
            } else if(emailId.equals("Public Visitor")) {
                Long adminZUID = ZDBZIDUtil.getZUIDFromDBId(vc.getDBID(),req);
                if(!(ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner(adminZUID, vc.getDBID(), req, "PERM_MAKEPUBLIC" ))) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }
                isPublicPermRemoved = true;
                if(req.getAttribute("ACTIVITYLOGINFOOBJ") != null) {
                    ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
                    ZRAuditRule auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
                    activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "ISPUBLIC", true);
                }

            }
            // Every entry, tokens included, is added to the email list and to the comma-joined
            // audit text, for example "a,b". Its ZUID joins the ZUID list only when it is not -10.
            long zuId = emailIdsAndZuidsMap.get(emailId);
            removedUserEmailIds.add(emailId);
            if(i>0){
                removedUsers.append(",");
            }
            removedUsers.append(emailId);
            if (zuId != -10) {
                removedUserZUIDs.add(zuId);
            }
        }
        Long dbId = (Long) vc.viewDet[6];
        ArrayList sharedBy = ZDBSecurityAPI.getSharedByToDeleteViews(objId, req);
        if(sharedBy.isEmpty()){
            throw new ZDBException(VIEW_NOT_SHARED,null,null);
        }
        
        // The domain condition is built for a null domain id; removePermissionForDomain builds one
        // condition per domain instead.
        String zaIdCri = ZDBSecurityAPI.getZAIDCriteria("SHAREDTOZAID", null);
        
        SQLQueryAPI.executeUpdate("ZDBRemovePermissions",new Object[][]{{"OBJID",objId},{"EMAILIDS",removedUserEmailIds},{"ZUIDS",removedUserZUIDs},{"SHAREDBY",sharedBy},{"ZAID_CRITERIA",zaIdCri}},new RptSQLAdapter(objId));

        // Removing index 0 drops the placeholder, so notifications are cleared only for real
        // ZUIDs. The stream turns the raw list into a Long array.
        removedUserZUIDs.remove(0);
        if(!removedUserZUIDs.isEmpty()){
            Long[] zuids = ArrayUtils.toObject(removedUserZUIDs.stream().mapToLong(l -> Long.parseLong(String.valueOf(l))).toArray());
            ZRNotificationUtil.removeUnreadSharedToUserNotifications(zuids,objId);
            ZRNotificationUtil.removeUnreadAlertNotificationsForObject(zuids,objId);
        }

        // Cleanup runs in this order: non-user permissions, unmatched entries, child views, shared
        // list, view caches, and finally child views tied to revoked column access.
        ZDBSecurityAPI.removePermissionForNonUsers(objId, dbId, isGroupPermRemoved, isPrivatePermRemoved, isPublicPermRemoved, req);
        ZDBSecurityAPI.deleteUnMatchedEntriesForDB(dbId, req);
        ZDBSecurityAPI.deleteChildViewsOnAccessChange(dbId, req);
        ZDBSecurityAPI.removeFromSharedList(dbId,req);
        ZDBCacheAPI.setConfigModifiedForAffectedViews(new long[]{objId},req,dbId);
        ZRRevokeColAccessHandler.deleteChildViewsOnRevokeColAccess(dbId,new Object[]{objId},req);
        if(req.getAttribute("ACTIVITYLOGINFOOBJ") != null){
        	ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
            ZRAuditRule auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
            activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(),"REMOVEDEMAILIDS",removedUsers);
        }

    }

    /**
     * This gets access to remove permission for users in domain and removes the users in domains
     */
    public static void removePermissionForDomain(ZDBRequest req, Long objId, String[] params) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        boolean isGroupPermRemoved = false;
        boolean isPrivatePermRemoved = false;
        boolean isPublicPermRemoved = false;
        // The placeholder lists created here are replaced inside the loop by one list pair per
        // domain key.
        ArrayList removedUserZUIDs = new ArrayList();          //Creating empty arraylist with a dummy value for removed user zuids
        removedUserZUIDs.add(Long.valueOf(-999L));
        ArrayList removedUserEmailIds = new ArrayList();       //Creating empty arraylist with a dummy value for removed user emailids
        removedUserEmailIds.add("DUMMY_EMAILID");
        HashMap<String, ArrayList> zaIdVsRemovedUserEmailsMap = new HashMap<>();
        HashMap<String, ArrayList> zaIdVsRemovedUserZUIDsMap = new HashMap<>();
        ZDBDomainMap dm = req.getDomainMap();
        ArrayList<Object> sharedEmailList = new ArrayList<>();
        HashMap<String,ArrayList> domainVsUserList = new HashMap<>();
        // Each entry has the form email###zaId. On a custom domain the request's domain id wins;
        // otherwise the part after ### is used, and an entry without a suffix gets "-1".
        for(int i=0;i<params.length;i++) {
            String emailId = params[i];
            String[] emailInfo = emailId.split("###");
            emailId= emailInfo[0];
            String zaId ="";
            if(dm.isCustomDomain()){
                zaId=dm.getZAID();
            }else if(emailInfo.length>1){
                zaId=emailInfo[1];
            }else{
                zaId="-1";
            }
            if (emailId.equals("dbgroup")) {
                isGroupPermRemoved = true;
            } else if(emailId.equals("Private Link")) {
                isPrivatePermRemoved = true;
                sharedEmailList.add(emailId);
            } else if(emailId.equals("Public Visitor")) {
                isPublicPermRemoved = true;
                sharedEmailList.add(emailId);
            }
            Long zuId = null;
            // Domain ids "-1" and "-100" use the normal ZUID lookup and are grouped under a null
            // key, which HashMap accepts. For example, "x###-1" and "y###77" on a non-custom
            // domain land under the keys null and "77".
            if(zaId.equals("-1") || zaId.equals("-100")) {
                zuId = ZDBZIDUtil.getZUIDFromEmailId(emailId);
                zaId = null;
            } else {
                zuId = ZRClientPortalAPI.getZUIDFromEmailId(emailId,zaId);
            }
            // Each domain key gets its own email list and ZUID list, created on first use and
            // seeded with the placeholder.
            removedUserEmailIds = zaIdVsRemovedUserEmailsMap.get(zaId);
            if(removedUserEmailIds == null) {
                removedUserEmailIds = new ArrayList();
                removedUserEmailIds.add("DUMMY_EMAILID");
                zaIdVsRemovedUserEmailsMap.put(zaId,removedUserEmailIds);
            }

            //Also here making an arraylist per zaId to store the zuids of removed users, if that zaId has none yet
            removedUserZUIDs = zaIdVsRemovedUserZUIDsMap.get(zaId);
            if(removedUserZUIDs == null) {
                removedUserZUIDs = new ArrayList();
                removedUserZUIDs.add(Long.valueOf(-999L));
                zaIdVsRemovedUserZUIDsMap.put(zaId,removedUserZUIDs);
            }

            removedUserEmailIds.add(emailId);
            // As in removePermission, a ZUID of -10 leaves the user to be matched by email alone.
            if (zuId != -10) {
                removedUserZUIDs.add(zuId);
            }
            // Named entries, meaning anything other than the link and visitor tokens, are grouped
            // by domain name for the audit entry. The default domain name is used when the key is
            // null, "-1" or "-100".
            if(!("Private Link".equals(emailId) || "Public Visitor".equals(emailId))) {
                String domainName = "-1".equals(zaId) || "-100".equals(zaId) || (zaId == null) ? ZDBSecurityAPI.getDefaultDomainName(req) : ZDBDomainAPI.getDomainMapFromZAID(zaId).getDomainName();
                ArrayList existingEmails = domainVsUserList.get(domainName);
                if(existingEmails==null) {
                    existingEmails = new ArrayList();
                    domainVsUserList.put(domainName,existingEmails);
                }
                existingEmails.add(emailId);
            }
        }
        Long dbId = (Long) vc.viewDet[6];
        ArrayList sharedBy = ZDBSecurityAPI.getSharedByToDeleteViews(objId, req);
        if(sharedBy.isEmpty()){
            throw new ZDBException(VIEW_NOT_SHARED,null,null);
        }
        // One removal query runs per domain key with that domain's condition, and the unread share
        // and alert notifications for that key's ZUID list are cleared.
        for(String domainId: zaIdVsRemovedUserZUIDsMap.keySet()) {
            removedUserEmailIds = zaIdVsRemovedUserEmailsMap.get(domainId);
            removedUserZUIDs = zaIdVsRemovedUserZUIDsMap.get(domainId);
            String zaIdCri = ZDBSecurityAPI.getZAIDCriteria("SHAREDTOZAID", domainId);
            SQLQueryAPI.executeUpdate("ZDBRemovePermissions",new Object[][]{{"OBJID",objId},{"EMAILIDS",removedUserEmailIds},{"ZUIDS",removedUserZUIDs},{"SHAREDBY",sharedBy},{"ZAID_CRITERIA",zaIdCri}},new RptSQLAdapter(objId));
            Long[] zuids = ArrayUtils.toObject(removedUserZUIDs.stream().mapToLong(l -> Long.parseLong(String.valueOf(l))).toArray());
            ZRNotificationUtil.removeUnreadSharedToUserNotifications(zuids, objId);
            ZRNotificationUtil.removeUnreadAlertNotificationsForObject(zuids, objId);
        }
        ZDBSecurityAPI.removePermissionForNonUsers(objId, dbId, isGroupPermRemoved, isPrivatePermRemoved, isPublicPermRemoved, req);
        ZDBSecurityAPI.deleteUnMatchedEntriesForDB(dbId, req);
        ZDBSecurityAPI.deleteChildViewsOnAccessChange(dbId, req);
        ZRRevokeColAccessHandler.deleteChildViewsOnRevokeColAccess(dbId, new Object[]{objId}, req);
        ZDBSecurityAPI.removeFromSharedList(dbId, req);

        // The audit value is a list holding the link and visitor tokens, followed by one map of
        // domain name to emails that is added only when named users exist.
        if(domainVsUserList.size() > 0) {
            sharedEmailList.add(domainVsUserList);
        }
        if(req.getAttribute("ACTIVITYLOGINFOOBJ") != null) {
            ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
            ZRAuditRule auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
            activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "REMOVEDEMAILIDS", sharedEmailList);
        }
        ZDBCacheAPI.setConfigModifiedForAffectedViews(new long[]{objId},req,dbId);
    }


    public static void removeGroupPermissions(ZDBRequest req, Long dbId, Long gId) throws Exception {
            // Removes a group's access to the whole workspace. The owner check comes first, and an
            // unknown group id then throws a plain Exception before any change is made.
            ZDBSecurityAPI.validateIfDBOwner(dbId, req, " " + I18NAPI.getValForRequest(req, "zrpt.invite.throw_exception.rmv_usr_permission"));
            if(!ZDBGroupAPI.validateIfGroupInDB(dbId, gId, req))
                throw new Exception("Group Not Present in DB");
            Long[] groupIds = new Long[]{gId};
            // The view ids shared with the group and the column-revoke handler are both obtained
            // before the group's permissions are deleted. The handler's dependent-view deletion
            // runs after the general cleanup, and the collected view ids are marked modified at
            // the end.
            long[] objIdsSharedWithGroup = ZDBGroupAPI.getObjIdsSharedWithGroup(dbId, gId);
            RevokeColumnAccessCommonUtil colRevokeUtilObj = ZRRevokeColAccessHandler.deleteChildViewsOnRevokeColAccess(dbId,"REMOVEGROUP",groupIds,req);
            ZDBSecurityAPI.removeGroupPermissionForDB(dbId, gId, req);
            ZDBSecurityAPI.deleteUnMatchedEntriesForDB(dbId, req);
            ZDBSecurityAPI.deleteChildViewsOnAccessChange(dbId, req);
            colRevokeUtilObj.deleteDepViewsOnRevokeColAccess();
            ZDBSecurityAPI.removeFromSharedList(dbId,req);
            ZRNotificationUtil.removeUnreadShareNotifications(dbId, new Long[]{gId}, true);
            ZDBCacheAPI.setConfigModifiedForAffectedViews(objIdsSharedWithGroup,req,dbId);
            // The group record is read after its permissions are gone; only its name is used, for
            // the audit entry.
            ZDBGroup g = ZDBGroupAPI.getGroupDetails(dbId, gId, req);
        if(req.getAttribute("ACTIVITYLOGINFOOBJ") != null){
        	ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
            ZRAuditRule auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
            activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(),"REMOVEDGROUP", g.getName());
        }
    }

    /**
     *
     * @param emailId - Contains email ids of the users in domains for which removing workspace/database access
     * @param dbId - database id from which user is removed
     */
    public static void removeUserPermissions(ZDBRequest req, String emailId, Long dbId) throws Exception {
        // Only a workspace owner passes this check. The emailId argument may hold a
        // comma-separated list, and entries may carry a ### domain suffix that
        // getDomainVsUsersList parses.
        ZDBSecurityAPI.validateIfDBOwner(dbId, req,  " " + I18NAPI.getValForRequest(req, "zrpt.invite.throw_exception.rmv_usr_permission"));
        String emailIdInfo[] = emailId.split("###");
        String emailIdAlone = emailIdInfo[0];
        ZDBDomainMap dm = req.getDomainMap();
        // Three routes remove users. A client-portal admin removes them domain by domain from the
        // map, and the two keys tested next are removed without a domain. Otherwise a custom
        // domain removes the split list within its own domain id, and any other request removes
        // the list without a domain.
        if(ZDBDomainAPI.isClientPortalAdminForDB(dbId,req)) {
            HashMap<String,String[]> enteredUsersMap = ZDBSecurityAPI.getDomainVsUsersList(new String[]{emailId},req);
            for(String domainId: enteredUsersMap.keySet()) {
                String[] users = enteredUsersMap.get(domainId);
                if(domainId.equals("_ZOHO") || domainId.equals("-100") ) {
                    ZDBSecurityAPI.removeUserPermissionsForDB(dbId, users);
                } else {
                    ZDBSecurityAPI.removeUserPermissionsForDB(dbId, users, domainId);
                }
            }
        }
        else if(dm.isCustomDomain()) {
            String[] user = ZDBParseUtil.splitAsEmailIds(emailId, ",", true);
            ZDBSecurityAPI.removeUserPermissionsForDB(dbId, user,dm.getZAID());
        } else {
            String[] user = ZDBParseUtil.splitAsEmailIds(emailId, ",", true);
            ZDBSecurityAPI.removeUserPermissionsForDB(dbId, user);
        }
            // Unmatched entries, child views and the shared list are cleaned, and configs are
            // marked modified at workspace level, because the removal is not limited to one view.
            ZDBSecurityAPI.deleteUnMatchedEntriesForDB(dbId, req);
            ZDBSecurityAPI.deleteChildViewsOnAccessChange(dbId, req);
            ZDBSecurityAPI.removeFromSharedList(dbId, req);
            ZDBCacheAPI.setConfigModifiedAtDBLevel(dbId, req);
    }

    /**
     * * if isAdmin false,Adds group users
     *      * if isAdmin is true,adds db owners
     */
    public static void addNewUserInGroupOrDBOwners(ZDBRequest req,long dbId, boolean isAdminAdd, ArrayList<String> newUsers,String zdbAction)
            throws Exception {
        // Uses a null domain and isSupportAdd false.
        addNewUserInGroupOrDBOwners(req, dbId, null, isAdminAdd, newUsers, false, zdbAction);
    }

    /**
     * if isAdmin false,Adds group users
     *      * if isAdmin is true,adds db owners
     */
    public static void addNewUserInGroupOrDBOwners(ZDBRequest req, long dbId, String domainId, boolean isAdminAdd, ArrayList<String> newUsers,String zdbAction) throws Exception {
        // Uses isSupportAdd false, so the admin-count check and payment registration both run.
        addNewUserInGroupOrDBOwners(req, dbId, domainId, isAdminAdd, newUsers, false,zdbAction);
    }

    /**
     * if isAdmin false,Adds group users
     *      * if isAdmin is true,adds db owners
     */
    public static void addNewUserInGroupOrDBOwners(ZDBRequest req,long dbId, boolean isAdminAdd, ArrayList<String> newUsers, boolean isSupportAdd, String zdbAction)
            throws Exception {
        // Uses a null domain.
        addNewUserInGroupOrDBOwners(req, dbId, null, isAdminAdd, newUsers, isSupportAdd, zdbAction);
    }

    /**
     * if isAdmin false,Adds group users
     *      * if isAdmin is true,adds db owners
     */
    public static void addNewUserInGroupOrDBOwners(ZDBRequest req,long dbId, String domainId, boolean isAdminAdd, ArrayList<String> newUsers, boolean isSupportAdd, String zdbAction)
            throws Exception{
        // Group rows have five columns: new id, workspace id, email, ZUID and domain id. Admin
        // rows add a sixth holding the time added, use the admin query and sequence, and, unless
        // this is a support add, first check whether the owner's plan allows several admins.
        long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
        int size = 5;
        String query ="ZDBAddGroupUsers";
        String generatorName = "ZDBDBGroupMember.ID";
        if (isAdminAdd){
            if (!isSupportAdd){
                ZDBPaymentAPI.isMutipleDBOwnersAllowed(zuId,true,req);
            }
            size = 6;
            query = "ZDBAddAdminUsers";
            generatorName = "ZDBDBAdminMembers.ID";
        }
        Object[][] userInfo = new Object[newUsers.size()][size];
        Long adminZUID = ZDBSecurityAPI.getDBOwnerZUID(dbId,req);
        // Payment registration is skipped for support adds.
        if (!isSupportAdd){
            ZDBPaymentAPI.addNewUser(newUsers, false, true, req, zuId, ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req), zdbAction, domainId, dbId);
        }
        HashMap<String, Long> emailIdsAndZuidsMap = ZDBZIDUtil.getZUIDsFromEmailIds(newUsers,true);
        String emailIdForDb[] = new String[newUsers.size()];
        for(int i = 0; i < newUsers.size(); i++){
            String newUser = newUsers.get(i);
            Long userZUID = null;
            // With a domain, each user is looked up in it and a missing user gets ZUID -10;
            // without one, the batch map is used.
            if(domainId != null) {
                AccountsProto.Account.User user = ZRClientPortalAPI.getUser(newUser, domainId);
                if (user == null){
                    userZUID = -10L;
                } else {
                    userZUID = user.getZuid();
                }
            } else {
                userZUID = emailIdsAndZuidsMap.get(newUser);
            }
            // Adding the workspace owner as an admin throws DBOWNER_CANNOT_ADD_HIMSELF. Rows are
            // built in memory, so no member row is inserted when this fires, although payment
            // registration has already run.
            if (adminZUID.equals(userZUID) && isAdminAdd){
                throw new ZDBException(DBOWNER_CANNOT_ADD_HIMSELF, null, null);
            }
            Long surrKeyVal = ZDBMetaDataUtil.getNextSeqGenValue(generatorName);
            userInfo[i][0] = surrKeyVal;
            userInfo[i][1] = dbId;
            userInfo[i][2] = newUser;
            userInfo[i][3] = userZUID;
            userInfo[i][4] = domainId;
            emailIdForDb[i] = newUser;
            if (isAdminAdd){
                userInfo[i][5] = System.currentTimeMillis();
            }
        }
        // All rows go in one batch. The user-limit check and addDbUser run after the insert, as in
        // the share methods.
        SQLQueryAPI.executeUpdate(query,new Object[][]{{"USERINFO", userInfo}},null);
        ArrayList<Object[]> emailIdList = ZDBPaymentUtil.convertArrayToList(emailIdForDb);
        Long ownerZuid = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
        if (ZRDBUserUtil.isDBResourceLimitFeatureEnabled() && ZRDBUserUtil.isDbResourceMigrated(ownerZuid, req)) {
            if(ZRDBUserUtil.isDBResourceLimitEnableForDb(ownerZuid, dbId)){
                ZRDBUserUtil.checkAndThrowIfDBUserExceeded(ownerZuid, emailIdList, dbId, domainId, req);
            }
            ZRDBUserUtil.addDbUser(req, ownerZuid, emailIdForDb, dbId, domainId);
        }
        // Configs are marked modified before the admin notification. A notification failure is
        // only logged, so the added users remain.
        setConfigsForShare(req,dbId);
        try {
            ZRWSAdminNotifications notificationData = new ZRWSAdminNotifications(req.getZUID(),dbId,System.currentTimeMillis(),false,req);
            notificationData.push(new HashSet<>(ZDBZIDUtil.getZUIDsFromEmailIds(newUsers)), req.getDomainName());
        }catch (Exception e){
            Logger.getLogger(ZRWSAdminNotifications.class.getName()).log(Level.WARNING,"Problem with global notification : ",e);
        }
    }

    /**
     * if isAdmin false,Removes group users
     *      * if isAdmin is true,Removes db owners
     */
    public static void removeUsersInGroupOrDBOwners(ZDBRequest req,long dbId,String query, boolean isAdminAdd, ArrayList<String> removedUsers)
            throws Exception {
        // Uses a null domain, so ZUIDs come from the batch lookup.
        removeUsersInGroupOrDBOwners(req, dbId, null, query, isAdminAdd, removedUsers);
    }

    /**
     * if isAdmin false,Removes group users
     *      * if isAdmin is true,Removes db owners
     */
    public static void removeUsersInGroupOrDBOwners(ZDBRequest req, long dbId, String domainId, String query, boolean isAdminAdd, ArrayList<String> removedUsers) throws Exception {
        // Both lists start with a placeholder so the delete query always gets values; the ZUID
        // placeholder stays in the list for the later calls.
        ArrayList removedUserEmailIds = new ArrayList();
        ArrayList removedUserZUIDs = new ArrayList();
        removedUserEmailIds.add("DUMMY_EMAILID");
        removedUserZUIDs.add(Long.valueOf(-999L));
        HashMap<String, Long> emailIdsAndZuidsMap = ZDBZIDUtil.getZUIDsFromEmailIds(removedUsers,true);
        for (int i = 0, j = removedUsers.size(); i < j; i++) {
            String removedUser = removedUsers.get(i);
            Long removeUserZUID = null;
            // Without a domain, ZUIDs come from the batch map; with one, each comes from the
            // domain lookup. Users with ZUID -10 are removed by email only.
            if(domainId == null) {
                removeUserZUID = emailIdsAndZuidsMap.get(removedUser);
            } else {
                removeUserZUID = ZRClientPortalAPI.getZUIDFromEmailId(removedUser,domainId);
            }
            removedUserEmailIds.add(removedUser);
            if (removeUserZUID != -10) {
                removedUserZUIDs.add(removeUserZUID);
            }
        }
        //ZAID criteria to go along with the ZUIDS
        String zaIdCri = ZDBSecurityAPI.getZAIDCriteria("ZAID", domainId, false);
        // The three named delete queries run with the data-source check flag set; any other query
        // name runs with it off.
        boolean isDataSourceCheckRequired = query.equals("ZDBDelAdminUsers") || query.equals("ZDBDelGroupUsers") || query.equals("ZROPDelGroupUsers");
        SQLQueryAPI.executeUpdate(query, new Object[][]{{"EMAILIDS", removedUserEmailIds}, {"ZUIDS", removedUserZUIDs}, {"DBID", dbId}, {"ZAID_CRITERIA", zaIdCri}}, null, isDataSourceCheckRequired);

        // Removing admins transfers their views, created groups, group share permissions and
        // alerts through the changeOwnership, share-permission and changeAlertOwnerShip calls. It
        // also removes their view permissions in the workspace and deletes the shares they made.
        // Removing group members instead deletes unmatched entries and rebuilds permissions for
        // those users.
        if (isAdminAdd) {
            ZDBSecurityAPI.changeOwnershipToAdminForRemovedUserViews(removedUserZUIDs, dbId, req);
            ZDBSecurityAPI.removeUserPermissionsForDB(dbId, removedUsers.toArray(new String[removedUsers.size()]), domainId);
            ZDBSecurityAPI.deleteRemovedUserSharedByEntries(dbId, removedUserZUIDs, req);
            ZDBGroupAPI.changeOwnershipToAdminForGroupsCreated(dbId, removedUserZUIDs, req);
            ZDBGroupAPI.updateSharePermissionToAdminForRemovedDbowners(removedUserZUIDs, dbId, req);
            ZDBSecurityAPI.changeAlertOwnerShip(dbId, removedUserZUIDs, req);
        } else {
            ZDBSecurityAPI.deleteUnMatchedEntriesForDB(dbId, req);
            ZDBSecurityAPI.reConstructPermissionsOnAccessChange(dbId, removedUsers.toArray(new String[removedUsers.size()]),req);
        }
        ZDBSecurityAPI.deleteChildViewsOnAccessChange(dbId, req);

        // Child views tied to revoked column access are cleaned only for group members. The ZUID
        // array passed here still starts with the placeholder.
        if(!isAdminAdd)
        {
            RevokeColumnAccessCommonUtil revokeColumnAccessCommonUtil = ZRRevokeColAccessHandler.deleteChildViewsOnRevokeColAccess(dbId , "REMOVEUSERFORDB",
                                                                                                       (Long[]) removedUserZUIDs.toArray(new Long[removedUserZUIDs.size()]),req);
            revokeColumnAccessCommonUtil.deleteDepViewsOnRevokeColAccess();
        }
        ZDBSecurityAPI.removeFromSharedList(dbId, req);
        setConfigsForShare(req, dbId);
    }

    /*
     * Update the metadata for the given dbId
     * 
     */
    public static void setConfigsForShare(ZDBRequest req, long dbId) throws Exception{
        // Marks the workspace config and its workspace-level configs modified; both the add and
        // the remove member methods call this after writing.
        ZDBCacheAPI.setDBConfigModified(dbId, req);
        ZDBCacheAPI.setConfigModifiedAtDBLevel(dbId, req);
    }

    /**
     * To convert a given array to string format
     * @param data - given array
     * @param separator - character value to put in between two elements in the array
     * @return String - returns converted string by exploding each elements in the array with the given character
     */
    public static String arrayToString(String[] data, String separator) {
        // Joins the items with the separator between neighbours only: ["a","b","c"] with "," gives
        // "a,b,c", and an empty array gives "". A null element appears as the text "null".
        String out = "";
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < data.length; i++) {
            sb.append(data[i]);
            if (i < data.length - 1) sb.append(separator);
        }
        out = sb.toString();
        return out;
    }

    /**
     *
     * @param hm - hashmap whose values are lists of user emails
     * @return List - the email ids of all the lists
     */
  public static List getMergedListOfHashMapCollectionValue(HashMap<Long, List> hm) {
    // Flattens every list value into one list: UserEmail items contribute their email id and other
    // items their toString text. Order follows the map's iteration and duplicates are kept.
    List mergedList = new ArrayList();
    Iterator<List> itHM = hm.values().iterator();
    while (itHM.hasNext()) {
      List valueFromHm = itHM.next();
      Iterator valueFromHmIT = valueFromHm.iterator();
      while (valueFromHmIT.hasNext()) {
          Object userEmailObj = valueFromHmIT.next();
          String emailId=null;
              if(userEmailObj instanceof UserEmail){
                  UserEmail userEmail = (UserEmail) userEmailObj;
                  emailId = userEmail.getEmailId();
              } else {
                  emailId = userEmailObj.toString();
              }
          mergedList.add(emailId);
      }
    }
    return mergedList;
  }
  
  
  public static ArrayList<String>  getMergedStringListOfStrValHashMap(HashMap<Long, String> hm, String removeStringVal) {
	    ArrayList<String> valueListfromHm = new ArrayList();
	    // Copies every value except those equal to removeStringVal; with a null removeStringVal
	    // every value is kept. Order follows the map's iteration.
	    Iterator<String> itHM = hm.values().iterator();
	    while (itHM.hasNext()) {
	      String valueFromHm = itHM.next();
              if ( removeStringVal != null && valueFromHm.equals(removeStringVal)) {
                  continue;
              }
              valueListfromHm.add(valueFromHm);
	    }
	    return valueListfromHm;
  }

    /**
     * Returns false as soon as one configured context lets the request skip login, and true
     * otherwise, including when the rule lists no contexts. An unknown context leaves needAuth
     * unchanged, and it can only still be true at that point.
     */
    public static Boolean checkNSkipAuthentication(ZDBActionRule zRule, HttpServletRequest request) throws Exception {
    String skipAuthenticationContext[] = zRule.skipAuthenticationContext;
    if (skipAuthenticationContext != null){
        int len = skipAuthenticationContext.length;
        boolean needAuth = true;
        for ( int i = 0 ; i < len ; i++ ) {
            String currentContext = skipAuthenticationContext[i];
            switch (currentContext) {
                case "PUBLICVIEW" :
                    needAuth = ZDBSecurityAPI.needsLogin(new ZDBRequestHttpImpl(request));
                    break;
                case "PUBLICVIEW_NICEURL" :
                    needAuth = ZDBSecurityAPI.needsLoginForNiceURL(new ZDBRequestHttpImpl(request));
                    break;
                case "APIPUBLICVIEW" :
                    needAuth = !ZDBReportClientAPIServlet.isPublic(request);
                    break;
                case "SLIDESHOW" :
                    needAuth = ZDBSlideshow.needsLogin(new ZDBRequestHttpImpl(request));
                    break;
                case "PUBLISHURL" :
                    // Only the first "/reports" is stripped before matching. For example,
                    // "/reports/open-view/123/abc" becomes "/open-view/123/abc", which splits on
                    // "/" into "", "open-view", "123" and "abc", giving object id 123 and private
                    // link "abc"; without a last part the link is empty.
                    String input = request.getRequestURI().replaceFirst("/reports","");
                    String regex = ".*/open-view/[0-9]+(/[a-z0-9]*)?";
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(input);
                    if ( matcher.matches() ) {
                        String urlSplit[] = input.split("/");
                        Long objId = new Long(urlSplit[2]);
                        String privateLink =  urlSplit.length > 3 ? urlSplit[3] : "";
	                    String queryName = "ZDBDBObjectURLCheck";
	                    // The refined lookup query is used only when the zr.zdbdbobject.cleanup
	                    // setting is "true"; the default is the plain query.
	                    if( ZDBGlobalSettings.get("zr.zdbdbobject.cleanup","false").equals("true") ){
	                    	queryName = "ZDBDBObjectURLCheck_refined";
	                    }
                        // The private link is encrypted before it goes into the query, which asks
                        // for a matching object row. Login is skipped when that row exists or the
                        // view is public, and a URL that does not match the pattern keeps needAuth
                        // true.
                        String dbQry = SQLQueryAPI.getSQLString(queryName, new Object[][]{{"ID", objId}, {"PLK", EARUtil.encrypt(privateLink)}});
                        Object dbRes = SQLQueryAPI.getFirstValue(dbQry, new RptSQLAdapter(objId));
                        ZDBRequest zdbRequest = new ZDBRequestHttpImpl(request);
                        ViewConfig viewConfig = ZDBCacheAPI.getConfig(objId, zdbRequest);
                        if ((dbRes != null) || (viewConfig.isViewPublic())) {
                            needAuth = false;
                        }
                    }
                    break;
            }
            // The first context that clears needAuth ends the loop, so later contexts are not
            // evaluated.
            if ( !needAuth ) {
                return needAuth;
            }
        }
    }

    return true;
  }

    public static String getSchemaOrgScript(String targetUrl,String description) {
        // The script is emitted unless the schemaOrg.isEnabled setting is anything but "true"; the
        // setting defaults to "true", and when disabled the method returns an empty string.
        if(ZDBGlobalSettings.get("schemaOrg.isEnabled","true").equals("true")){
            // JSONObject.quote adds surrounding quotes and escapes the URL and description, so
            // quotes inside them cannot end the JSON strings early. The description appears both
            // as the action name and as the message description.
            return "<script type=\"application/ld+json\">{\"@context\": \"http://schema.org\"," +
                    "\"@type\": \"EmailMessage\"," +
                    "\"potentialAction\": {" +
                    "\"@type\": \"ViewAction\"," +
                    "\"target\": "+JSONObject.quote(targetUrl)+"," +
                    "\"name\": "+JSONObject.quote(description)+"}," +
                    "\"description\": "+JSONObject.quote(description)+"}</script>";
        }
        return "";

    }

}
