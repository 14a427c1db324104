/*
 * Builds JSON responses for a template gallery. It lists template views and their folders for a
 * workspace, copies chosen template views from a source database to a destination database
 * (directly or through a connector), and wraps a single sample object id. copyReportsResponse
 * places its copy map in a thread-local for the length of the call. It validates and prunes the
 * view ids, copies them, strips "$" from the new object names and records the template mapping.
 * Its finally block always clears the thread-local and reverts template names in the source
 * database. Most failures come back as STATUS "failure" with an Error field rather than as
 * exceptions.
 */
package com.adventnet.zoho.db.gallery.servlet;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.gallery.ZRTemplateGalleryVisitor;
import com.adventnet.zoho.db.gallery.constants.ZDBTemplateAPIConstants;
import com.adventnet.zoho.db.gallery.util.ZDBTemplateAPIUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.ZRConnectorFactory;
import com.zoho.reports.framework.template.TempDBIdNameHolder;
import com.zoho.reports.framework.template.ZDBCopyReportAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static, so the only per-call sharing between methods is
 * the thread-local copy map.
 */
public class ZDBTemplateAPIResponse implements ZDBTemplateAPIConstants, SQLQueryColConstants {
    private static java.util.logging.Logger logger = Logger.getLogger(ZDBTemplateAPIResponse.class.getName());
    /**
     * The copy map of the copyReportsResponse call running on this thread.
     */
    public static final ThreadLocal<Map<Long, Long>> copiedTemplateListMap = new ThreadLocal<Map<Long, Long>>();

