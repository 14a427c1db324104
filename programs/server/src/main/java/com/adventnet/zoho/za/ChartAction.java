/*
 * Saves a chart, pivot, summary or widget analysis view that the client sends as a data object,
 * for both new and existing views. executeInTxn sends the SAVEANALYSIS action to saveAnalysis. For
 * a view that already exists, saveAnalysis matches the incoming view column instances to the
 * stored ones by a content key, so each surviving instance gets a new id mapped from its old one.
 * It stops the save when a removed instance is still used by an alert or snapshot, then deletes
 * the old child rows, writes the new config, and moves alert and snapshot references onto the new
 * ids. The remaining public helpers validate chart types and build the string criteria rows that
 * the save stores with the view.
 */
package com.adventnet.zoho.za;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.common.TxnAction;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBPermissionConstants;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.snapshot.ZRSnapshotErrorCodes;
import com.adventnet.zoho.db.snapshot.ZRSnapshotUtil;
import com.adventnet.zoho.db.srl.ZDBSRLConstants;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.za.customsort.ZACustomSortCacheAPI;
import com.adventnet.zoho.za.customsort.ZACustomSortData;
import com.adventnet.zoho.za.customsort.edit.ZACustomSortAPI;
import com.adventnet.zoho.za.rel.ZRRelUtil;
import com.adventnet.zoho.za.sheet.ZACondFormUtil;
import com.adventnet.zoho.za.util.ZDBSnapshotGenerationUtil;
import com.zoho.reports.alert.AlertErrorCodes;
import com.zoho.reports.alert.AlertUtil;
import com.zoho.reports.analytics.query.graph.ZAPathRelInfo;
import com.zoho.reports.analytics.query.graph.ZRPathUtil;
import com.zoho.reports.analytics.query.model.ZAQueryDataUtil;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.cache.ZRCacheProvider;
import com.zoho.reports.framework.formula.ZDBFormulaUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChartAction extends TxnAction implements ZAQueryConstants, ZDBMetaDataConstants, ZDBSecurityConstants, ZDBPermissionConstants, SQLQueryColConstants, ZAChartTypes, ZAUIConstants, ZAConstants
{
    @Override
    public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {        
        ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
        String action = req.getRequiredParam("ZDBACTION");
        if(action.equals("SAVEANALYSIS"))
        {
            saveAnalysis(req, request, response);
        }
        else
        {
            ZDBCommonExceptionAPI.throwUnknownAction(action, req);
        }
        return null;
    }
    
    /**
     * Saves one analysis view. A null viewId means the view is being created, and a non-null
     * viewId means an existing view is being replaced. For an existing view, the view's own rows
     * are taken out of the data object and changed later by explicit update statements. Its child
     * rows are deleted first and then inserted again from the request. Writing happens only when
     * the request carries a complete config. The response and the closing steps run in every case.
     */
    public static void saveAnalysis(ZDBRequestHttpImpl req, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        boolean integMode = req.getBooleanParam("ZOHO_INTEGRATION", false);
        // Builds the writable data object from the request. Every later step reads or changes this
        // object, and ZDBPersistenceUtil.update later writes it to the database.
        WritableDataObject config = ZADOParser.getDOfromRequest(req);
        boolean completeConfigSent = (boolean)req.getAttribute("ISCOMPCONFIG");
        // Removes ZACriteria rows matched by the DYNCRIT criteria and ZALegendDetails rows whose
        // SAVECOLOR matches false. Doing this before any other step means these rows are never
        // validated, keyed or written.
        config.deleteRows("ZACriteria", new Criteria(new Column("ZACriteria", "DYNCRIT"), 0, 1));
        config.deleteRows("ZALegendDetails", new Criteria(new Column("ZALegendDetails", "SAVECOLOR"), false, 0));
        Row dbObjRow = config.getFirstRow("ZDBDBObject");
        Object id = dbObjRow.get(1);
        // Column 1 holds a Long only for a stored object. Any other value leaves viewId null, and
        // that null is the create-versus-edit switch used all through this method.
        Long viewId = id instanceof Long ? (Long)id : null;
        String objType = req.getParameter("OBJTYPE");
        // An OBJTYPE parameter overrides column 5: "Pivot" gives 3, "SummaryView" gives 4,
        // "WIDGET" gives 8, and any other value gives 2. Type 2 turns on the Y-axis limit, the
        // global legend handling and the sort cleanup further down.
        if(objType != null) {
            dbObjRow.set(5, ("Pivot".equals(objType) ? 3 : ("SummaryView".equals(objType) ? 4 : ("WIDGET".equals(objType) ? 8 : 2))));
        }
        Integer intType = (Integer)dbObjRow.get(5);
        Row viewRow = config.getFirstRow("ZAAnalysisView");
        Row viewRelJoinInfo = config.getRow("ZAViewRelJoinTypeInfo");
        // When the config is not complete, nothing is validated or saved. Only the response, the
        // sort cleanup and the recent-items steps below run.
        if(completeConfigSent)
        {
            // For type 2 views, counts the enabled ZAViewColInst rows whose column 7 value hashes
            // to the YAXIS constant. More than 15 raises ZA_MULTIY_LIMIT_EXCEED with the product
            // name. For example, 16 enabled Y rows fail and 15 pass.
            if(intType.intValue() == 2)
            {
                int yCount = 0;
                for(Iterator iterator = config.getRows("ZAViewColInst"); iterator.hasNext();)
                {
                    Row row = (Row)iterator.next();
                    Boolean enable = (Boolean)row.get(8);
                    // The global setting is read again for each row. When it is "true", each
                    // DIMENSIONAL row runs the ZDBUpdateColTypeBasedOnDType update with MEASURE
                    // and the row's column id, whether or not the row is enabled.
                    if(Boolean.parseBoolean(ZDBGlobalSettings.get("srl.update.coltype.based.on.views", "false")))
                    {
                        String colType = (String)row.get("DTYPE");
                        Long colId = (Long)row.get("COLUMN_ID");
                        if(colType.equals("DIMENSIONAL"))
                        {
                            Long colTypeIntToCheck = ZDBSRLConstants.MEASURE;
                            SQLQueryAPI.executeUpdate("ZDBUpdateColTypeBasedOnDType", new Object[][]{
                                {"COLTYPETOCHECK", colTypeIntToCheck}, {"COLID", colId}
                            }, null);
                        }
                    }
                    if(enable)
                    {
                        Object viewType = row.get(7);
                        int vtHash = viewType.hashCode();
                        switch(vtHash)
                        {
                            case YAXIS:
                                yCount++;
                                break;
                        }
                    }
                }

                if(yCount > 15)
                {
                    ZDBDomainMap dm = req.getDomainMap();
                    throw new ZDBException(ZAErrorCodes.ZA_MULTIY_LIMIT_EXCEED, new Object[]
                    {
                        dm.getProductName(req)
                    }, null);
                }
            }
            // checkAndUpdateChartType can return a different object, so config is reassigned.
            // Every later step has to use the returned object.
            config = (WritableDataObject)ZAChartConfigUtil.checkAndUpdateChartType(config, request);
            String sgt = (String)viewRow.get(6);
            // A subgraph type containing both "CUSTOM" and an underscore is cut at its first
            // underscore. For example, "CUSTOM_3" is stored as "CUSTOM" and "A_CUSTOM" as "A". Any
            // other value is written back unchanged.
            if(sgt.contains("CUSTOM") && sgt.indexOf('_') != -1)
            {
                viewRow.set(6, sgt.substring(0, sgt.indexOf('_')));
            } else
            {
                viewRow.set(6, sgt);
            }
            Row folderViewRow = config.getRow("ZDBFolderView");
            String title = (String)viewRow.get(4);
            String description = (String)dbObjRow.get(3);
            String displayName = (String)dbObjRow.get(2);
            //Add/Edit Report Name Limit
            if(integMode && viewId == null)
            {
                displayName = req.getRequiredParam("ZOHO_VIEW_NAME");
                dbObjRow.set(2, displayName);
            }
            // For type 8, column 2 of the row is set to the id's string form. The name check below
            // still tests the displayName local, which keeps the earlier value.
            if(intType.intValue() == 8)
            {
                dbObjRow.set(2, ZDBAnalysisUtil.convertVciIdToString(id));
            }
            // Display name is limited to 100 characters and description to 250. The two calls
            // differ only in their final flag.
            ZDBGeneralUtil.checkThrowNameEmptyLength(displayName, "DISPLAYNAME", 100, true);
            ZDBGeneralUtil.checkThrowNameEmptyLength(description, "DESCRIPTION", 250, false);
            Long parentViewId = (Long)viewRow.get(2);
            // The database id comes from element 6 of the parent view's cached details. This id
            // decides AQL mode, ownership, payment checks and which caches are dropped later.
            Long dbId = (Long)ZDBCacheAPI.getConfig(parentViewId, req).viewDet[6];
            ZACondFormUtil.checkAndModifyConfig(config, req);
            ZDBSecurityAPI.validateSaveViewPermission(viewId, parentViewId, req, " " + I18NAPI.getValForRequest(req, "zrpt.za.throw_exception.save_analysis_view"));
            // oldVCIdMap maps each content key to a queue of stored instance ids, so duplicate
            // keys keep their order. oldVcRowMap keeps each stored row by id so the dependency
            // checks can build display names.
            HashMap<String, Queue> oldVCIdMap = new HashMap<String, Queue>();
            HashMap<Long, Row> oldVcRowMap = new HashMap<Long, Row>();
            HashMap<Long, Long> oldVsNewVcIds = new HashMap<Long, Long>();
            if(viewId != null)
            {
                // Reads the stored instances from the cached config, not from the database. These
                // old rows are keyed the same way as the incoming ones in handleVCInstId.
                AnalysisViewConfig avc = (AnalysisViewConfig)ZDBCacheAPI.getConfig(viewId, req);
                DataObject vciConfig = avc.getAnalysisDO(req);
                Iterator<Row> itr = vciConfig.getRows("ZAViewColInst");
                while(itr.hasNext()) 
                {
                    Row vciRow = itr.next();
                    String key = generateKey(vciConfig, vciRow);
                    Long vcId = (Long)vciRow.get(1);
                    Queue<Long> queue  = oldVCIdMap.get(key);
                    if(queue == null) 
                    {
                        queue = new LinkedList();
                    }
                    queue.add(vcId);
                    oldVCIdMap.put(key, queue);
                    oldVcRowMap.put(vcId, vciRow);
                }

                // Element 0 is the old-to-new id map, element 1 is the incoming ids with no old
                // match, and element 2 is the old ids with no incoming match. Element 2 counts as
                // deleted by this save.
                Object[] mappingArr = handleVCInstId(config, oldVCIdMap);
                oldVsNewVcIds = (HashMap<Long, Long>)mappingArr[0];
                ArrayList<Long> delVcIds = (ArrayList<Long>)mappingArr[2];
                // Both checks run before any delete statement, so a save blocked by an alert or a
                // snapshot leaves the stored view as it was.
                throwIfDependentAlertPresent(delVcIds, oldVcRowMap, avc, req, vciConfig);
                throwIfDependentSnapshotPresent(delVcIds, (ArrayList<Long>)mappingArr[1], oldVcRowMap, avc, req, vciConfig, config);
                // Removes the view's existing child configuration so it can be inserted again from
                // the request. Outside the PG build one statement does this. The PG build runs one
                // statement per child table, from ZAViewColInst to ZAPivotViewProps.
                if(!ZDBGeneralUtil.isPGBuild()) {
                    SQLQueryAPI.executeUpdate("ZADeleteChildConf", new Object[][]{
                        {"OBJID", viewId}
                    }, null);
                } else {
                    SQLQueryAPI.executeUpdate("ZADeleteChildConf_ZAViewColInst_pgsql", new Object[][]{
                        {"OBJID", viewId}
                    }, null);
                    SQLQueryAPI.executeUpdate("ZADeleteChildConf_ZACriteria_pgsql", new Object[][]{
                        {"OBJID", viewId}
                    }, null);
                    SQLQueryAPI.executeUpdate("ZADeleteChildConf_ZAChartProperty_pgsql", new Object[][]{
                        {"OBJID", viewId}
                    }, null);
                    SQLQueryAPI.executeUpdate("ZADeleteChildConf_ZALegendMap_pgsql", new Object[][]{
                        {"OBJID", viewId}
                    }, null);
                    SQLQueryAPI.executeUpdate("ZADeleteChildConf_ZAPVCritProp_pgsql", new Object[][]{
                        {"OBJID", viewId}
                    }, null);
                    SQLQueryAPI.executeUpdate("ZADeleteChildConf_ZAPropertySet_pgsql", new Object[][]{
                        {"OBJID", viewId}
                    }, null);
                    SQLQueryAPI.executeUpdate("ZADeleteChildConf_ZAVMFilters_pgsql", new Object[][]{
                        {"OBJID", viewId}
                    }, null);
                    SQLQueryAPI.executeUpdate("ZADeleteChildConf_ZAVCIProp_pgsql", new Object[][]{
                        {"OBJID", viewId}
                    }, null);
                    SQLQueryAPI.executeUpdate("ZADeleteChildConf_ZDBRelatedDBObject_pgsql", new Object[][]{
                        {"OBJID", viewId}
                    }, null);
                    SQLQueryAPI.executeUpdate("ZADeleteChildConf_ZDBRelatedLookup_pgsql", new Object[][]{
                        {"OBJID", viewId}
                    }, null);
                    SQLQueryAPI.executeUpdate("ZADeleteChildConf_ZACSToView_pgsql", new Object[][]{
                        {"OBJID", viewId}
                    }, null);
                    SQLQueryAPI.executeUpdate("ZADeleteChildConf_ZARange_pgsql", new Object[][]{
                        {"OBJID", viewId}
                    }, null);
                    SQLQueryAPI.executeUpdate("ZADeleteChildConf_ZAViewRelJoinTypeInfo_pgsql", new Object[][]{
                        {"OBJID", viewId}
                    }, null);
                    SQLQueryAPI.executeUpdate("ZADeleteChildConf_ZDBDrillDown_pgsql", new Object[][]{
                        {"OBJID", viewId}
                    }, null);
                    SQLQueryAPI.executeUpdate("ZADeleteChildConf_ZACustomFormat_pgsql", new Object[][]{
                        {"OBJID", viewId}
                    }, null);
                    SQLQueryAPI.executeUpdate("ZADeleteChildConf_ZDBDBObjectProps_pgsql", new Object[][]{
                        {"OBJID", viewId}
                    }, null);
                    SQLQueryAPI.executeUpdate("ZADeleteChildConf_ZAPivotViewProps_pgsql", new Object[][]{
                        {"OBJID", viewId}
                    }, null);
                }
                Long[] objIdsArr = {viewId};
                // Stored path info, and the process-in-child data when AQL is off, are removed
                // here. Both are built again from the new config after the write.
                ZRPathUtil.deletePathForViewId(objIdsArr);
                if(!ZAQueryDataUtil.enableAQL(dbId, req))
                {
                    ZRRelUtil.deleteProcessInChildForViewId(objIdsArr);
                }
                // The existing object, view and folder-view rows are dropped from the data object
                // so the bulk update does not insert them as new rows. Their changes are written
                // by the ZAUpdateView statements later instead.
                config.deleteRowIgnoreFK(dbObjRow);
                config.deleteRowIgnoreFK(viewRow);
                if(folderViewRow != null)
                {
                    config.deleteRowIgnoreFK(folderViewRow);
                }
                if(req.getAttribute("ACTIVITYLOGINFOOBJ") != null) {
                    ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo)req.getAttribute("ACTIVITYLOGINFOOBJ");
                    activityLogInfo.setActions("MODIFYVIEW");
                }
            } else
            {
                if(!ZDBSecurityAPI.isDBOwner(dbId, req))
                {
                    ArrayList<Long> colIds  = new ArrayList<Long>();
                    Iterator<Row> ite = config.getRows("ZAViewColInst");
                    while(ite.hasNext())
                    {
                        Row r = ite.next();
                        colIds.add((Long)r.get(3));
                    }
                    ite = config.getRows("ZACriteria");
                    while(ite.hasNext())
                    {
                        Row r = ite.next();
                        colIds.add((Long)r.get(3));
                    }
                }
                // Creating a view checks the report quota for the account that owns the database
                // and checks that the name is unused in that database. It then links the object to
                // the database through column 7.
                Long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
                ZDBPaymentAPI.isNewReportAllowed(zuId, dbId, 1, req, true);
                ZDBMetaDataUtil.checkObjectNameExists((String)dbObjRow.get(2), dbId);
                dbObjRow.set(7, dbId);
                Long curTime = new Long(System.currentTimeMillis());
                ZDBMetaDataUtil.setCreateInfo(dbObjRow, curTime, ZDBSecurityAPI.getZUID());
                // Creation permissions depend on the view type. A creator who is not the database
                // owner gets a permission row with inheritParentCriteria set. The ZAID is passed
                // only on a custom domain and is null otherwise.
                String permString = ZDBPermissionsHandler.getViewPermissionsForCreation(intType);
                boolean inheritParentCriteria = false;
                if(!ZDBSecurityAPI.isDBOwner(dbId, req) )
                {
                    inheritParentCriteria = true;
                }
                String zaId = null;
                ZDBDomainMap dm = req.getDomainMap();
                if(dm.isCustomDomain())
                {
                    zaId = dm.getZAID();
                }
                config.addRow(ZDBMetaDataUtil.createUserPermission(dbObjRow.get(1), req.getEmailId(), permString, null, inheritParentCriteria, config, zaId));
                config.addRow(ZDBMetaDataUtil.createDBObjectInfo(dbObjRow.get(1)));
                if(req.getAttribute("ACTIVITYLOGINFOOBJ") != null) {
                    ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo)req.getAttribute("ACTIVITYLOGINFOOBJ");
                    activityLogInfo.setActivityAdditionalInfo("CREATEVIEW", "VIEWNAME", displayName);
                }
            }
            // From here both paths share the same steps. The order matters: instance numbering
            // comes before index keys, and both come before the property tables are rewritten.
            ZADOParser.checkData(config, req);
            HashMap<String, String> vcIdMap = new HashMap<String, String>();
            // Numbers the instances from 1 and maps each number to an id string. For a new view
            // this is where the instance ids are generated.
            setvcIdMapValues(config, vcIdMap, viewId);
            if(intType.intValue() == 2)
            {
                handleGlobalInLegend(config, req);
            }
            getOtherPropIndexes(config, vcIdMap, req);
            // All three property tables are rewritten through vcIdMap. ZAPropInstance uses column
            // 2 and the other two use column 3, with only the first call passing true.
            ZDBAnalysisUtil.changeInstance(config.getRows("ZAPropInstance"), 2, vcIdMap, true, config);
            ZDBAnalysisUtil.changeInstance(config.getRows("ZAPVCritProp"), 3, vcIdMap, false, config);
            ZDBAnalysisUtil.changeInstance(config.getRows("ZAVCIProp"), 3, vcIdMap, false, config);
            // After an edit, the view rows were removed above, so they are added back for a short
            // time. The string-criteria and relationship helpers need to see them. They are taken
            // out again before the write.
            boolean viewRowExists = config.containsTable("ZAAnalysisView");
            if(!viewRowExists) {
                config.addRow(dbObjRow);
                config.addRow(viewRow);
            }
            Object[] relatedData = ZRRelUtil.getStringCriteriaInvCols(config, new ZDBRequestHttpImpl(request));
            Set<Long> invCols = (Set<Long>)relatedData[0];
            String criteriaDbName = (String)relatedData[1];
            if(viewId != null)
            {
                // For an existing view, its stored advanced string criteria rows are deleted
                // before the new ones are added to the data object.
                String sql = SQLQueryAPI.getSQLString("ZDBAdvancedStringCrDeleteRow",new Object[][]{{"VIEWID",viewId}});
                SQLQueryAPI.executeUpdate(sql, null);                    
            }
            if (criteriaDbName != null) 
            {
                setStringCriteriaDbname(config, criteriaDbName);
            }
            if(invCols != null)
            {
                // This needs a ZDBStringCriteria row in the object whenever invCols is non-null,
                // because its column 1 id links each new involved-column row.
                addStringCriteriaInvColRows(config, invCols, (Long)config.getRow("ZDBStringCriteria").get(1));
            }
            checkAndThrowEmptyCriteriaForDb(config);
            if(!ZAQueryDataUtil.enableAQL(dbId, req))
            {
                ZRRelUtil.deleteProcessInChildForViewIdInConfig(config);
            }
            // Element 0 is the set of relationships used, element 1 is the multi-path flag stored
            // in column 21, and element 2 is the map of tables to paths. All three are used after
            // the write.
            List<Object> lookUpData = ZRRelUtil.getRelationshipDependencies(config, new ZDBRequestHttpImpl(request));
            HashSet<ZAPathRelInfo> relIds = (HashSet<ZAPathRelInfo>)lookUpData.get(0);
            Boolean isMultiPath = (Boolean)lookUpData.get(1);
            Map<String, List<ZAPathRelInfo>> tablesVsPathMap = (Map<String, List<ZAPathRelInfo>>)lookUpData.get(2);
            dbObjRow.set(21, isMultiPath);
            if(!viewRowExists) {
                config.deleteRowsIgnoreFK("ZDBDBObject", dbObjRow);
                config.deleteRowsIgnoreFK("ZAAnalysisView", viewRow);
            }
            // Rows of the formula column tables are removed from the object so the bulk update
            // never writes them with the view.
            String[] tablesToDel = ZDBFormulaUtil.getFormulaColTables();
            for(String delTable: tablesToDel)
            {
                if(config.containsTable(delTable))
                {
                    config.deleteRowsIgnoreFK(delTable, (Row)null);
                }
            }
            // A join-info row whose column 2 equals 1 is dropped and not stored.
            Integer jtDO = (Integer)viewRelJoinInfo.get(2);
            if(jtDO == 1)
            {
                config.deleteRowIgnoreFK(viewRelJoinInfo);
            }
            // Writes the data object. The remapping steps come after it, so alert and snapshot
            // references move only once the new instance rows have been written.
            ZDBPersistenceUtil.update(config);
            updateNewVcIdsForAlerts(oldVsNewVcIds);
            updateNewVcIdsForSnapshots(oldVsNewVcIds);
            if(viewId != null)
            {
                // The edited view's own rows are written here. A null title or description is
                // stored as an empty string. The legend title is stored as TemplateAPI.NULL_OBJECT
                // unless it is non-null and flagged as modified.
                Boolean isMerge = (Boolean)viewRow.get(5);
                String merge = isMerge ? "true" : "false";
                description = description == null ? "" : description;
                title = title == null ? "" : title;
                String legendTitle = (String) viewRow.get(10);
                Boolean legendTitleModified = (Boolean) viewRow.get(11);
                Object legendTitleObj = (legendTitle == null || !legendTitleModified) ? TemplateAPI.NULL_OBJECT : legendTitle;
                SQLQueryAPI.executeUpdate("ZAUpdateView_ZAAnalysisView", new Object[][]{
                    {"GRAPHTYPE", viewRow.get(3)}, {"SUBGRAPHTYPE", viewRow.get(6)}, {"OBJID", viewId}, {"TITLE", title}, {"MERGE", merge}, {"LEGENDTITLE", legendTitleObj}, {"LEGENDFILTER", viewRow.get(9)}, {"LEGENDTITLEMODIFIED", legendTitleModified}, {"LEGENDPOS", viewRow.get(8)}, {"PARENTVIEWID", viewRow.get(2)}
                }, null);
                SQLQueryAPI.executeUpdate("ZAUpdateView_ZDBDBObject", new Object[][]{
                    {"MODTIME", System.currentTimeMillis()}, {"MODIFIEDBY_ZUID", ZDBSecurityAPI.getZUID()}, {"OBJID", viewId}, {"TITLE", title}, {"STATUS", 1}, {"DESCRIPTION", description}, {"IS_MULT_PATH", dbObjRow.get(21)}
                }, null, true);
                ZDBCacheAPI.clearFromRequestCache(viewId, req);
            }
            if(req.getAttribute("CONDFORMCONFIGMOD") != null && (boolean)req.getAttribute("CONDFORMCONFIGMOD"))
            {
                ZACondFormUtil.updateModifiedTime(dbId, System.currentTimeMillis(), req);
            }
            // Rebuilds the relationship, lookup and path records for the saved object from the
            // dependencies gathered before the write. For a new view, objId is the id generated
            // during the write.
            Long objId = (Long)dbObjRow.get(1);
            parentViewId = (Long)viewRow.get(2);
            DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
            ZRRelUtil.addRelatedTabObjIds(objId, parentViewId, relIds, dbConfig.getGraphModel());
            ZRRelUtil.addRelatedLookUp(objId, relIds);
            ZRRelUtil.addPathInfo(tablesVsPathMap, objId);
            if(!ZAQueryDataUtil.enableAQL(dbId, req))
            {
                if(relIds.size() > 0)
                {
                    ZRRelUtil.addProcessInChildProp(objId);    
                }
            }
            // Clears unused conditional-format styles and every cache of the database, so later
            // reads see the saved config.
            ZACondFormUtil.deleteUnusedStyleRows(dbId, req);
            ZRCacheProvider.dropAllDBCache(dbId);
            if (ZDBUtil.IS_ONPREMISE_BUILD && APIFactoryProvider.getZRGeneralUtil().isSnapshotsEnabled()) {
                ZDBSnapshotGenerationUtil.addObjectIdToPendingQueue(req.getZUID(), objId);
            }
            if(viewId == null)
            {
                ZRResource.updateUserReportsCount(1, dbId, ZDBZIDUtil.getZUIDFromDBId(dbId, req));
            }
            // On an edit by a user who can share and who is not a database owner without admin
            // rights, the cached permission is cleared and checked again. If sharing is no longer
            // allowed, the view's shared users are removed.
            if((viewId != null) &&(ZDBSecurityAPI.isOperationAllowed(viewId, req, "CANSHARE")) && !ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req))
            {
                long zuId = ZDBSecurityAPI.getCurrentUserZUID(viewId, req);
                ZDBPermissionsHandler.clearPermInReq(viewId, zuId, req);
                if(!ZDBSecurityAPI.isOperationAllowed(viewId, req, "CANSHARE"))
                {
                    ZDBSecurityAPI.deleteSharedUserSharedView(viewId, req);
                }
            }
        }
        // Integration mode writes an XML fragment with the object id. Otherwise, when there is a
        // response, the view properties are written as JSON with the caller's permission on the
        // object.
        if(integMode) {
            response.getWriter().println("<response><objid>"+(viewId != null ? viewId : dbObjRow.get(1)).toString()+"</objid></response>"); 
        } else if(response != null) {
            ZDBMetaDataUtil.writeViewPropsAsJSON(response.getWriter(), dbObjRow, (Long)viewRow.get(2), ZDBPermissionsHandler.getPermissionForUser(viewId != null ? viewId : (Long)dbObjRow.get(1), req), req);
        } 
        // Runs for type 2 even when nothing was saved. It changes only the in-memory object, after
        // the write.
        if(intType.intValue() == 2){
            delInvalidSortInfo(config);
        }
        if(viewId == null)
        {
            ZDBDataAPI.addToRecentItems(req, (Long)dbObjRow.get(1), intType, (String)dbObjRow.get(2), (Long)dbObjRow.get(7), Long.valueOf(req.getZUID()));
            if(req.getAttribute("ACTIVITYLOGINFOOBJ") != null) {
                ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo)req.getAttribute("ACTIVITYLOGINFOOBJ");
                activityLogInfo.setActivityAdditionalInfo("CREATEVIEW", "OBJID", (Long)dbObjRow.get(1));
            }
        }
    }
    
    /**
     * Gives each incoming instance row a new id and matches it to a stored id with the same key,
     * taking stored ids in queue order. For example, stored {K1:[101,102], K3:[103]} and incoming
     * rows K1, K1 and K2 with new ids 201, 202 and 203 give {101→201, 102→202}, new ids [203] and
     * deleted ids [103].
     */
    private static Object[] handleVCInstId(WritableDataObject config, HashMap<String, Queue> oldVCIdMap) throws Exception
    {
        HashMap<Long,Long> changedIds = new HashMap<Long,Long>();
        ArrayList newIds = new ArrayList();
        Iterator<Row> itr = config.getRows("ZAViewColInst");
        while(itr.hasNext()) {
            Row vciRow = itr.next();
            UniqueValueHolder uvh = (UniqueValueHolder) vciRow.get(1);
            ZDBPackageAccessUtil.generateValue("ZAViewColInst", uvh);
            String key = generateKey(config, vciRow);
            Queue<Long> queue  = oldVCIdMap.get(key);
            Long newId = (Long)uvh.getValue();
            // A matched old id is removed from its queue, so each stored id is paired at most
            // once.
            if(queue!=null && (!queue.isEmpty())){
                Long oldId = queue.remove();
                changedIds.put(oldId,newId);
                continue;
            }
            newIds.add(newId);
        }
        // Whatever is left in the queues was matched by no incoming row. Emptying the queues here
        // also leaves oldVCIdMap empty once this method returns.
        ArrayList delIds = new ArrayList();
        Set keySet = oldVCIdMap.keySet();
        Iterator<String> iter = keySet.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            Queue queue  = oldVCIdMap.get(key);
            int size = queue.size();
            for(int i=0;i<size;i++) {
                delIds.add(queue.remove());
            }
        }
        Object[] vcIdInfo = new Object[3];
        vcIdInfo[0] = changedIds;
        vcIdInfo[1] = newIds;
        vcIdInfo[2] = delIds;
        return vcIdInfo;
    }
    /**
     * Builds the matching key by joining the column id, column 17, column 3 of any ZAViewColFunc
     * row, and columns 7, 4, 5 and 6, with no separators. Values that are null are left out for
     * the first three parts. For example, column id 12, column 7 "YAXIS", column 4 "SUM", column 5
     * null and column 6 0 give "12YAXISSUMnull0".
     */
    private static String generateKey(DataObject vciFuncDo, Row vciRow) throws Exception
    {
        String key ="";
        Long colId = (Long)vciRow.get(3);
        if(colId!=null) {
            key+=colId;
        }
        Long fId = (Long)vciRow.get(17);
        if(fId!=null) {
            key+=fId;
        }
        Row vciFuncRow = vciFuncDo.getRow("ZAViewColFunc", vciRow);
        if(vciFuncRow != null) {
            Long baseIdx = (Long)vciFuncRow.get(3);
            key+=baseIdx;
        }
        key+=(String)vciRow.get(7)+vciRow.get(4)+vciRow.get(5)+vciRow.get(6);
        return key;
    }
    
    /**
     * Collects the ids of ZAViewColInst rows selected by the criteria on column 7 against
     * SORT_ALLOWED_AXIS and deletes their ZAVCIProp rows. It changes only the given data object
     * and issues no database call itself.
     */
    private static void delInvalidSortInfo(WritableDataObject dao) throws Exception
    {
        Criteria cr = new Criteria(new Column("ZAViewColInst", 7), SORT_ALLOWED_AXIS, 9);
        ArrayList idList = new ArrayList();
        Iterator<Row> itr = dao.getRows("ZAViewColInst", cr);
        while(itr.hasNext()) {
            idList.add(itr.next().get(1));
        }
        if(!idList.isEmpty()){
            cr = new Criteria(new Column("ZAVCIProp", 1), idList.toArray(), 8);
            dao.deleteRows("ZAVCIProp", cr);           
        }
    }
    
    /**
     * When the view has a COLORAXIS instance whose ZACSToView row points to a custom sort with
     * getGlobal() equal to 1, the sort is cloned for that column. The link is then changed to the
     * id that cloneAndGetId returns. With no color axis, no link or a non-global sort, nothing
     * changes.
     */
    private static void handleGlobalInLegend(WritableDataObject dao, ZDBRequest req) throws Exception
    {
        Criteria cr = new Criteria(new Column("ZAViewColInst", 7), "COLORAXIS", 0);
        Row clrRow = dao.getRow("ZAViewColInst", cr);
        if(clrRow != null) {
            cr = new Criteria(new Column("ZACSToView", 2), clrRow.get(1) , 0);
            Row csToViewRow = dao.getRow("ZACSToView", cr);
            if(csToViewRow != null) {
                ZACustomSortData legendCSData = ZACustomSortCacheAPI.getCustSortData((Long)csToViewRow.get(1), req);
                if(legendCSData.getGlobal() == 1) {
                    Long colId = (Long)clrRow.get(3);
                    Long newCSId = ZACustomSortAPI.cloneAndGetId(colId, legendCSData);
                    csToViewRow.set(1, newCSId);
                }
            }
        }
    }    
    
    /**
     * Numbers the instance rows 1, 2, 3 and so on, storing the number in column 10 and mapping
     * "1", "2" and so on to the id string. For a new view the holder's value is generated here and
     * the holder itself is converted. For an edit, column 1 already holds the value set in
     * handleVCInstId.
     */
    private static void setvcIdMapValues(WritableDataObject dao, HashMap<String, String> vcIdMap,  Long viewId) throws Exception
    {
        Iterator<Row> itr = dao.getRows("ZAViewColInst");
        Integer i = 1;
        while(itr.hasNext())
        {
            Row row = itr.next();
            Object vcId;
            if(viewId == null) {
                UniqueValueHolder uvh = (UniqueValueHolder)row.get(1);
                ZDBPackageAccessUtil.generateValue("ZAViewColInst", uvh);
                vcId = uvh;
            } else {
                vcId = row.get(1);
            }
            String instKey = i.toString();
            row.set(10, i);
            String vciID = ZDBAnalysisUtil.convertVciIdToString(vcId); 
            vcIdMap.put(instKey,vciID );
            i++;
        }
    }
    
    /**
     * Adds further keys to vcIdMap. Each X or Y instance with a column id gets an identity entry
     * such as "12_SUM_YAXIS". For type 2 views, negative keys are added for a lone axis and
     * comma-joined keys for groups of Y instances. The "static" marker is set last, so a second
     * call on the same map returns right after the identity entries.
     */
    private static void getOtherPropIndexes(WritableDataObject dao, HashMap<String, String> vcIdMap, ZDBRequestHttpImpl req) throws DataAccessException, Exception
    {
        Iterator<Row> zaViewRows = dao.getRows("ZAViewColInst");
        while (zaViewRows.hasNext()) {
            Row zaViewColInstRow = zaViewRows.next();
            if(zaViewColInstRow.get(3) != null && (((zaViewColInstRow.get(7).toString()).equals("XAXIS")) || ((zaViewColInstRow.get(7).toString()).equals("YAXIS"))))
            {
                vcIdMap.put(zaViewColInstRow.get(3).toString() + "_" + zaViewColInstRow.get(4).toString() + "_" + zaViewColInstRow.get(7).toString(), zaViewColInstRow.get(3).toString() + "_" + zaViewColInstRow.get(4).toString() + "_" + zaViewColInstRow.get(7).toString());
            }  
        }
        if(vcIdMap.containsKey("static"))
        {
            return;
        }
        String viewType = (String)req.getAttribute("VIEWTYPE");
        if (REPORT_TYPE_MAP.get(viewType).intValue() == 2)
        {
            HashMap multiYIndex = new HashMap();
            Object[] dataArray = ZDBAnalysisUtil.getDOAsArray(dao);
            int yRowsLen = 0;
            List<Row> yRows = new ArrayList<Row>();
            if(dataArray[1] != null && dataArray[1] instanceof List) {
                yRows = (List<Row>) dataArray[1];
                yRowsLen = yRows.size();
            }else if(dataArray[1] != null) {
                yRowsLen = 1;
            }
            // With an X instance and no Y, the X instance's number from column 10 gets an extra
            // key. For example, number 1 adds "-1" mapped to "NEG" followed by its reference key.
            // A single non-list Y with no X is handled the same way.
            if(dataArray[1] == null && dataArray[0] != null)
            {
                Row xRow = (Row) dataArray[0];
                String genKey = ((Integer)xRow.get(10)).toString();
                vcIdMap.put("-"+genKey, "NEG"+ZDBAnalysisUtil.getVCIInstRefKey(vcIdMap, genKey));
            }
            else if(dataArray[0] == null && yRowsLen == 1)
            {
                Row yRow = (Row) dataArray[1];
                String genKey = ((Integer)yRow.get(10)).toString();
                vcIdMap.put("-"+genKey, "NEG"+ZDBAnalysisUtil.getVCIInstRefKey(vcIdMap, genKey));
            }
            // Runs only when there are two or more Y rows. It groups them by getOprString. For
            // example, numbers 2 and 4 with the same operation string give the key "2,4" mapped to
            // "ref2,ref4", where each part is the getVCIInstRefKey result.
            for(int i = 0; i < yRowsLen && yRowsLen > 1; i++)
            {
                Row yRow = yRows.get(i);
                String oprString = ZDBAnalysisUtil.getOprString(yRow);
                String genKey = ((Integer)yRow.get(10)).toString();
                if(multiYIndex.containsKey(oprString))
                {
                    ArrayList vciInstKey = (ArrayList)multiYIndex.get(oprString);
                    vciInstKey.set(0, ((String)vciInstKey.get(0) + ','));
                    vciInstKey.set(0, ((String)vciInstKey.get(0)+genKey));
                    vciInstKey.set(1, ((String)vciInstKey.get(1) + ','));
                    vciInstKey.set(1, ((String)vciInstKey.get(1)+ZDBAnalysisUtil.getVCIInstRefKey(vcIdMap, genKey)));
                    multiYIndex.put(oprString, vciInstKey);
                } else
                {
                    ArrayList vciInstKey = new ArrayList(2);
                    vciInstKey.add(0, genKey);
                    vciInstKey.add(1, ZDBAnalysisUtil.getVCIInstRefKey(vcIdMap, genKey));
                    multiYIndex.put(oprString, vciInstKey);
                }
            }
            Iterator multiYIndexType = multiYIndex.keySet().iterator();
            while(multiYIndexType.hasNext()) 
            {
                String mapKey = (String)multiYIndexType.next();
                ArrayList vciInstKey = (ArrayList)multiYIndex.get(mapKey);
                vcIdMap.put((String)vciInstKey.get(0), (String)vciInstKey.get(1));
            }
        }
        vcIdMap.put("static", "static");
    }
    
    /**
     * Adds one ZDBStringCriteriaInvCols row for each column id in the set. Each row gets a freshly
     * generated id in column 1, the criteria id in column 2 and the column id in column 3. An
     * empty set adds nothing.
     */
    public static void addStringCriteriaInvColRows(WritableDataObject dao,Set invCols,Long stringCriteraId) throws Exception
    {
        Iterator invColsIte = invCols.iterator();
        
        while(invColsIte.hasNext())
        {
            Row zaStringCriteriaInvCols = new Row("ZDBStringCriteriaInvCols");
            Long colId = (Long)invColsIte.next();
            UniqueValueHolder uvh = (UniqueValueHolder) zaStringCriteriaInvCols.get(1);
            ZDBPackageAccessUtil.generateValue("ZDBStringCriteriaInvCols", uvh);
            zaStringCriteriaInvCols.set(1, uvh.getValue());
            zaStringCriteriaInvCols.set(2, stringCriteraId);
            zaStringCriteriaInvCols.set(3, colId);
            dao.addRow(zaStringCriteriaInvCols);
        }
        
    }
    
    /**
     * Stores the name in column 3 of the first ZDBStringCriteria row, if the object has one.
     */
    public static void setStringCriteriaDbname(WritableDataObject dao, String criteriaDbName) throws Exception
    {
        Row ZDBStringCriteria = dao.getRow("ZDBStringCriteria");
        if(ZDBStringCriteria != null) {
            ZDBStringCriteria.set(3, criteriaDbName);
        }
    }
    /**
     * Throws nothing. When column 3 of the ZDBStringCriteria row is null or only whitespace, the
     * row is deleted from the object so it is never written.
     */
    public static void checkAndThrowEmptyCriteriaForDb(WritableDataObject dao) throws Exception
    {
        Row ZDBStringCriteria = dao.getRow("ZDBStringCriteria");
        if(ZDBStringCriteria != null)
        {
            String criteria = (String) ZDBStringCriteria.get(3);
            if(criteria == null || criteria.trim().equals(""))
            {
                dao.deleteRow(ZDBStringCriteria);
            }
        }
    }

    /**
     * Graph types in the map list accept only "DEF". The other listed graph types accept only
     * their own subtypes, and an unlisted graph type returns false. For example, ("LINE","SPLINE")
     * and ("MAPAREA","DEF") return true, while ("BAR","RING") and ("MAPAREA","SPLINE") return
     * false.
     */
    public static boolean checkForCorrectChartTypes(String gt , String sgt) {
        List<String> pieList = Arrays.asList(new String[]{"DEF", "RING", "FUNNEL", "3D", "PYRAMID", "SEMIPIE", "SEMIRING"});
        List<String> barList = Arrays.asList(new String[]{"DEF", "3D"});
        List<String> lineList = Arrays.asList(new String[]{"STEP", "WPOINT", "DEF", "SPLINE", "SPLINEWPOINT"});
        List<String> areaList = Arrays.asList(new String[]{"DEF", "POINT", "SPAREA", "SPAREAWPOINT"});
        List<String> webList = Arrays.asList(new String[]{"DEF", "WFILL"});
        List<String> scatterList = Arrays.asList(new String[]{"DEF"});
        List<String> bubbleList = Arrays.asList(new String[]{"DEF", "PACKEDBUBBLE", "BUBBLEPIE"});
        List<String> sbarList = Arrays.asList(new String[]{"DEF", "3D"});
        List<String> comboList = Arrays.asList(new String[]{"BAR_LINE", "SBR_LINE", "BAR_SPLINE", "SBR_SPLINE", "BAR_STEP", "SBR_STEP", "BAR_BUBBLE", "SBR_BUBBLE", "BAR_BUBBLEPIE", "SBR_BUBBLEPIE", "BAR_SCATTER", "SBR_SCATTER", "BAR_AREA", "SBR_AREA", "BAR_SAREA", "SBR_SAREA", "AREA_BUBBLE", "SAREA_BUBBLE", "AREA_BUBBLEPIE", "SAREA_BUBBLEPIE", "LINE_BUBBLE", "LINE_BUBBLEPIE", "SPLINE_BUBBLE", "SPLINE_BUBBLEPIE", "STEP_BUBBLE", "STEP_BUBBLEPIE"});
        List<String> sareaList = Arrays.asList(new String[]{"DEF", "POINT", "STSPAREA", "STSPAREAWPOINT"});
        List<String> mapList = Arrays.asList(new String[]{"MAPSCATTER", "MAPBUBBLE", "MAPPIE", "MAPPIEBUBBLE", "MAPAREA", "GEOHEATMAP"});
        List<String> tableList = Arrays.asList(new String[]{"DEF"});
        HashMap<String, List> chartTypes  = new HashMap<String, List>()
        {
            {
                put("PIE", pieList);
                put("BAR", barList);
                put("LINE", lineList);
                put("AREA", areaList);
                put("WEB", webList);
                put("SCATTER", scatterList);
                put("BUBBLE", bubbleList);
                put("SBR", sbarList);
                put("COMBO", comboList);
                put("SAREA", sareaList);
                put("TABLE_CHART", tableList);
            }
        };
        List<String> list;
        for(String gtype: mapList)
        {
            if (gt.equals(gtype)) {
                if (sgt.equals("DEF")) {
                    return true;
                }
            }
        }
        for(String gtype : chartTypes.keySet())
        {
            if (gt.equals(gtype)) {
                list = chartTypes.get(gt);
                for(String sgtype: list){
                    if (sgt.equals(sgtype)) {
                        return (true);                    
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Checks the pair before any write and raises INVALID_CHART_TYPE_PARAM with the object id when
     * it fails. It then updates the graph types, stamps the modification time and the user's ZUID,
     * and clears the object from the request cache.
     */
    public static void updateGraphNSubGraphType(Long objID, String gt, String sgt,ZDBRequest req) throws Exception
    {
        boolean correct = checkForCorrectChartTypes(gt, sgt);
        if (!correct) {
            throw new ZDBException(ZDBReportAPIErrorCodes.INVALID_CHART_TYPE_PARAM, new Object[]
            {
                objID
            }, null);
        }
        String update = SQLQueryAPI.getSQLString("ZAUpdateGraphType", new Object[][]{
            {"GRAPHTYPE", gt}, {"SUBGRAPHTYPE", sgt}, {"OBJID", objID}
        });
        SQLQueryAPI.executeUpdate(update, new RptSQLAdapter(objID));
        Long objIds[] = new Long[]{
            objID
        };
        String sql = SQLQueryAPI.getSQLString("ZDBDBObjectUpdateAllDesignInfo", new Object[][]{
            {"MODTIME", System.currentTimeMillis()}, {"MOD_ZUID", Long.valueOf(req.getZUID())}, {"OBJID", objIds}
        });
        SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(objID));
        ZDBCacheAPI.clearFromRequestCache(objIds, req);
    }
    
    /**
     * Moves alert references from replaced instance ids to their new ids. Criteria mappings are
     * matched on column 3, and alerts on column 8 or column 9. Each stored reference is looked up
     * in the map and a null stays null. An empty map does nothing.
     */
    public static void updateNewVcIdsForAlerts(HashMap<Long, Long> oldVcNewVcIdMap) throws Exception {
        if(!oldVcNewVcIdMap.isEmpty()) {
            Persistence persistence = ZDBPersistenceUtil.getPersistence();

            Long[] oldVcIds = oldVcNewVcIdMap.keySet().toArray(new Long[oldVcNewVcIdMap.keySet().size()]);
            Criteria alertMappingCr = new Criteria(new Column("ZRAlertCriteriaMapping", 3), oldVcIds, 8);

            DataObject alertCrMappingDo = persistence.get("ZRAlertCriteriaMapping",alertMappingCr);

            Iterator<Row> alertCriteriaRows = alertCrMappingDo.getRows("ZRAlertCriteriaMapping");

            while(alertCriteriaRows.hasNext()) {
                Row alertCrRow = alertCriteriaRows.next();
                Long oldVcId = (Long)alertCrRow.get(3);
                Long newVcId = oldVcNewVcIdMap.get(oldVcId);
                alertCrRow.set(3, newVcId);
                alertCrMappingDo.updateRow(alertCrRow);
            }

            Criteria alertSubTotalMapping = new Criteria(new Column("ZRAlert", 8),oldVcIds,8);
            alertSubTotalMapping = alertSubTotalMapping.or(new Criteria(new Column("ZRAlert", 9),oldVcIds,8));

            DataObject alertSubtotalDo = persistence.get("ZRAlert",alertSubTotalMapping);

            Iterator<Row> alertSubtotalMappingRows = alertSubtotalDo.getRows("ZRAlert");
            while(alertSubtotalMappingRows.hasNext()) {
                Row alertRow = alertSubtotalMappingRows.next();
                Long oldColVcId = (Long)alertRow.get(9);
                Long oldRowVcId = (Long)alertRow.get(8);
                Long newColVcId = oldColVcId != null ? oldVcNewVcIdMap.get(oldColVcId) : null;
                Long newRowVcId = oldRowVcId != null ? oldVcNewVcIdMap.get(oldRowVcId) : null;
                alertRow.set(9,newColVcId);
                alertRow.set(8,newRowVcId);
                alertSubtotalDo.updateRow(alertRow);
            }

            persistence.update(alertSubtotalDo);
            persistence.update(alertCrMappingDo);
        }
    }

    /**
     * Blocks the save when any deleted instance is used by an alert. Display names come from
     * column 16 if set, or else from the operation and field. For example, deleted ids used by
     * alerts "A1" and "A2" give the alert list "A1, A2", because the trailing ", " is cut before
     * the error is raised.
     */
    public static void throwIfDependentAlertPresent(List<Long> delVcIds, Map<Long, Row> oldVcRowMap, AnalysisViewConfig avc, ZDBRequest req, DataObject config) throws Exception {
        Map<Long, JSONArray> alertViewColIdMap = AlertUtil.getAlertDBForUsedViewColIds(avc, req);
        ChartContext ctx = ZDBAnalysisUtil.getBestChart(config, req);
        String deletedFieldNames = "";
        String alertNames = "";
        for(Long delColId: delVcIds) {
            if(alertViewColIdMap.containsKey(delColId)) {
                Row vcRow = oldVcRowMap.get(delColId);
                String operation = vcRow.get(4).toString();
                ZAFieldInstance field = ctx.getZAFieldInstance(vcRow);
                String dispName = vcRow.get(16) == null ? ZAOperationUtil.getDisplayString(operation, field.getDisplayName(), req) : (String)vcRow.get(16);
                JSONArray alertDets = alertViewColIdMap.get(delColId);
                for(int i = 0;i < alertDets.length(); i++) {
                    JSONObject alertObj = alertDets.getJSONObject(i);
                    String alertName = alertObj.getString("ALERTNAME");
                    alertNames += alertName + ", ";
                }
                deletedFieldNames += dispName + ", ";
            }
        }
        if(!deletedFieldNames.isEmpty()) {
            alertNames = alertNames.substring(0, alertNames.length() - 2);
            deletedFieldNames = deletedFieldNames.substring(0 ,deletedFieldNames.length() - 2);
            throw new ZDBException(AlertErrorCodes.VIEWCOL_USED_IN_ALERT, new Object[]{deletedFieldNames, alertNames}, null);
        }
    }
    
    /**
     * Moves snapshot column mappings matched on column 3 from each old instance id to its new id,
     * then writes them in one update. An empty map skips the database.
     */
    public static void updateNewVcIdsForSnapshots(HashMap<Long,Long> oldVcNewVcIdMap) throws Exception {
        if(!oldVcNewVcIdMap.isEmpty()) {
            Persistence persistence = ZDBPersistenceUtil.getPersistence();

            Long[] oldVcIds = oldVcNewVcIdMap.keySet().toArray(new Long[oldVcNewVcIdMap.keySet().size()]);
            Criteria snapshotMappingCr = new Criteria(new Column("ZRSnapshotColumnMapping", 3), oldVcIds, 8);

            DataObject snapshotColMapping = persistence.get("ZRSnapshotColumnMapping",snapshotMappingCr);

            Iterator<Row> snapshotColMappingRows = snapshotColMapping.getRows("ZRSnapshotColumnMapping");

            while(snapshotColMappingRows.hasNext()) {
                Row snapshotColMapRow = snapshotColMappingRows.next();
                Long oldVcId = (Long)snapshotColMapRow.get(3);
                Long newVcId = oldVcNewVcIdMap.get(oldVcId);
                snapshotColMapRow.set(3, newVcId);
                snapshotColMapping.updateRow(snapshotColMapRow);
            }
            persistence.update(snapshotColMapping);
        }
    }

    /**
     * Snapshot names are fetched only when instances were deleted, or when a view of type 3 gained
     * new instances. Each name is prefixed with a newline for the message. For a type 3 view with
     * new instances and existing snapshots, any XAXIS instance in the new config raises
     * SNAPSHOT_CANNOT_ADD_COLUMNS_COLUMNS_SHELF.
     */
    public static void throwIfDependentSnapshotPresent(List<Long> delVcIds,List<Long> newVCIds, Map<Long, Row> oldVcRowMap, AnalysisViewConfig avc, ZDBRequest req, DataObject config, WritableDataObject newConfig) throws Exception {

        ChartContext ctx = ZDBAnalysisUtil.getBestChart(config, req);
        String deletedFieldNames = "";
        ArrayList<String> snapshotNames = new ArrayList<String>();
        String snapshotNamesForMsg = "";

        //Check if any column is added to the shelf for Snapshot issue
        if((avc.getViewType() == 3 && !newVCIds.isEmpty()) || !delVcIds.isEmpty()) {
            snapshotNames = ZRSnapshotUtil.getSnapshotNamesForObj(avc.viewId, new Integer[]{1, 2});

            for(String name: snapshotNames) {
                snapshotNamesForMsg += "\n" + name;
            }

        }

        if(avc.getViewType() == 3 && !newVCIds.isEmpty() && snapshotNames.size() > 0) {
            String fieldsInColumnsShelf = "";
            //Check if columns shelf has columns to throw - columns cannot be added to columns shelf when snapshots are present
            Iterator<Row> ite = newConfig.getRows("ZAViewColInst");
            while(ite.hasNext()) {
                Row vci = ite.next();
                String colType = (String)vci.get(7);
                if(colType.equals("XAXIS")) {
                    String operation = vci.get(4).toString();
                    ZAFieldInstance field = ctx.getZAFieldInstance(vci);
                    String dispName = vci.get(16) == null ? ZAOperationUtil.getDisplayString(operation, field.getDisplayName(), req) : (String)vci.get(16);
                    fieldsInColumnsShelf += dispName + ", ";
                }
            }

            if (!fieldsInColumnsShelf.isEmpty()) {
                fieldsInColumnsShelf = fieldsInColumnsShelf.substring(0 ,fieldsInColumnsShelf.length() - 2);
                throw new ZDBException(ZRSnapshotErrorCodes.SNAPSHOT_CANNOT_ADD_COLUMNS_COLUMNS_SHELF, new Object[]{snapshotNamesForMsg}, null);
            }
        }

        // Check if Columns from snapshot has been deleted in any shelf
        for (Long delColId : delVcIds) {
            Row vcRow = oldVcRowMap.get(delColId);
            String operation = vcRow.get(4).toString();
            ZAFieldInstance field = ctx.getZAFieldInstance(vcRow);
            String dispName = vcRow.get(16) == null ? ZAOperationUtil.getDisplayString(operation, field.getDisplayName(), req) : (String) vcRow.get(16);
            deletedFieldNames += dispName + ", ";
        }

        // When deletions and snapshots both exist, the save fails only if at least one snapshot
        // uses a deleted instance id. The error carries only the snapshot names.
        if (!delVcIds.isEmpty() && snapshotNames.size() > 0) {
            ArrayList<Long> involvedSnapshots = ZRSnapshotUtil.getVCIdsInvolvedSnapshotIds(avc.viewId, delVcIds);
            if (involvedSnapshots.isEmpty()) {
                return;
            }
            deletedFieldNames = deletedFieldNames.substring(0 ,deletedFieldNames.length() - 2);
            throw new ZDBException(ZRSnapshotErrorCodes.VIEWCOL_USED_IN_SNAPSHOT, new Object[]{snapshotNamesForMsg}, null);
        }
    }
}
