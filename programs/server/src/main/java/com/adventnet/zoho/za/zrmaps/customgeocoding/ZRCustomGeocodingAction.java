/*
 * Serves the custom geocoding screen for one geo column as JSON and saves its settings. `execute`
 * handles the read actions: the column's country and state parent hierarchy, the geo columns it
 * can use as parents, parent names that match no geo ID, and locations the map could not place.
 * For the unknown locations it builds a chart DataObject, picks a chart with `getBestChart`, swaps
 * in the hierarchy given to it and asks a map chart component which locations it could not
 * identify. `executeInTxn` handles `UPDATECUSTOMGEODET`. That action removes the column's saved
 * hierarchy and the named custom locations, then inserts the new rows in one persistence update.
 */
package com.adventnet.zoho.za.zrmaps.customgeocoding;

import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.TxnAction;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGeoErrorCodes;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBDoUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.za.AnalysisViewConfig;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZADOParser;
import com.adventnet.zoho.za.ZDBAnalysisUtil;
import com.adventnet.zoho.za.components.MetaComponent;
import com.adventnet.zoho.za.zrmaps.ZRMapUtil;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeocodingConstants;
import com.google.common.collect.Lists;
import com.zoho.reports.analytics.visualization.chart.components.JSMapChartComponent;
import com.zoho.reports.analytics.visualization.chart.components.JSMultiYMapComponent;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class ZRCustomGeocodingAction extends TxnAction implements ZRGeocodingConstants, ZRCustomGeoConstants {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // The header is set before any branch writes, so every JSON reply below goes out as UTF-8
        // JSON.
        response.setHeader("Content-Type", "application/json; charset=UTF-8");
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        String action = request.getParameter("ZDBACTION");
        // Both lists in this reply come from the stored hierarchy, so `INVALIDCUSTOMLOCS` flags
        // saved parent names, not names the caller is editing.
        if ("FETCHGEOHRCHYDET".equals(action)) {
            Long tblObjId = req.getRequiredLongParam("PARENTVIEWID");
            Long colId = req.getRequiredLongParam("COLID");

            JSONObject json = new JSONObject();
            JSONObject geoColsDet = ZRCustomGeocodingUtil.getGeoColsList(tblObjId, req);
            json.put("GEOCOLSLIST", geoColsDet);
            JSONObject hrchyDet = ZRCustomGeocodingUtil.getGeoHrchyDetAsJson(tblObjId, colId, req);
            json.put("GEOHRCHYDET", hrchyDet);
            json.put("INVALIDCUSTOMLOCS", ZRCustomGeocodingUtil.getInvalidParLocs(hrchyDet));
            response.getWriter().write(json.toString());

        }

        // Adds the map tile settings and the unknown-location details to the reply. `OBJID` is
        // optional, and when it equals `PARENTVIEWID` a temporary chart on the column is used.
        if ("FETCHGEOHRCHYDETWITHUNKNOWN".equals(action)) {
            Long tblObjId = req.getRequiredLongParam("PARENTVIEWID");
            Long colId = req.getRequiredLongParam("COLID");
            Long objId = req.getOptionalLongParam("OBJID");
            JSONObject json = new JSONObject();
            JSONObject geoColsDet = ZRCustomGeocodingUtil.getGeoColsList(tblObjId, req);
            json.put("GEOCOLSLIST", geoColsDet);
            JSONObject hrchyDet = ZRCustomGeocodingUtil.getGeoHrchyDetAsJson(tblObjId, colId, req);
            json.put("GEOHRCHYDET", hrchyDet);
            json.put("GEODET", ZRCustomGeocodingUtil.getTileDet(req));
            json.put("INVALIDCUSTOMLOCS", ZRCustomGeocodingUtil.getInvalidParLocs(hrchyDet));
            json.put("UNKNOWNLOCDET", getUnknownLocDet(req, colId, tblObjId, objId, hrchyDet));
            response.getWriter().write(json.toString());
        } else if ("FETCHUNKNOWNDATA".equals(action)) {
            Long tblObjId = req.getRequiredLongParam("PARENTVIEWID");
            Long colId = req.getRequiredLongParam("COLID");
            // The hierarchy comes from the request, not from storage, so unknown data can be
            // computed against a hierarchy that has not been saved. A missing parameter gives
            // `{}`, which yields no hierarchy row and an empty invalid list.
            String geoHrchyDet = req.getParam("HRCHYDET");
            Long objId = req.getOptionalLongParam("OBJID");
            JSONObject hrchyDet = geoHrchyDet == null ? new JSONObject() : new JSONObject(geoHrchyDet);
            JSONObject json = new JSONObject();
            json.put("UNKNOWNLOCDET", getUnknownLocDet(req, colId, tblObjId, objId, hrchyDet));
            json.put("INVALIDCUSTOMLOCS", ZRCustomGeocodingUtil.getInvalidParLocs(hrchyDet));
            response.getWriter().write(json.toString());
        }
        // Each branch writes its JSON and then still falls through to the parent action's
        // `execute`.
        return super.execute(mapping, form, request, response);
    }

    /**
     * Builds the chart DataObject and picks a chart context from it. It then replaces the
     * context's hierarchy row with one built from `hrchyDet`, which is null when `hrchyDet` is
     * empty. The multi-Y map component is used when the context has several Y axes, and it reports
     * the locations it could not identify.
     */
    public JSONObject getUnknownLocDet(ZDBRequest req, Long colId, Long tblObjId, Long objId, JSONObject hrchyDet) throws Exception {
        DataObject dao = getDataObjectForUnknownFetch(colId, tblObjId, objId, req);
        ChartContext ctx = ZDBAnalysisUtil.getBestChart(dao, req);
        ctx.setGeoHrchyRow(ZRCustomGeocodingUtil.getGeoHrchyRowFromJson(hrchyDet, colId, tblObjId));
        MetaComponent metaComp = ctx.isMultipleY() ? new JSMultiYMapComponent() : new JSMapChartComponent();
        metaComp.init(dao, ctx);
        return metaComp.getUnidentifiedLocDet();

    }

    private DataObject getDataObjectForUnknownFetch(Long colId, Long tblObjId, Long objId, ZDBRequest req) throws Exception {
        ViewConfig tvc = ZDBCacheAPI.getConfig(tblObjId, req);
        tvc.getViewColDetByColId(colId);
        DataObject dao;
        // Three sources of chart rows: a temporary chart when opened from the table itself, the
        // client's XML when `XMLBODY` is sent, or the saved view's DataObject.
        if (tblObjId.equals(objId)) {
            // Opened from the table itself: build a temporary map chart on the geo column
            dao = DataAccess.constructDataObject();
            // `-1` is shared by the analysis view row and the column instance row below, which
            // links the two temporary rows to each other.
            objId = -1l;
            dao.addRow(ZDBMetaDataUtil.createDBObject(tvc.getDBID(), "test", "test", 2, System.currentTimeMillis(), ZDBSecurityAPI.getZUID()));
            dao.addRow(ZDBMetaDataUtil.createZAAnalysisView(objId, tblObjId, "BEST", null, true, "DEF", null, true, false, "DEF"));
            // The geo column alone goes on the X axis as a dimensional, categorical column with
            // role `GEO`.
            dao.addRow(ZDBMetaDataUtil.createZAViewColInst(objId, colId, "GEO", "DIMENSIONAL", "CATEGORICAL", "XAXIS", null, null, null, 1));
        } else {
            String xmlStr = req.getParam("XMLBODY");
            if (xmlStr != null) {
                // The XML is parsed with the `htmlfilter` XSS utility, and `placeOfCall` names
                // this method for the parser.
                Document doc = ZDBGeneralUtil.getAsDoc(xmlStr);
                XSSUtil xssUtil = ZDBGeneralUtil.getXSSUtil(req, "htmlfilter");
                String placeOfCall = "ZRCustomGeocoding.getDataObjectForUnknownFetch";
                dao = ZADOParser.convertToDO(doc, placeOfCall, req, xssUtil);
            } else {
                AnalysisViewConfig avc = (AnalysisViewConfig) ZDBCacheAPI.getConfig(objId, req);
                dao = avc.getClonedFullDO(req);
                // Drops the view's stored hierarchy rows, so only the row set later by
                // `getUnknownLocDet` decides the hierarchy.
                dao.deleteRows("ZRGeoHierarchyDet", (Row) null);
            }
            // Only the first `ZAViewColInst` row whose column 7 is `COLORAXIS` becomes `GROUP`.
            // Other matching rows, and the temporary chart, are left as they are.
            Row clrRow = ZDBDoUtil.getFirstRow("ZAViewColInst", 7, "COLORAXIS", dao);
            if (clrRow != null) {
                clrRow.set(7, "GROUP");
            }
        }
        return dao;
    }

    @Override
    public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        String action = request.getParameter("ZDBACTION");
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        // This is the only write action handled here. The reply is a localized success message,
        // and the method returns a null forward.
        if ("UPDATECUSTOMGEODET".equals(action)) {
            updateCustomGeoDet(req);
            response.getWriter().write(I18NAPI.getValForRequest(req, "zrpt.table.geosetting.updateSuccess"));
        }
        return null;
    }

    /**
     * The order is: edit permission, then removal of the saved hierarchy, then removal of the
     * named custom locations, then one insert of the new rows. The permission check throws before
     * anything is deleted.
     */
    private void updateCustomGeoDet(ZDBRequest req) throws Exception {
        Long colId = req.getRequiredLongParam("COLID");
        Long tblObjId = req.getRequiredLongParam("PARENTVIEWID");
        Long dbId = ZDBCacheAPI.getConfig(tblObjId, req).getDBID();

        if (!ZRMapUtil.isUnknownDataEditable(tblObjId, req)) {
            throw new ZDBException(ZDBGeoErrorCodes.UNKNOWNDATA_EDIT_NOT_ALLOWED);
        }
        // Missing parameters default to `{}`, which parses to an empty JSONObject.
        String geoHrchy = req.getParam("HRCHYDET", "{}");
        String customLocs = req.getParam("CUSTOMLOC", "{}");
        // The old hierarchy is deleted even when the new one is empty. Sending `HRCHYDET={}`
        // therefore clears the column's hierarchy and adds no row.
        deletePrevGeoHrchyDet(colId, tblObjId, req);

        ZDBCacheAPI.getConfig(tblObjId, req);
        // `GEOROLE` scopes both the removal and the insertion of custom locations to one role.
        Integer geoRole = req.getRequiredIntParam("GEOROLE");
        if (geoHrchy == null && customLocs == null) {
            return;
        } else {
            DataObject dao = DataAccess.constructDataObject();
            // Returns null when the hierarchy JSON is empty or has no non-empty role object; then
            // no hierarchy row is added.
            Row geoHrchyRow = ZRCustomGeocodingUtil.getGeoHrchyRowFromJson(new JSONObject(geoHrchy), colId, tblObjId);
            if (geoHrchyRow != null) {
                dao.addRow(geoHrchyRow);
            }
            JSONObject customLocsDet = new JSONObject(customLocs);
            // Removal runs before insertion, so a key sent again replaces its old point instead of
            // adding a second row.
            deletePrevCustomGeoLoc(customLocsDet, tblObjId, dbId, geoRole, req);
            updateCustomLocDo(customLocsDet, tblObjId, dbId, geoRole, req, dao);
            if (!dao.isEmpty()) {
                ZDBPersistenceUtil.update(dao);
            }

        }
    }

    /**
     * With no keys it returns before the owner check and before any delete.
     */
    private void deletePrevCustomGeoLoc(JSONObject customLocs, Long tblObjId, Long dbId, Integer geoRole, ZDBRequest req) throws DataAccessException, Exception {
        if (customLocs.length() < 1) {
            return;
        }
        // Every key is deleted, including keys whose value is null or an empty array.
        // `updateCustomLocDo` skips those keys, so sending `{"X":null}` removes `X` without adding
        // it back.
        List<String> keys = Lists.newArrayList(customLocs.keys());
        String critStr = ZRCustomGeocodingUtil.getCritListAsCrString(keys.iterator());
        // Only the database owner may go on; the check runs before the delete query.
        ZDBSecurityAPI.validateIfDBOwner(dbId, req, " " + I18NAPI.getValForRequest(req,"zrpt.metadata.api.to_modify_tbl"));
        SQLQueryAPI.executeUpdate("ZADeleteCustomGeoConf", new Object[][]{{"OBJID", tblObjId}, {"GEOROLE", geoRole}, {"CUSTOMLOCS", critStr}}, null);
        ZDBCacheAPI.setDesignModified(tblObjId, req);

    }

    /**
     * Always checks ownership, then deletes the column's hierarchy configuration and marks the
     * table design as modified.
     */
    private void deletePrevGeoHrchyDet(Long colId, Long tblObjId, ZDBRequest req) throws DataAccessException, Exception {
        ViewConfig tvc = ZDBCacheAPI.getConfig(tblObjId, req);
        ZDBSecurityAPI.validateIfDBOwner(tvc.getDBID(), req, " " + I18NAPI.getValForRequest(req,"zrpt.metadata.api.to_modify_tbl"));
        SQLQueryAPI.executeUpdate("ZADeletePrevGeoConf", new Object[][]{{"OBJID", tblObjId}, {"COLID", colId}}, null);
        ZDBCacheAPI.setDesignModified(tblObjId, req);
    }

    /**
     * Each key with a non-null, non-empty array becomes one location row, with the array's
     * elements 0 and 1 as its two coordinates. The rows are appended to the caller's `dao`, so the
     * hierarchy and the locations are saved by one update.
     */
    public void updateCustomLocDo(JSONObject customLocDet, Long tblObjId, Long dbId, Integer geoRole, ZDBRequest req, DataObject dao) throws Exception {
        DataObject customLocDo = DataAccess.constructDataObject();
        Iterator<String> customLocIte = customLocDet.keys();
        while (customLocIte.hasNext()) {
            String locKey = customLocIte.next();
            // `isNull` is true both for a missing key and for JSON null, so both are skipped. A
            // value that is not an array makes `getJSONArray` throw.
            if (!customLocDet.isNull(locKey)&&customLocDet.getJSONArray(locKey).length()>=1) {
                JSONArray locPoint = customLocDet.getJSONArray(locKey);
                customLocDo.addRow(ZDBMetaDataUtil.createZRCustomGeoLocationsDet(dbId, tblObjId, geoRole, locKey, null, locPoint.get(0), locPoint.get(1)));
            }
        }
        if (!customLocDo.isEmpty()) {
            dao.append(customLocDo);
        }
        // Marks the design modified even when no location row was added.
        ZDBCacheAPI.setDesignModified(tblObjId, req);
    }
}