    /**
     * Each templateViewsList row is read by position: 0 view id, 1 name, 2 type, 3 parent id, 4
     * description, 5 folder id, 6 template id, 7 template version, 8 created time. The response
     * carries viewsList, folderList, NAVIGVIEWTYPE, an optional connectorsInfo and STATUS. A null
     * templateViewsList yields a failure response that still reports the navigation type. A null
     * folderlist with non-null views throws inside the try and ends as a failure response.
     */
    public static JsonObject getViewsListResponse(ArrayList<Object[]> templateViewsList, List<Long> templateIdsListFromUserSpace,
                                                  ArrayList<Object[]> folderlist, long zuId, ZDBRequest zdbReq, boolean isDbOwner,
                                                  String service, Long dbId, ZDBRequest req) {
        List<String> permittedFolders = new ArrayList<String>();
        String viewid;
        String viewname;
        String viewType;
        String parentId;
        String viewDesc;
        String foldId;
        String template_version_op;
        String templateCreatedTime;
        String folderIds;
        String folderName;
        String folderDesc;
        String parFolderId;
        JsonObject viewObj = null;
        JsonArray viewArrayObj = new JsonArray();
        JsonObject viewListAsJson = new JsonObject();
        Long templateId;
        JSONObject connectorsInfo;
        Long sampleDBObjId;
        try {
            DBConfig config = ZDBCacheAPI.getDBConfig(dbId, zdbReq);
            String navigViewType = config.getNavigPrefForUser(zdbReq.getZUID());
            // A user with no saved navigation preference gets "Folder".
            navigViewType = navigViewType == null ? "Folder" : navigViewType;
            if (templateViewsList != null) {
                for (Object[] viewInfo : templateViewsList) {
                    // The casts need boxed Long values at these indices; any other type throws
                    // ClassCastException, which the catch turns into a failure response.
                    viewid = Long.toString((long) viewInfo[0]);
                    viewname = (String) viewInfo[1];
                    viewType = String.valueOf(viewInfo[2]);
                    parentId = null;
                    if (viewInfo[3] != null) {
                        parentId = Long.toString((long) viewInfo[3]);
                    }
                    viewDesc = "";
                    viewDesc = viewInfo[4] == null ? "" : (String) viewInfo[4];
                    foldId = "0";
                    // Views with no folder are grouped under folder id "0".
                    foldId = viewInfo[5] == null ? foldId : Long.toString((long) viewInfo[5]);
                    // Collects the folders holding at least one listed view; the folder loop below
                    // uses it to filter folders for non-owners. Duplicates are harmless because it
                    // is only queried with contains.
                    permittedFolders.add(foldId);
                    templateId = null;
                    // -1 marks rows without a template id; only template-linked rows trigger the
                    // sample-database lookup.
                    sampleDBObjId = -1L;
                    if (viewInfo[6] != null) {
                        templateId = (long) viewInfo[6];
                        sampleDBObjId = ZDBTemplateAPIUtil.getSampleDBObjId(service, dbId, templateId, req);
                    }
                    template_version_op = null;
                    if (viewInfo[7] != null) {
                        template_version_op = Long.toString((long) viewInfo[7]);
                    }
                    templateCreatedTime = null;
                    if (viewInfo[8] != null) {
                        templateCreatedTime = Long.toString((long) viewInfo[8]);
                    }
                    viewObj = new JsonObject();
                    viewObj.addProperty("viewId", viewid);
                    viewObj.addProperty("viewName", viewname);
                    viewObj.addProperty("viewType", viewType);
                    viewObj.addProperty("parentId", parentId);
                    viewObj.addProperty("viewDesc", viewDesc);
                    viewObj.addProperty("folderId", foldId);
                    // String.valueOf turns a null template id into the text "null" rather than a
                    // JSON null.
                    viewObj.addProperty("templateid", String.valueOf(templateId));
                    viewObj.addProperty("sampleDBObjId", sampleDBObjId);
                    viewObj.addProperty("templateVersionOP", template_version_op);
                    viewObj.addProperty("templateCreatedTime", templateCreatedTime);
                    // A view is available only when its raw template id appears in the user-space
                    // id list; a null or empty list marks every view unavailable.
                    if (ZDBTemplateAPIUtil.isNullOrEmpty(templateIdsListFromUserSpace) || !templateIdsListFromUserSpace.contains(viewInfo[6])) {
                        viewObj.addProperty("isViewAvailable", "false");
                    } else {
                        viewObj.addProperty("isViewAvailable", "true");
                    }
                    viewArrayObj.add(viewObj);
                }
                JsonObject folderObj = new JsonObject();
                JsonArray folderArrayObj = new JsonArray();
                for (Object[] folderInfo : folderlist) {
                    folderIds = Long.toString((long) folderInfo[0]);
                    folderName = (String) folderInfo[1];
                    folderDesc = (String) folderInfo[2];
                    int folderIndex = (int) folderInfo[3];
                    boolean isDefault = (boolean) folderInfo[4];
                    parFolderId = ((Long) folderInfo[5]).toString();
                    // Missing creator, modifier or modification time are sent as "0".
                    String createdZuid = folderInfo[6] == null ? "0" : ((Long) folderInfo[6]).toString();
                    String modifiedZuid = folderInfo[7] == null ? "0" : ((Long) folderInfo[7]).toString();
                    String actModTime = folderInfo[8] == null ? "0" : ((Long) folderInfo[8]).toString();
                    //Getting the folders rendered for the particular user
                    if (!permittedFolders.contains(folderIds) && !isDbOwner) { //Not the owner of the workspace
                        continue;
                        //skipping for those users who don't have permission on the folder
                    }
                    folderObj = new JsonObject();
                    folderObj.addProperty("folderId", folderIds);
                    folderObj.addProperty("folderName", folderName);
                    folderObj.addProperty("folderDesc", folderDesc);
                    folderObj.addProperty("folderIndex", folderIndex);
                    folderObj.addProperty("isDefault", isDefault);
                    folderObj.addProperty("parFolderId", parFolderId);
                    folderObj.addProperty("createdBy", createdZuid);
                    folderObj.addProperty("modifiedBy", modifiedZuid);
                    folderObj.addProperty("actFolderModTime", actModTime);
                    folderArrayObj.add(folderObj);
                }
                viewListAsJson.add("viewsList", viewArrayObj);
                viewListAsJson.add("folderList", folderArrayObj);
                viewListAsJson.addProperty("NAVIGVIEWTYPE", navigViewType);
                // Connector details are attached as a serialized JSON string, and only when
                // non-empty.
                connectorsInfo = ConnectorUtil.getConnectorDetsForDB(dbId, req);
                if (connectorsInfo.length() != 0) {
                    viewListAsJson.addProperty("connectorsInfo", connectorsInfo.toString());
                }
                viewListAsJson.addProperty("STATUS", "success");
                return viewListAsJson;
            } else {
                viewListAsJson.addProperty("STATUS", "failure");
                viewListAsJson.addProperty("MESSAGE", "No new reports available");
                viewListAsJson.addProperty("NAVIGVIEWTYPE", navigViewType);
                return viewListAsJson;
            }
        } catch (Exception e) {
            // The response may already hold viewsList and folderList if the failure came late, for
            // example from the connector lookup; STATUS is still set to "failure".
            logger.log(Level.SEVERE, "ERROR while fetching views. Error Trace :{0}", new Object[]{e});
            viewListAsJson.addProperty("STATUS", "failure");
            viewListAsJson.addProperty("Error", e.getMessage());
        }
        return viewListAsJson;
    }

