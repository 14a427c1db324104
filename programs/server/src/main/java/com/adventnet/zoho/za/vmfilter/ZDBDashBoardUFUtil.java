/*
 * Works out how a dashboard's user filters (rows of ZAVMFilters) relate to the views inside it and
 * turns the result into JSON or maps. Slider filters get a min/max range or a formatted display
 * value. Each filter gets validity and authorisation flags. Each inner view gets a per-label
 * choice of table and column that the filter applies to. Almost every decision goes through
 * getFirstRelatedViewInDashBoard, which tries the filter's own column and then its mapped columns
 * against each view until one accepts. Results go back through request attributes such as
 * SLIDERRANGES, FORMATEDVAL and VMFREPORTLEVELMAPCACHE, and the last one also caches report-level
 * maps for the length of a request.
 */
package com.adventnet.zoho.za.vmfilter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.db.dashboard.ZDBDashboardConstants;
import com.adventnet.zoho.db.dashboard.ZDBDashboardUtils;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.util.ZDBDoUtil;
import com.adventnet.zoho.za.AnalysisViewConfig;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.DashBoardContext;
import com.adventnet.zoho.za.ViewConfigUtil;
import com.adventnet.zoho.za.ZADataConstants;
import com.adventnet.zoho.za.ZAErrorCodes;
import com.adventnet.zoho.za.ZAFieldInstance;
import com.adventnet.zoho.za.ZAUIUtil;
import com.adventnet.zoho.za.rel.ZRRelUtil;
import com.adventnet.zoho.za.util.JSONRespGenerator;
import com.zoho.reports.analytics.filter.vmfilter.ZAVMFilterDataUtil;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no state of its own; anything shared between calls
 * lives in request attributes that these methods set and read.
 */
public class ZDBDashBoardUFUtil implements ZADataConstants, ZDBDashboardConstants, SQLQueryColConstants, ZDBMetaDataConstants {

    
    private static Logger logger = Logger.getLogger(ZDBDashBoardUFUtil.class.getName());

    /**
     * Appends the dashboard's base, filter, filter-relation and getTLDO data objects into the
     * caller's dao, so the caller's object is modified. The overload below then sees every filter
     * row through that one DataObject.
     */
    public static void setMinMaxValuesForSliders(DashboardViewConfig vc, ZDBRequest req, Long objId,DataObject dao) throws Exception{
        dao.append(vc.baseDO);
        dao.append(vc.getVMFDo(req));
        dao.append(vc.getVmfRelDO());
        dao.append(vc.getTLDO());
        setMinMaxValuesForSliders(req,objId,dao);
    }
    
    public static void setMinMaxValuesForSliders(ZDBRequest req, Long objId, DataObject dao) throws Exception {
        // The CHANGESLIDERBOUNDS parameter (false when absent) picks the path: false formats one
        // changed value, true recomputes the ranges of all sliders. The flag is written back as an
        // attribute so later code can tell which path ran.
        boolean fetchBounds = req.getBooleanParam("CHANGESLIDERBOUNDS", false);
        req.setAttribute("CHANGESLIDERBOUNDS", fetchBounds);
        String prefixId = "";
        // Output keys are "prefix_label". The prefix is the DBID parameter for an unsaved object
        // and objId otherwise, so objId 1001 with a filter labelled "Sales" gives the key
        // "1001_Sales".
        boolean isNew = ViewConfig.isNew(objId);
        if (isNew) {
            Long dbId = req.getRequiredLongParam("DBID");
            prefixId = dbId.toString();
        } else {
            prefixId = objId.toString();
        }
        if (!fetchBounds) {
            setFormattedSliderVals(req, dao, prefixId);
        } else {
            DashboardViewConfig vc = (DashboardViewConfig) ZDBCacheAPI.getConfig(objId, req);
            setSliderRanges(req, dao, vc, prefixId, objId);
        }
    }

    /**
     * Reads CHANGEDCOLDETAILS as JSON with columnName and value, and formats the value the way the
     * named filter displays it. FORMATEDVAL is set to an empty object when the parameter is
     * absent, so readers only need to check for keys.
     */
    private static void setFormattedSliderVals(ZDBRequest req, DataObject dao, String prefixId) throws Exception {
        JSONObject formatedVal = new JSONObject();
        String changedCol = req.getParameter("CHANGEDCOLDETAILS");
        if (changedCol != null) {
            JSONObject jsonObj = new JSONObject(changedCol);
            String label = jsonObj.getString("columnName");
            String value = jsonObj.getString("value");
            // The filter is looked up by its label at index 10. Its view-config form is added to
            // the caller's dao and stays there after this method returns.
            Row vmfRow = ZDBDoUtil.getFirstRow("ZAVMFilters", 10, label, dao);
            Row row = ZAVMFilterUtil.getVMFilterRowsAsVC(vmfRow);
            dao.addRow(row);
            Long parentViewId = req.getRequiredLongParam("PARENTVIEWID");
            // The context works on a clone whose ZAVMFilters table is cleared and then given back
            // only this filter row, while the dao itself keeps all its rows.
            DataObject tempData = (DataObject) dao.clone();
            tempData.deleteRows("ZAVMFilters", (Row) null);
            tempData.addRow(vmfRow);
            DashBoardContext ctx = new DashBoardContext(req, tempData, parentViewId);
            // The operation code passed to the formatter is simply the hash code of the value at
            // index 4 of the converted row.
            int opCode = row.get(4).hashCode();
            // The value must parse as a double. Otherwise NumberFormatException propagates and
            // FORMATEDVAL is never set.
            String dispVal = ZAUIUtil.formatByType(Double.valueOf(Double.parseDouble(value)), ctx, ctx.getZAFieldInstance(row), opCode);
            String id = prefixId + "_" + label;
            formatedVal.put(id, dispVal);
        }
        req.setAttribute("FORMATEDVAL", formatedVal);
    }

