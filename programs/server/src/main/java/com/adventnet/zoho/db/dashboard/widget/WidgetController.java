/*
 * Serves dashboard widget views. updateViewModel builds, for each table of a database, its visible
 * columns and readable parent ids for the page. processEvent and process pass a widget request to
 * a WidgetResponseProvider and call its process(). getWidgetJSONAlone uses the same provider but
 * starts from a saved analysis DataObject and returns JSON; getColData and getParentIds are
 * private helpers used only by updateViewModel.
 */
package com.adventnet.zoho.db.dashboard.widget;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.CacheConstants;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.redis.RedisQAUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.za.AnalysisConfigUtil;
import com.adventnet.zoho.za.rel.ZRRelationConstants;
import com.adventnet.zoho.za.rel.ZRRelationshipModel;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.cache.responseCache.ResponseProvider;
import com.zoho.reports.cache.responseCache.WidgetResponseProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.json.JSONObject;

public class WidgetController extends DefaultViewController implements ZRRelationConstants, CacheConstants {
    /**
     * Turns the DBID parameter into the REFCOLLIST request attribute: one five-element entry per
     * table from getTableList, re-sorted before it is stored.
     */
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        HttpServletRequest httpRequest = viewCtx.getRequest();
        ZDBRequestHttpImpl request = new ZDBRequestHttpImpl(httpRequest);
        Long dbID = request.getRequiredLongParam("DBID");

        DBConfig dc = ZDBCacheAPI.getDBConfig(dbID, request);
        ZRRelationshipModel relModel = dc.getRelModel();
        ZRGraphModel graphModel = dc.getGraphModel();
        List<Object[]> refColDet = new ArrayList<>();
        ArrayList<Object[]> tablesList = ZDBReportClientAPIUtil.getTableList(httpRequest, dbID, "dbobj.DISPLAYNAME", "ASC", dc.getDBOwnerZuId());
        for (Object[] aTablesList : tablesList) {
            Long tblObjId = (Long) aTablesList[0];
            ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, request);
            List<List> dimColList = getColData(vc.getFieldMetaData(request));
            List<List> finalDimColList = new ArrayList<>();
            Set<Long> shrdCols = new HashSet<>();
            // The shared-column set is looked up by ZUID. A null map, a missing entry or an empty
            // set keeps every column, so only a non-empty set narrows the list; for example, set
            // {101, 102} with columns 101 and 103 keeps just 101.
            if (vc.getUserVsSharedCols(request) != null) {
                shrdCols = (Set) vc.getUserVsSharedCols(request).get(request.getZUID());
            }
            if (shrdCols == null || shrdCols.isEmpty()) {
                finalDimColList = dimColList;
            } else {
                for (List colDet : dimColList) {
                    if (shrdCols.contains(colDet.get(0))) {
                        finalDimColList.add(colDet);
                    }
                }
            }
            Object[] tableDet = relModel.getTabDetByObjId(tblObjId);
            List<Long> parentIds = getParentIds(graphModel, tblObjId, request);
            // The entry holds the table details, the filtered columns, two FALSE flags, and the
            // parent ids as text such as "[12, 15]", or "[]" when there are none.
            Object[] tblInfo = {tableDet, finalDimColList, Boolean.FALSE, Boolean.FALSE, parentIds.toString()};
            refColDet.add(tblInfo);
        }
        // Orders entries by element 2 of the table details, ignoring case. List.sort is stable, so
        // ties keep the order that getTableList returned.
        refColDet.sort(new Comparator<Object>() {
            @Override
            public int compare(Object obj1, Object obj2) {
                Object[] tblInfo1 = (Object[]) obj1;
                Object[] tblInfo2 = (Object[]) obj2;
                Object[] tableDet1 = (Object[]) tblInfo1[0];
                Object[] tableDet2 = (Object[]) tblInfo2[0];
                return tableDet1[2].toString().compareToIgnoreCase(tableDet2[2].toString());
            }
        });
        request.setAttribute("REFCOLLIST", refColDet);
    }

    public static JSONObject getWidgetJSONAlone(ZDBRequest req, Long viewId) throws Exception {
        System.currentTimeMillis();
        // The parent view id comes from column 2 of the first ZAAnalysisView row. The saved
        // DataObject goes to the provider with no HTTP response and isPregen false.
        DataObject savedDao = ZDBMetaDataFetchUtil.getDOForAnalysis(req, viewId);
        Row zaRow = savedDao.getFirstRow("ZAAnalysisView");
        Long parentViewId = (Long) zaRow.get(2);
        ResponseProvider respObj = new WidgetResponseProvider(req, null, false, parentViewId, savedDao);
        respObj.setObjID(viewId);
        return respObj.getResponseJSON();
    }

    public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest httpServletrequest, HttpServletResponse response, String eventType) throws Exception {
        ZDBRequest request = new ZDBRequestHttpImpl(viewCtx.getRequest());
        RedisQAUtil.initRequest(request);
        // Prepares the request through RedisQAUtil first, and returns null instead of an
        // ActionForward.
        WidgetController.process(request, response, false);
        return null;
    }

    public static void process(ZDBRequest request, HttpServletResponse response, Boolean isPregen) throws Exception {
        Long parentViewId = request.getRequiredLongParam("PARENTVIEWID");
        ResponseProvider respObj = new WidgetResponseProvider(request, response, isPregen, parentViewId, null);
        // OBJID is read as optional, so setObjID may receive null; unlike getWidgetJSONAlone, no
        // DataObject is passed.
        Long viewId = request.getOptionalLongParam("OBJID");
        respObj.setObjID(viewId);
        respObj.process();
    }
    /**
     * Returns the given rows in the same order. Where element 19 is non-null and element 11 is not
     * C_DUMMY, it copies element 19 into elements 2 and 5. Rows are edited in place, so the
     * caller's metaData sees the changes.
     */
    private static List<List> getColData(List<List> metaData) {
        List<List> list = new ArrayList<>();

        for (int i = 0, il = metaData.size(); i < il; i++) {
        	List colData = metaData.get(i);
            String dbFieldName = (String) colData.get(11);
            list.add(colData);
            if (!dbFieldName.equals("C_DUMMY") && list.get(i).get(19) != null) {
                list.get(i).set(2, list.get(i).get(19));
                list.get(i).set(5, list.get(i).get(19));
            }
        }
        return list;
    }
    /**
     * Collects element 3 of each related table for which isChild(graphModel, its element 1, this
     * table's element 1) is true, in the set's iteration order.
     */
    private static List<Long> getParentIds(ZRGraphModel graphModel, Long tableId, ZDBRequest request) throws Exception {
        List<Long> parentIds = new ArrayList<>();
        Long colTblName = (Long) graphModel.getTabDetByObjId(tableId)[1];
        Set<Long> relTblset = AnalysisConfigUtil.getRelatedTablesSet(tableId, graphModel);
        Iterator<Long> it = relTblset.iterator();
        while (it.hasNext()) {
            Long tblObjId = it.next();
            Object[] objDet = graphModel.getTabDetByObjId(tblObjId);
            Long tblName = (Long) objDet[1];
            boolean hasPermission = ZDBSecurityAPI.isOperationAllowed(tblObjId, request, "CANREAD");
            // A single related table without CANREAD discards everything found so far. For
            // example, one readable parent plus one unreadable table gives [].
            if (!hasPermission) {
                return new ArrayList<>();
            }
            boolean isChild = ZRGraphUtil.isChild(graphModel, tblName, colTblName);
            if (isChild) {
                parentIds.add((Long) objDet[3]);
            }
        }
        return parentIds;
    }
}