    public static JSONObject copyReportsResponse(ZDBRequest req, Long srcDBId, Long destDBID, Long[] viewIdsToCopy,
                                                 ArrayList<Long> parentViewObjIds, String datasourceName) throws JSONException {
        Map<Long, Long> result;
        JSONObject toReturnAsJson = new JSONObject();
        // A fresh map is published through the thread-local so code called further down on this
        // thread can reach it. The validation step also reads its keys to exempt views already
        // mapped during this call from the duplicate-name error.
        Map<Long, Long> copiedTemplateListMap = new HashMap<Long, Long>();
        ZDBTemplateAPIResponse.copiedTemplateListMap.set(copiedTemplateListMap);
        try {
            // Columns are copied into the destination database before the view ids are validated.
            ZDBTemplateAPIUtil.checkAndCopyColumnsToActualDatabase(viewIdsToCopy, srcDBId, destDBID, req);
            // May drop ids already copied as templates in the user space, or throw
            // TemplateException, which aborts the whole copy.
            viewIdsToCopy = validateTemplateViewsAndRemoveCopiedViewIds(viewIdsToCopy, srcDBId, destDBID, req, copiedTemplateListMap);
            Long connDBinfoId = req.getRequiredLongParam("CONNDBINFOID");
            // A CONNDBINFOID of -1 selects a plain database-to-database copy. Any other value
            // takes the connector path, which resolves the service from SERVICEKEY and passes the
            // connection id and parent view ids to the copy.
            if (connDBinfoId == -1) {
                result = ZDBCopyReportAPI.copyReport(req, srcDBId, destDBID, viewIdsToCopy);
            } else {
                ArrayList<Long> list = new ArrayList<Long>();
                list.addAll(Arrays.asList(viewIdsToCopy));
                HashMap<String, Long> connectorsInvolved = new HashMap<String, Long>();
                ConnectorService connService = ConnectorService.getByService(req.getParam("SERVICEKEY"));
                ZRConnectorFactory.getConnector(connService.getGroup(), connDBinfoId, req);
                connectorsInvolved.put(connService.getService(), connDBinfoId);
                result = ZDBTemplateAPIUtil.copyReport(req, srcDBId, destDBID, list, datasourceName, connDBinfoId, parentViewObjIds);
            }
            // The result values are the new object ids in the destination, renamed below.
            copiedTemplateListMap.putAll(result);
            logger.log(Level.INFO, "Report copied successfully. result : {0}", new Object[]{copiedTemplateListMap});
            // An empty result leaves the response as an empty object with no STATUS field.
            if (!result.isEmpty()) {
                List<Long> newObjIds = new ArrayList<Long>(result.values());
                ZDBTemplateAPIUtil.renameDBObjects(newObjIds.toArray(), req, "$", "", destDBID);
                logger.log(Level.INFO, "$$ removed for user account - DBID:{0}", destDBID);
                // Replaces the response with the object returned after recording the
                // source-to-destination mapping, then adds the success fields to it.
                toReturnAsJson = ZDBTemplateAPIUtil.addCopiedTemplateMapRow(srcDBId, destDBID, copiedTemplateListMap, req);
                toReturnAsJson.put("STATUS", "success");
                toReturnAsJson.put("message", "Report copied successfully.");
            }
        } catch (TemplateException te) {
            logger.log(Level.SEVERE, "ERROR while copying template reports. Trace :{0}", new Object[]{te});
            toReturnAsJson.put("STATUS", "failure");
            toReturnAsJson.put("ShowMsg", "true");
            toReturnAsJson.put("Error", te.getMessage());
        } catch (ZDBException ze) {
            logger.log(Level.SEVERE, "ERROR while copying reports. Trace :{0}", new Object[]{ze});
            toReturnAsJson.put("STATUS", "failure");
            // Only the duplicate-name error is localized and flagged with ShowMsg so the client
            // displays it; it uses the first replacement value as the view name. Other
            // ZDBException messages are passed through raw.
            if (ze.getMessage().equals("COPYREPORT_NAME_DUPLICATION_ERROR")) {
                toReturnAsJson.put("ShowMsg", "true");
                toReturnAsJson.put("Error", I18NAPI.get(req).f("zrpt.template.copy.view.already.exists", ze.valsToReplace[0]));
            } else {
                toReturnAsJson.put("Error", ze.getMessage());
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "ERROR while copying reports. Trace :{0}", new Object[]{e});
            toReturnAsJson.put("STATUS", "failure");
            toReturnAsJson.put("Error", e.getMessage());
        } finally {
            // Runs on success and on every caught failure. The thread-local is removed so a reused
            // thread never sees this call's map, and source template names are restored even if
            // the copy failed midway.
            ZDBTemplateAPIResponse.copiedTemplateListMap.remove();
            //removing the renamed views in src db after copy.
            ZDBTemplateAPIUtil.revertToActualTemplateName(srcDBId, req);
        }
        logger.log(Level.INFO, "toReturnAsJsonList : {0}", new Object[]{toReturnAsJson});
        return toReturnAsJson;
    }