    /**
     * Fills SLIDERRANGES with two entries per slider filter: the min/max array under
     * "prefix_label", and the numeric format options under "label_FORMATTING", which has no
     * prefix. plainDo is a copy of the dashboard data with every filter row removed, and it serves
     * as the base for dashboard-level contexts.
     */
    private static void setSliderRanges(ZDBRequest req, DataObject dashDao, DashboardViewConfig vc, String prefixId, Long objId) throws Exception {
        JSONObject list = new JSONObject();
        DataObject plainDo = (DataObject) dashDao.clone();
        plainDo.deleteRows("ZAVMFilters", (Row) null);
        // Only filter rows whose UITYPE equals 6 are processed; other filters get no range entry.
        Criteria cr = new Criteria(new Column("ZAVMFilters", "UITYPE"), Integer.valueOf(6), 0);
        Iterator<Row> ite = dashDao.getRows("ZAVMFilters", cr);
        DataObject ufMapDao = vc.getvmfMapDO();
        // Each filter is resolved one of two ways. If an analysis view in the dashboard accepts
        // it, min/max come from that view's own data. Otherwise a dashboard-level context is
        // built, and values are fetched only when some inner view accepts the filter.
        while (ite.hasNext()) {
            Row vmfRow = ite.next();
            Row vmfVcRow = ZAVMFilterUtil.getVMFilterRowsAsVC(vmfRow);
            Long tableObjId = ViewConfigUtil.getTblObjIdForTheRow(vmfRow, 3, 21, req);
            DataObject tempData = new WritableDataObject();
            Long relView = getFirstRelatedViewInDashBoard(vc.getAnalysisViews(req), req, vmfRow,ufMapDao);
            // The default of two nulls is what reaches getMinMaxValsAsArray when no view accepts
            // the filter.
            Object[] result = new Object[2];
            ChartContext ctx = null;
            ZAFieldInstance fieldInst = null;
            if (relView != null) {
                AnalysisViewConfig avc = (AnalysisViewConfig) ZDBCacheAPI.getConfig(relView, req);
                DataObject dao = avc.getAnalysisDO(req);
                // Filter and criteria rows are removed before cloning, so the bounds are computed
                // with only this slider's row added, not with the view's existing filters and
                // criteria.
                dao.deleteRows("ZAVMFilters", (Row) null);
                dao.deleteRows("ZACriteria", (Row) null);
                tempData = (DataObject) dao.clone();
                // Index 2 of the filter row is set to the related view id before the row is added,
                // so the context ties the filter to that view.
                vmfRow.set(2, relView);
                tempData.addRow(vmfRow);
                ctx = new ChartContext(req, tempData);
                fieldInst = ctx.getZAFieldInstance(vmfRow);
                result = ZAVMFilterUtil.fetchMinMaxVals(relView, fieldInst, ctx);
            } else {
                tempData = (DataObject) plainDo.clone();
                tempData.deleteRows("ZAVMFilters", (Row) null);
                tempData.addRow(vmfRow);
                tempData.addRow(vmfVcRow);
                ctx = new DashBoardContext(req, tempData, tableObjId);
                fieldInst = ctx.getZAFieldInstance(vmfRow);
                // The second lookup runs over all inner views, not just analysis views. It only
                // decides whether to fetch; the fetch itself uses the dashboard's objId.
                relView = getFirstRelatedViewInDashBoard(vc.getAllInnerViews(req), req, vmfRow,ufMapDao);
                if (relView != null) {
                    result = ZAVMFilterUtil.fetchMinMaxVals(objId, fieldInst, ctx);
                }
            }
            // fieldInst comes from whichever branch ran, and its view column supplies the numeric
            // format options stored next to the range.
            String label = (String) vmfRow.get(10);
            JSONArray json = ZAVMFilterUtil.getMinMaxValsAsArray(ctx, result, ctx.getZAFieldInstance(vmfVcRow));
            list.put(prefixId + "_" + label, json);
            
            // Setting formatting
            JSONObject formatDetails=JSONRespGenerator.constructFormatOpt(fieldInst.getViewCol(),"numeric");
            list.put(label+"_FORMATTING",formatDetails.toString());
        }
        req.setAttribute("SLIDERRANGES", list);
    }

    /**
     *
     * @param viewIdsList
     * @param req
     * @param vmfRow
     * @return first related view if any else null(if views are different tables)
     * @throws Exception
     */
    public static Long getFirstRelatedViewInDashBoard(List<Long> viewIdsList, ZDBRequest req, Row vmfRow) throws Exception {
        // Analysis views and unsaved widgets return at once on their first match. A matching
        // grid-type view only records its id while the loop continues. So an accepting analysis
        // view later in the list wins, and among grid-type matches the last one wins. For example,
        // [view 7 whose table is the filter's table 7, then type-1 view 8 whose parent is 7]
        // returns 8.
        Long gridViewId = null;
        // Unsaved views are checked against their DataObject from the WIGETDAOMAPFORVMFVALIDATION
        // attribute. If that attribute is missing, such views are logged and skipped.
        Map<Long, DataObject> widgetDaoMap=(Map<Long, DataObject>) req.getAttribute("WIGETDAOMAPFORVMFVALIDATION");
        for (int i = 0; viewIdsList != null && i < viewIdsList.size(); i++) {
            Long viewId = viewIdsList.get(i);
            if(ViewConfig.isNew(viewId)){
                if(widgetDaoMap==null){
                    logger.log(Level.SEVERE,"UNSAVED WIDGET MAP NOT FOUND  viewIdsList : ${0}",new Object[]{viewIdsList});
                }else{
                    DataObject widgetDao=widgetDaoMap.get(viewId);
                    if(ZRRelUtil.isRowAllowedToAddInView(req, widgetDao, viewId, vmfRow) ){
                        return viewId;
                    }
                }
            }else{
                ViewConfig vc = ZDBCacheAPI.getConfig(viewId, req);
                if (vc.isAnalysisView()) {
                    if (ZRRelUtil.isRowAllowedToAddInView(req, null, viewId, vmfRow)) {
                        return viewId;
                    }
                } else {
                    int viewType = vc.getViewType();
                    // The filter's table object id is derived from its column (index 3) or formula
                    // (index 21). It is compared with the view id for types 0 and 6, and with the
                    // parent view id in viewDet[9] for type 1. Other view types never match.
                    Long tblObjId = ViewConfigUtil.getTblObjIdForTheRow(vmfRow, 3, 21, req);
                    if (viewType == 0 || viewType == 6) {
                        if (tblObjId.equals(viewId)) {
                            gridViewId = viewId;
                        }
                    } else if (viewType == 1) {
                        Long parentViewId = (Long) vc.viewDet[9];
                        if (tblObjId.equals(parentViewId)) {
                            gridViewId = viewId;
                        }
                    }
                }
            }
        }
        return gridViewId;
    }