    /**
     * Sorts each view into one of four cases. If the view exists in the user space and is already
     * mapped as a template there (and is not in the copy map), it throws. If it is mapped
     * otherwise, it is removed as already copied. If it exists but is unmapped, it is queued for a
     * name-duplicate check in the source database. If neither, it is kept. Example: [10,11,12]
     * where 10 is mapped without a view, 11 has a view but no mapping, and 12 has neither returns
     * [11,12], with 11 queued.
     */
    private static Long[] validateTemplateViewsAndRemoveCopiedViewIds(Long[] viewIdsToCopy, Long srcDBId, Long destDBID, ZDBRequest req,
                                                                      Map<Long, Long> copiedViewIdListViaDashboard) throws Exception {
        ViewConfig vc;
        List<String> viewIdToRenameList = new ArrayList<String>();
        ZRTemplateGalleryVisitor visitor = new ZRTemplateGalleryVisitor(req, destDBID, req.getRequiredLongParam("CONNDBINFOID"));
        for (Long viewId : viewIdsToCopy) {
            vc = ZDBCacheAPI.getConfig(viewId, req);
            String actualName = visitor.getActualNameForReports(new TempDBIdNameHolder(viewId, vc.getDisplayName()));
            boolean hasViewOnUserSpace = visitor.checkViewExist(new TempDBIdNameHolder(viewId, actualName));
            boolean isTemplateCopiedOnUserSpace = !ZDBTemplateAPIUtil.getTemplateMappingViewIdListUsingObjId(destDBID, actualName).isEmpty();
            Set<Long> copiedViewIdSet = copiedViewIdListViaDashboard.keySet();
            if (hasViewOnUserSpace && isTemplateCopiedOnUserSpace && !copiedViewIdSet.contains(viewId)) {
                //view and template exist on user space
                throw new TemplateException(I18NAPI.get(req).f("zrpt.viewname.exist.errormsg", vc.getDisplayName()));
            } else if (isTemplateCopiedOnUserSpace) {
                // removeElement returns a new array without the first matching id. The loop still
                // walks the original array because the for-each expression is evaluated once.
                viewIdsToCopy = ArrayUtils.removeElement(viewIdsToCopy, viewId);
            }
            logger.log(Level.INFO, "###TEMPLATEVIEW EXIST : {0} ###VIEWID : {1}", new Object[]{isTemplateCopiedOnUserSpace, viewId});
            if (hasViewOnUserSpace && !isTemplateCopiedOnUserSpace) {
                logger.log(Level.INFO, "### ViewName already exist on user space :{0} ###viewId : {1}", new Object[]{vc.viewDet[1], viewId});
                viewIdToRenameList.add(String.valueOf(viewId));
            }
        }
        if (!viewIdToRenameList.isEmpty()) {
            logger.log(Level.INFO, "### DUPLICATE VIEWNAME LIST : {0}", new Object[]{viewIdToRenameList});
            String[] viewIdToRename = viewIdToRenameList.toArray(new String[viewIdToRenameList.size()]);
            // Runs the name-duplicate handling in the source database for the conflicting views.
            // The request cache is then cleared for the remaining ids so later config reads in
            // this request reload them.
            ZDBMetaDataAPI.checkNameDuplicates(srcDBId, viewIdToRename);
            ZDBCacheAPI.clearFromRequestCache(viewIdsToCopy, req);
        }
        return viewIdsToCopy;
    }

    /**
     * Gson stores a null id as JSON null under sampleDBObjId.
     */
    public static JsonObject getJsonResponse(Long sampleDBObjId) {
        JsonObject toReturnAsJson = new JsonObject();
        toReturnAsJson.addProperty("sampleDBObjId", sampleDBObjId);
        return toReturnAsJson;
    }
}