    /**
     * Delegates with newDashboard set to false, so the old-layout mapping tables are read.
     */
    public static Map<String, Map> validateNGetDashUFMap(DataObject ufDao, DataObject rptLvlDao, DataObject enabledUFDao,  ZDBRequest req) throws Exception {
       return validateNGetDashUFMap_new(ufDao,rptLvlDao,enabledUFDao,req,false);
    }
    
    /**
     * Returns a map from filter key to a map holding IS_VALID_COL and IS_AUTHORISED_COL. A filter
     * is valid when it has a report-level mapping, or when some view or widget in the dashboard
     * accepts it directly or through a mapped column.
     */
    public static Map<String, Map> validateNGetDashUFMap_new(DataObject ufDao, DataObject rptLvlDao, DataObject enabledUFDao,  ZDBRequest req,boolean newDashboard) throws Exception {
        Map<String, Map> dashUfValidMap = new HashMap<String, Map>();
        String reportLevelMapping_table=newDashboard?"ZAVMFiltersReportLevelMapping_new":"ZAVMFiltersReportLevelMapping_old";
        int reportLevelMapping_filtersEnabled_idx=newDashboard?2:2;
        // Both layouts use the same indices. This list holds the enabled-filter ids referenced by
        // report-level mappings. The loop keeps the filter id (index 2) of each enabled row whose
        // ID appears in it. Example: a mapping references enabled id 5, and enabled row 5 points
        // at filter 300, so filter 300 counts as report-level mapped.
        List rptLvlMappedEnableIds = ZDBDoUtil.getValList(rptLvlDao,reportLevelMapping_table , reportLevelMapping_filtersEnabled_idx);
        List rptLvlMappedVMFIds = new ArrayList();
        String enabledUserfilters_tbl=newDashboard?"ZAVMFiltersEnabledUserFilters_new":"ZAVMFiltersEnabledUserFilters_old";
        String enabledUserfilters_id=newDashboard?"ID":"ID";
        int enabledUserfilters_filters_idx=newDashboard?2:2;
        Iterator iterator = enabledUFDao.getRows(enabledUserfilters_tbl);
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            if (rptLvlMappedEnableIds.contains(row.get(enabledUserfilters_id))) {
                rptLvlMappedVMFIds.add(row.get(enabledUserfilters_filters_idx));
            }
        }
        // DASHVIEWSLIST and WIDGETPARENTIDS must both be set by the caller. Widget ids are
        // appended into the same list object held in the request, so that attribute includes them
        // afterwards.
        List<Long> dashViewsList = (List<Long>) req.getAttribute("DASHVIEWSLIST");
        Map<Long, Long> widgetsConfig = (Map<Long, Long>) req.getAttribute("WIDGETPARENTIDS");//viewconfig list are contains only actual views but user can map filter for widgets also
        dashViewsList.addAll(widgetsConfig.keySet());
        Iterator<Row> ite = ufDao.getRows("ZAVMFilters");
        while (ite.hasNext()) {
            Row vmfRow = ite.next();
            boolean isValid =false ;
            // The key is the column id, or the formula id when the column is null. Two filters
            // with the same key overwrite each other, and the row iterated last wins.
            Long key = ZAVMFilterDataUtil.getVMFColOrFormulaId(vmfRow);
            Object vmfId = vmfRow.get(1);
            if (rptLvlMappedVMFIds.contains(vmfId)) {
                isValid = true;
            }
            if (!isValid) {
                //not report level mapped, so valid only if some view in the dashboard accepts the filter
                Long viewId = ZDBDashBoardUFUtil.getFirstRelatedViewInDashBoard(dashViewsList, req, vmfRow,ufDao);
                isValid = viewId != null;
            }
            // Authorisation is checked independently of validity, and both flags are recorded for
            // every filter row.
            boolean isAuthorised = ZAVMFilterDataUtil.isColumnAllowedForUser(vmfRow,req);
            
            Map validatedMap = new HashMap();
            validatedMap.put("IS_VALID_COL",isValid);
            validatedMap.put("IS_AUTHORISED_COL",isAuthorised);
            dashUfValidMap.put(key.toString(), validatedMap);
        }
        return dashUfValidMap;
    }

    /**
     * Runs the same acceptance test against the given view list, with no report-level shortcut and
     * no authorisation check. The map is keyed by the Long column or formula id.
     */
    public static Map<Long, Boolean> similarTableDashUFCheck(DataObject ufDao, List<Long> dashViewsList, ZDBRequest req) throws Exception {
        Map<Long, Boolean> dashUfValidMap = new HashMap<Long, Boolean>();
        Iterator<Row> ite = ufDao.getRows("ZAVMFilters");
        while (ite.hasNext()) {
            Row vmfRow = ite.next();
            boolean isValid = false;
            Long key = ZAVMFilterDataUtil.getVMFColOrFormulaId(vmfRow);
            vmfRow.get(1);
            if (!isValid) {
                //valid only if some view in the dashboard accepts the filter
                Long viewId = ZDBDashBoardUFUtil.getFirstRelatedViewInDashBoard(dashViewsList, req, vmfRow,ufDao);
                isValid = viewId != null;
            }
            dashUfValidMap.put(key, isValid);
        }
        return dashUfValidMap;
    }

    /**
     * Unsaved views and non-dashboard configs are not old-model dashboards.
     */
    public static boolean isOldDash(Object dashboardId, ZDBRequest req) throws Exception {
        if (ViewConfig.isNewView(dashboardId)) {
            return false;
        }
        ViewConfig vc = ZDBCacheAPI.getConfig((Long) dashboardId, req);
        if (!(vc instanceof DashboardViewConfig)) {
            return false;
        }
        DataObject shareHandlingDO = ((DashboardViewConfig) vc).getVMFShareHandlingDO_Old();

        // Old-model only when share-handling rows exist and the first
        // Shareuser_Dashboard_UF_OldModel row holds 1 at index 2.
        return !shareHandlingDO.isEmpty() && shareHandlingDO.getFirstRow("Shareuser_Dashboard_UF_OldModel").get(2).equals(1);
    }

    /**
     * For one inner dashboard row (configId), maps each filter label to the table and column it
     * filters in that row's view, with userSelected and enabled flags. Throws VMFILTER_REMOVED
     * when no inner row has that configId.
     */
    private static JSONObject getReportLvlMap(Long configId, DashboardViewConfig dashVConfig, ZDBRequest req) throws Exception {
        Object[] dashRow = null;
        Row dashLayoutRow = null;
        boolean newDashboard=ZDBDashboardUtils.isNewDashboard(dashVConfig,req);
        if(newDashboard){
            int tempval = 0;
            List<Row> dashLayoutRows = new ArrayList<>();
            // The search for the row whose ID equals configId sits inside the try. So the
            // VMFILTER_REMOVED thrown below is also caught, logged with the rows and the last
            // index reached, and rethrown unchanged.
            try{
                dashLayoutRows = dashVConfig.getAllInnerRows();
                for (int i=0;i<dashLayoutRows.size();i++) {
                    tempval=i;
                    if (dashLayoutRows.get(i).get("ID").equals(configId)) {
                        dashLayoutRow = dashLayoutRows.get(i);
                        break;
                    }
                }
                if (dashLayoutRow == null) {
                    throw new ZDBException(ZAErrorCodes.VMFILTER_REMOVED,null,null);
                }
            } catch (Exception e) {
                try {
                    // If turning the rows into a string fails, the raw list is logged instead. The
                    // original exception is rethrown either way.
                    logger.log(Level.SEVERE, "$$VMF_DEBUG$$  dashlayoutrows :${0} configId : ${1} tempVal :${2}", new Object[] {dashLayoutRows.stream().map(x -> x.toString()).collect(Collectors.joining(", ")), configId, tempval});
                } catch(Exception ex){
                    logger.log(Level.SEVERE, "$$VMF_DEBUG$$  exception while logging dashlayoutrows :${0} configId : ${1} tempVal :${2}", new Object[] {dashLayoutRows, configId, tempval});
                }
                throw e;
            }
        }else{
            // Old-layout rows are Object arrays whose config id sits at index 24.
            List<Object[]> dashRows = dashVConfig.getDashConfigRows();
            for (int i = 0; i < dashRows.size(); i++) {
                if (dashRows.get(i)[24].equals(configId)) {
                    dashRow = dashRows.get(i);
                    break;
                }
            }
            if (dashRow == null) {
                throw new ZDBException(ZAErrorCodes.VMFILTER_REMOVED,null,null);
            }
        }
        JSONObject reportLvlMapObj = new JSONObject();
        // The old layout keeps the type at index 11 and the view id at index 0, matching TYPE and
        // VIEWID in the new layout.
        String viewType=newDashboard?(String)dashLayoutRow.get("TYPE"):(String) dashRow[11];
        Long innerViewId=newDashboard?(Long)dashLayoutRow.get("VIEWID"):(Long) dashRow[0];
        // Only rows of type VIEW that have a view id and an analysis-view config get entries;
        // every other row yields an empty object.
        if (innerViewId != null &&  viewType.equals("VIEW")) {
            ViewConfig innverVC = ZDBCacheAPI.getConfig(innerViewId, req);
            if (!(innverVC instanceof AnalysisViewConfig)) {
                return reportLvlMapObj;
            }
            Long startTime=System.currentTimeMillis();
            DataObject innverViewDo = ((AnalysisViewConfig) innverVC).getAnalysisDO(req);
            Long endTime=System.currentTimeMillis();
            logger.log(Level.FINE, "$$VMFDEBUG$$ fetching dao completed for the view ${0} endTime  ${1} Total time : ${2}",
                    new Object[] {innerViewId,endTime,endTime-startTime});
            // The enable-all flag comes from getEnableAllUserFilterForRow in the new layout and
            // from index 26 of the old row.
            Boolean enableAllUserFilters=newDashboard?dashVConfig.getEnableAllUserFilterForRow(configId):(Boolean) dashRow[26];
            DataObject vmfReportLvlMapDo=newDashboard?dashVConfig.getVMFilterReportLvlMapDo_new():dashVConfig.getVMFilterReportLvlMapDo();
            DataObject vmfEnabledUFsDo=newDashboard?dashVConfig.getvmfEnabledUserFiltersDO_new():dashVConfig.getvmfEnabledUserFiltersDO();
            DataObject vmfDo=dashVConfig.getVMFDo(req);
            DataObject vmfMapDo=dashVConfig.getvmfMapDO();
            Map<Long, Long> colIdToTableObjIdMap=dashVConfig.getColIdTabObjIdMap();
            String enabledUserFilters_tbl=newDashboard?"ZAVMFiltersEnabledUserFilters_new":"ZAVMFiltersEnabledUserFilters_old";
            int enabledUserFilters_config_idx=newDashboard?3:3;
            int enabledUserFilters_filters_idx=newDashboard?2:2;
            // Keeps only enabled-filter rows whose index 3 equals configId, that is, filters
            // enabled for this inner view.
            List<Row> enabledVMFDetails=ZDBDoUtil.getAllRowsWithVal(enabledUserFilters_tbl, enabledUserFilters_config_idx, configId, vmfEnabledUFsDo); 
            Iterator<Row> ite = vmfDo.getRows("ZAVMFilters");
            ChartContext ctx = new ChartContext(req, innverViewDo);
            Long validTableStartTime=System.currentTimeMillis();
            // Allowed table ids are converted to table object ids through the graph model, because
            // filter rows and mappings are compared by table object id.
            Set<Long> validTableds=ZRRelUtil.getAllowedFilterTable(ctx, innverViewDo);
            Long validTableEndTime=System.currentTimeMillis();
            logger.log(Level.FINE,"$$VMFDEBUG$$ "+ZRRelUtil.class.getSimpleName() + ".getAllowedFilterTable time take details for viewID:${0} "
                    + "startTime :${1}, endTime ${2}, totalTime : ${3}", new Object[]{innverVC.viewId, validTableStartTime, validTableEndTime, validTableEndTime - validTableStartTime});
            Set<Long> validTableObjIds=new HashSet();
            Iterator<Long>iter=validTableds.iterator();
            ZRGraphModel  graphModel=ctx.getGraphModel();
            while(iter.hasNext()){
                validTableObjIds.add(graphModel.getTableObjectIdFromTableId(iter.next()));
            }
            // Every branch below assigns both flags, so each label's JSON always carries true or
            // false for userSelected and enabled.
            while (ite.hasNext()) {
                Row vmfRow = ite.next();
                Long vmfId = (Long)vmfRow.get(1);
                String labelName=(String) vmfRow.get(10);
                String addOnType=(String) vmfRow.get(4);
                // Finds the first enabled row for this view whose filter id (index 2) equals this
                // filter's id.
                Iterator<Row> enabledVMFIterator=enabledVMFDetails.iterator();
                Row enabledVMFRow=null;
                while(enabledVMFIterator.hasNext()){
                    Row enabledRow=enabledVMFIterator.next();
                    Long enabledVMFId=(Long) enabledRow.get(enabledUserFilters_filters_idx);
                    if(enabledVMFId.equals(vmfId)){
                        enabledVMFRow=enabledRow;
                        break;
                    }
                }
                Long ReportLevelMappedId=null;
                // The report-level mapping is found by matching the enabled row's index 1 against
                // the mapping's index 2, and the mapped column is read at index 3. It stays null
                // when the filter is not enabled here or has no mapping.
                if(enabledVMFRow!=null){
                    String reportLvlMap_tbl=newDashboard?"ZAVMFiltersReportLevelMapping_new":"ZAVMFiltersReportLevelMapping_old";
                    int reportLvlMap_filtesEnabled_idx=newDashboard?2:2;
                    int reportLvlMap_mappedCol_idx=newDashboard?3:3;
                    Row reportLvlMap=ZDBDoUtil.getFirstRow(reportLvlMap_tbl, reportLvlMap_filtesEnabled_idx, enabledVMFRow.get(newDashboard?1:1),vmfReportLvlMapDo); 
                    ReportLevelMappedId=reportLvlMap==null?null:(Long) reportLvlMap.get(reportLvlMap_mappedCol_idx); 
                }
                // The string "-1" stands for no column or table and is what ends up in the JSON
                // when nothing applies.
                Object colId="-1";
                Object tabId="-1";
                Boolean userSelected=null;
                Boolean enabled=null;
                // a report level mapping on an allowed table wins; otherwise the filter's own column
                // or, for categorical filters, the best mapped table is used
                JSONObject mapObj = new JSONObject();      
                // Enable-all path. A report-level mapping on an allowed table is used as is:
                // mapped column 500 on allowed table 42 gives columnId "500", tableId "42",
                // userSelected true, enabled true. If table 42 is not allowed, the mapping is
                // dropped and the fallback below overwrites every value.
                if(enableAllUserFilters){
                    if(ReportLevelMappedId!=null){
                        colId=Long.parseLong(ReportLevelMappedId.toString()) ;
                        tabId=Long.parseLong(colIdToTableObjIdMap.get(colId).toString());//colId -> tableObjId
                        enabled=validTableObjIds.contains(tabId);
                        if(!enabled){
                            ReportLevelMappedId=null;
                        }
                        userSelected=true; 
                    }
                    if(ReportLevelMappedId==null){
                        userSelected=false;
                        // Categorical fallback: the best table among the filter's mapped tables is
                        // chosen for this view's data, with the matching mapped column. When no
                        // table is found, both ids are "-1" and enabled is false.
                        if(addOnType.equals("CATEGORICAL")){
                            //VMF level
                            List<Long> tabObjIdList=ZAVMFilterDataUtil.getVMFLevelMappedTableObjId(vmfRow,vmfMapDo,colIdToTableObjIdMap);
                            Long defValStartTime=System.currentTimeMillis();
                            Long defaultTableObjId=ZAVMFilterDataUtil.getBestTableObjIdForFiltering(innverViewDo,req,tabObjIdList);
                            Long defValEndTime=System.currentTimeMillis();
                            logger.log(Level.FINE, "$$VMFDEBUG$$ default value finding algorithm time taken for viewId:${0} ObjId List: ${1}, "
                                    + "startTime :${2}, endTime ${3}, totalTime : ${4}",
                                    new Object[] {innerViewId, tabObjIdList.toArray(), defValStartTime, defValEndTime, defValEndTime - defValStartTime});
                            if(defaultTableObjId!=null){
                                tabId=defaultTableObjId;
                                colId=ZAVMFilterDataUtil.getMappedColumnIdForTableObjIdFromZAVMFiltersMappingRow(vmfMapDo, defaultTableObjId, vmfRow, req);
                                enabled=true;
                            }else{
                                colId="-1";
                                tabId="-1";
                                enabled=false;
                            }
                        }else{//report level
                            Long vmfTableId=ViewConfigUtil.getTblObjIdForTheRow(vmfRow,3,21,req);//objectid/viewId
                            enabled=validTableObjIds.contains(vmfTableId);
                            colId=enabled?getColumnIdOrFormulaId(vmfRow,3,21):"-1" ;
                            tabId=enabled?vmfTableId:"-1";   
                        }
                    }
                }else{
                    // Not enable-all, but this filter is enabled for this view. The precedence is
                    // the same: a mapping on an allowed table wins, and otherwise the same
                    // fallbacks apply.
                    if(enabledVMFRow!=null){
                        if(ReportLevelMappedId!=null){
                            Long vmfTableObjId=dashVConfig.getColIdTabObjIdMap().get(ReportLevelMappedId);
                            if(!validTableObjIds.contains(vmfTableObjId)){
                                ReportLevelMappedId=null;
                            }else{
                                colId=ReportLevelMappedId;
                                tabId=vmfTableObjId;   
                                enabled=true;  
                                userSelected=true;  
                            }
                        }
                        if(ReportLevelMappedId==null){
                            userSelected=false;
                            if(addOnType.equals("CATEGORICAL")){
                                List<Long> tabObjIdList=ZAVMFilterDataUtil.getVMFLevelMappedTableObjId(vmfRow,vmfMapDo,colIdToTableObjIdMap);
                                Long defValStartTime=System.currentTimeMillis();
                                Long defaultTableObjId=ZAVMFilterDataUtil.getBestTableObjIdForFiltering(innverViewDo,req,tabObjIdList);
                                Long defValendTime=System.currentTimeMillis();
                                logger.log(Level.FINE, "$$VMFDEBUG$$ default value finding algorithm time taken for viewId:${0} ObjId List: ${1}, "
                                        + "startTime :${2}, endTime ${3}, totalTime : ${4}",
                                        new Object[] {innerViewId, tabObjIdList.toArray(), defValStartTime, defValendTime, defValendTime - defValStartTime});
                                if(defaultTableObjId!=null){
                                    colId=ZAVMFilterDataUtil.getMappedColumnIdForTableObjIdFromZAVMFiltersMappingRow(vmfMapDo, defaultTableObjId, vmfRow, req);
                                    tabId=defaultTableObjId  ;   
                                    enabled=true;  
                                }else{
                                    colId="-1";
                                    tabId="-1";   
                                    enabled=false;  
                                }
                            }else{
                                Long vmfColId=getColumnIdOrFormulaId(vmfRow,3,21);
                                Long vmfTableObjId=ViewConfigUtil.getTblObjIdForTheRow(vmfRow,3,21,req);
                                colId= validTableObjIds.contains(vmfTableObjId)?vmfColId:"-1";
                                tabId= validTableObjIds.contains(vmfTableObjId)?vmfTableObjId:"-1";
                                enabled=validTableObjIds.contains(vmfTableObjId);
                            }
                        }
                    }else{
                        // Filter not enabled for this view: both flags are false. Column and table
                        // are still worked out by the same fallback rules, but finding a table
                        // does not make it enabled.
                        enabled=false;//not enabled
                        userSelected=false;
                        if(addOnType.equals("CATEGORICAL")){
                            List<Long> tabObjIdList=ZAVMFilterDataUtil.getVMFLevelMappedTableObjId(vmfRow,vmfMapDo,colIdToTableObjIdMap);
                            Long defValStartTime=System.currentTimeMillis();
                            Long defaultTableObjId=ZAVMFilterDataUtil.getBestTableObjIdForFiltering(innverViewDo,req,tabObjIdList);
                            Long defValEndTime=System.currentTimeMillis();
                            logger.log(Level.FINE, "$$VMFDEBUG$$ default value finding algorithm time taken for viewId:${0} ObjId List: ${1}, "
                                    + "startTime :${2}, endTime ${3}, totalTime : ${4}",
                                    new Object[] {innerViewId, tabObjIdList.toArray(), defValStartTime,defValEndTime,defValEndTime-defValStartTime});
                            if(defaultTableObjId!=null){
                                colId=ZAVMFilterDataUtil.getMappedColumnIdForTableObjIdFromZAVMFiltersMappingRow(vmfMapDo, defaultTableObjId, vmfRow, req);
                                tabId=defaultTableObjId  ;   
                            }else{
                                colId="-1";
                                tabId="-1";   
                            }
                        }else{
                            Long vmfColId=getColumnIdOrFormulaId(vmfRow,3,21);
                            Long vmfTableObjId=ViewConfigUtil.getTblObjIdForTheRow(vmfRow,3,21,req);
                            colId= validTableObjIds.contains(vmfTableObjId)?vmfColId:"-1";
                            tabId= validTableObjIds.contains(vmfTableObjId)?vmfTableObjId:"-1";
                        }
                    }
                }
                // Each label maps to the string form of this object, not to a nested JSON object,
                // e.g. {"columnId":"500","tableId":"42","userSelected":true,"enabled":true}.
                mapObj.put("columnId",colId.toString());
                mapObj.put("tableId",tabId.toString());
                mapObj.put("userSelected",userSelected) ;
                mapObj.put("enabled",enabled) ;
                reportLvlMapObj.put(labelName, mapObj.toString());         
            }
            return reportLvlMapObj;
        } else {
            return reportLvlMapObj;
        }
    }

    /**
     * Builds the report-level map for every inner row, keyed by config id as a string. Rows go
     * through the per-config cache, so entries already computed in this request are reused.
     */
    private static JSONObject getAllVMFReportLvlMap(DashboardViewConfig dashConfig, ZDBRequest req) throws Exception {
        boolean newDashboard=ZDBDashboardUtils.isNewDashboard(dashConfig,req);
        JSONObject allReportLvlMap=new JSONObject();
        if(newDashboard){
            List<Row> dashConfigRows = dashConfig.getAllInnerRows();
            Iterator<Row> ite = dashConfigRows.iterator();
            while (ite.hasNext()) {
                Row dashRow = ite.next();
                Long configId = (Long) dashRow.get("ID");
                String type= (String) dashRow.get("TYPE");
                JSONObject rptLvlObj=new JSONObject();
                // DELETED and USERFILTERS rows still get a key, but with an empty object and no
                // lookup.
                if(!(type.equals("DELETED") || type.equals("USERFILTERS"))){//skip deleted and user filter rows
                    rptLvlObj=checkAndGetRptLvlVMFilterMap(configId,dashConfig,req);
                }
                allReportLvlMap.put(configId.toString(),rptLvlObj);
            }
        }else{
            List<Object[]> dashConfigRows = dashConfig.getDashConfigRows();
            Iterator<Object[]> ite = dashConfigRows.iterator();
            while (ite.hasNext()) {
                Object[] dashRow = ite.next();
                Long configId = (Long) dashRow[24];
                String type= (String) dashRow[11];
                JSONObject rptLvlObj=new JSONObject();
                if(!(type.equals("DELETED") || type.equals("USERFILTERS"))){//skip deleted and user filter rows
                    rptLvlObj=checkAndGetRptLvlVMFilterMap(configId,dashConfig,req);
                }
                allReportLvlMap.put(configId.toString(),rptLvlObj);
            }
        }
        return allReportLvlMap;
    }

    
    /**
     * Returns an empty object when the map is null or empty or the key is missing. The key is
     * converted with toString, so Long config ids match the string keys written above.
     */
    public static JSONObject getVMFReportLvlMap(Object key, JSONObject jsonMap) throws JSONException {
        if(jsonMap==null || jsonMap.length()<1 || jsonMap.isNull(key.toString()) ){
            return new JSONObject();
        }
        return jsonMap.getJSONObject(key.toString());
    }
    
    /**
     * For each filter label, builds a JSON object from table object id to column id. The filter's
     * own column is added first, then every ZAVMFiltersMapping row whose index 2 equals the filter
     * id. A later entry for the same table overwrites: a filter on column 11 of table 7 plus a
     * mapping to column 21 of table 8 gives {"7":"11","8":"21"}.
     */
    public static JSONObject getAllVMFCCMap(DashboardViewConfig dvc ,ZDBRequest req) throws Exception{
        JSONObject vmfCCMap=new JSONObject();
        Iterator<Row> ite= dvc.getVMFDo(req).getRows("ZAVMFilters");
        while(ite.hasNext()){
            Row vmfRow=ite.next();
            Long vmfId=(Long) vmfRow.get(1);
            Iterator<Row> it=dvc.getvmfMapDO().getRows("ZAVMFiltersMapping");
            JSONObject map=new JSONObject();
            Long colId=getColumnIdOrFormulaId(vmfRow,3,21);
            Long parentViewId=ViewConfigUtil.getTblObjIdForTheRow(vmfRow,3,21,req);
            map.put(parentViewId.toString(),colId.toString());
            while(it.hasNext()){
                Row mapRow=it.next();
                Long mappedVMFID=(Long) mapRow.get(2);
                if(mappedVMFID.equals(vmfId)){
                    colId=(Long)mapRow.get(3);
                    parentViewId=dvc.getColIdTabObjIdMap().get(colId);
                    map.put(parentViewId.toString(),colId.toString());
                }
            }
            vmfCCMap.put((String) vmfRow.get(10),map);
        }
        return vmfCCMap;
    }
    
    /**
     * True only when the cached config for objId is a dashboard config.
     */
    public static boolean canSendVMFCCMap(Long objId,ZDBRequest req) throws Exception{
        ViewConfig vc=ZDBCacheAPI.getConfig(objId,req);
        if(!(vc instanceof DashboardViewConfig)){
            return false;
        }
        return true;
    }

    public static JSONObject checkAndGetAllVMFilterReportLevelMap(DashboardViewConfig dvc, ZDBRequest req) throws Exception {
        // A map already in the attribute is returned as is only once the full map has been built.
        JSONObject rptLvlMap=(JSONObject) req.getAttribute("VMFREPORTLEVELMAPCACHE");
        // checkAndGetRptLvlVMFilterMap stores partial maps in the same attribute, so a non-null
        // attribute alone does not prove it is complete. The _FULL flag marks completeness. A
        // rebuild reuses any per-config entries that are already there.
        if(rptLvlMap==null || req.getAttribute("VMFREPORTLEVELMAPCACHE_FULL")==null){
            Long startTime=System.currentTimeMillis();
            logger.log(Level.FINE, "$$VMFDEBUG$$ intiating AllreportLevelMap for dashboardId ${0}  start time : ${1}", 
                    new Object[] {dvc.viewId,startTime});
            rptLvlMap=getAllVMFReportLvlMap(dvc,req);
            Long endTime=System.currentTimeMillis();
            logger.log(Level.FINE, "$$VMFDEBUG$$ completed AllreportLevelMap construction for dashboardId ${0}  end time : ${1}  TotalTime :${2}", 
                    new Object[] {dvc.viewId,endTime,endTime-startTime});
            req.setAttribute("VMFREPORTLEVELMAPCACHE", rptLvlMap);
            req.setAttribute("VMFREPORTLEVELMAPCACHE_FULL", Boolean.TRUE);
        }
        return rptLvlMap;
        
    }
    
    /**
     * Per-config cache in VMFREPORTLEVELMAPCACHE: getReportLvlMap runs only when configId has no
     * entry yet. The attribute is always written back, and it is created on first use. If
     * getReportLvlMap throws, the exception propagates and nothing is cached for that id.
     */
    public static JSONObject checkAndGetRptLvlVMFilterMap(Long configId, DashboardViewConfig dashVConfig , ZDBRequest req) throws Exception {
        JSONObject rptLvlMap,allRptLvlMap;
        allRptLvlMap=(JSONObject) req.getAttribute("VMFREPORTLEVELMAPCACHE");
        if (allRptLvlMap == null) {
            allRptLvlMap=new JSONObject();
            rptLvlMap = getReportLvlMap(configId, dashVConfig, req);
            allRptLvlMap.put(configId.toString(), rptLvlMap);
        } else if (allRptLvlMap.isNull(configId.toString())) {
            rptLvlMap = getReportLvlMap(configId, dashVConfig, req);
            allRptLvlMap.put(configId.toString(), rptLvlMap);
        } else {
            rptLvlMap = allRptLvlMap.getJSONObject(configId.toString());
        }
        req.setAttribute("VMFREPORTLEVELMAPCACHE", allRptLvlMap);
        return rptLvlMap;
    }

    /**
     * Writes the validity map as one JSON object with each inner map nested, e.g.
     * {"123":{"IS_VALID_COL":true,"IS_AUTHORISED_COL":false}}.
     */
    public static void writeUFDetAsJson(Appendable buf, Map<String, Map>  dashUfValidMap) throws IOException, Exception {
        Set<String> keysList = dashUfValidMap.keySet();
        JSONObject jsonResp=new JSONObject();
        for (String lbl : keysList) {
            Map isVal = dashUfValidMap.get(lbl);
            jsonResp.put(lbl,isVal);
        }
        buf.append(jsonResp.toString());
    }

    public static Set<Long> getMappedUfColIds(DataObject dao,Row vmfRow) throws DataAccessException {
        //mapped column ids from ZAVMFiltersMapping plus the filter's own column id (or formula id)
        Object vmfId = vmfRow.get(1);
        Object vmfColId = vmfRow.get(3);
        // Reads the mapped column ids at index 3 of mapping rows whose ZAVMFILTERS_ID equals the
        // filter id. The set collapses duplicates, and when both own ids are null it holds only
        // the mapped columns.
        Criteria ufMapCrit = new Criteria(new Column("ZAVMFiltersMapping", "ZAVMFILTERS_ID"), vmfId, 0);
        Set<Long> mappedColIds = new HashSet<Long>(ZDBDoUtil.getValList(dao.getDataObject("ZAVMFiltersMapping", ufMapCrit), "ZAVMFiltersMapping", 3));
        if (vmfColId != null) {
            mappedColIds.add((Long) vmfColId);
        } else {
            Object vmfFormulaId = vmfRow.get(21);
            if (vmfFormulaId != null) {
                mappedColIds.add((Long) vmfFormulaId);
            } else {
                logger.log(Level.SEVERE, "Both columnID and formula id are found null for the row {0}", new Object[]{vmfRow});
            }
        }
        return mappedColIds;
    }

    /**
     * Works on a clone so that setting COLUMN_ID for each trial does not change the caller's row
     * or the DataObject it came from.
     */
    public static Long getFirstRelatedViewInDashBoard(List<Long> viewIdsList, ZDBRequest req, Row row,DataObject ufMapDao) throws Exception {
        Row vmfRow = (Row) row.clone();
        Set<Long> mappedVMFColIds = getMappedUfColIds(ufMapDao, vmfRow);
        //If VMF col ID is found then check for allowed in view or not ( if viewId is null then return null)
        Object vmfColId = vmfRow.get(3);
        // The filter is first tried with its own column or formula.
        Long viewId = getFirstRelatedViewInDashBoard(viewIdsList, req, vmfRow);
        if (viewId != null) {
            return viewId;
        } else {
            // Formula filters are not retried with mapped columns, so a failed first try returns
            // null.
            Long vmfFormulaId =(Long) vmfRow.get(21);
            //for a formula filter the mapped columns are not tried
            if(vmfFormulaId!=null) {
                return viewId!=null?viewId:null;
            }
            if (vmfColId == null) {
                logger.log(Level.SEVERE, "Both columnID and formula id are found null for the row {0}", new Object[]{vmfRow});
            }
            // Each mapped column is set in turn and the view list is searched again. The set also
            // holds the filter's own column, so that one is tried twice. HashSet order decides
            // which of several matching columns is tried first.
            Iterator mappedVMFColIdIter = mappedVMFColIds.iterator();
            while (mappedVMFColIdIter.hasNext()) {
                vmfRow.set("COLUMN_ID", mappedVMFColIdIter.next());
                viewId = getFirstRelatedViewInDashBoard(viewIdsList, req, vmfRow);
                if (viewId != null) {
                    return viewId;
                }
            }
        }
        return viewId;
    }
    
    /**
     * The column index wins when it is not null: a null column with formula 900 returns 900, and
     * column 11 with formula 900 returns 11.
     */
    public static Long getColumnIdOrFormulaId(Row row,int colIdx,int formulaIdx){
        return (Long) (row.get(colIdx)==null? row.get(formulaIdx):row.get(colIdx));
    }

    /**
     * The result type follows the input. An Integer 1 becomes Integer 0 and any other Integer
     * becomes 1. Anything else is parsed as a boolean string and negated into a Boolean, so "true"
     * gives false and "yes" gives true.
     */
    public static Object getInvertedBooleanValue(Object excludeDashboardUserfilers) {
        if (excludeDashboardUserfilers instanceof Integer) {
            int val = Integer.parseInt(excludeDashboardUserfilers.toString());
            return val == 1 ? 0 : 1;
        }
        return !Boolean.parseBoolean(excludeDashboardUserfilers.toString());
    }

}
