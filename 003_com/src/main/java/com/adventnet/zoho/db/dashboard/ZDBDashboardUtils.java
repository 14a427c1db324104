package com.adventnet.zoho.db.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.util.ZDBDoUtil;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class ZDBDashboardUtils {
    public static JSONObject addTitleAndDescToDashViews(DashboardViewConfig dashboardViewConfig, JSONObject json, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDashboardUtils.addTitleAndDescToDashViews not written yet");
    }

    /** How many dashboard views load at once (setting zdb.dashboard.queue.size). */
    public static Object getGlobalDashQSize() {
        return Integer.parseInt(ZDBGlobalSettings.get("zdb.dashboard.queue.size", "4")); // No I18N
    }

    /** How many user filters load ahead at once (setting zdb.dashboard.preload.vmf.queue.size). */
    public static Object getGlobalPreloadVMFQSize() {
        return Integer.parseInt(ZDBGlobalSettings.get("zdb.dashboard.preload.vmf.queue.size", "2")); // No I18N
    }

    public static Object getImageURLPrefix(ZDBRequestHttpImpl request, Long id, Long id2, boolean flag) {
        throw new UnsupportedOperationException("ZDBDashboardUtils.getImageURLPrefix not written yet");
    }

    public static JSONObject getLayoutJSON(Document document) {
        throw new UnsupportedOperationException("ZDBDashboardUtils.getLayoutJSON not written yet");
    }

    /** The range of the dashboard's slider filters (setting zdb.dashboard.slider.bounds, a JSON object). */
    public static Object getSliderbounds(ZDBRequest request) {
        return new JSONObject(ZDBGlobalSettings.get("zdb.dashboard.slider.bounds", "{\"min\":0,\"max\":100}")); // No I18N
    }

    public static JSONObject getThemeJSON(Document document) {
        throw new UnsupportedOperationException("ZDBDashboardUtils.getThemeJSON not written yet");
    }

    public static ArrayList<JSONObject> getUFConfig(DashboardViewConfig dashboardViewConfig, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDashboardUtils.getUFConfig not written yet");
    }

    public static Row getViewLayoutRow(Object obj, JSONObject json, HashMap<String,String> hashMap, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDashboardUtils.getViewLayoutRow not written yet");
    }

    public static JSONObject getsettingsJSON(Document document) {
        throw new UnsupportedOperationException("ZDBDashboardUtils.getsettingsJSON not written yet");
    }

    public static boolean isCircularModelForExport(DashboardViewConfig dashboardViewConfig, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDashboardUtils.isCircularModelForExport not written yet");
    }

    /** The dashboard is kept in the layout model: the model is on for its database and the dashboard was saved in it. */
    public static boolean isNewDashboard(DashboardViewConfig dvc, ZDBRequest request) throws Exception {
        return isNewDashboardPropEnabled(dvc.getDBID(), request) && dvc.isNewDashboardEdited();
    }

    /** The dashboard was saved in the layout model: it has rows in ZRDashboardLayout. */
    public static boolean isNewDashboardEdited(DashboardViewConfig dashboardViewConfig) throws Exception {
        Criteria cr = new Criteria(new Column("ZRDashboardLayout", "DASHBOARDID"), dashboardViewConfig.viewId, 0); //No I18N
        return !DataAccess.get("ZRDashboardLayout", cr).isEmpty(); //No I18N
    }

    /** The layout rows of the dashboard (ZRDashboardLayout) with the properties of each (ZRDViewProp, by layout row ID). */
    public static DataObject getZRDashboardLayoutDO(Long dashboardId) throws Exception {
        Criteria cr = new Criteria(new Column("ZRDashboardLayout", "DASHBOARDID"), dashboardId, 0); //No I18N
        DataObject layoutDO = DataAccess.get("ZRDashboardLayout", cr); //No I18N
        List<Long> layoutIds = ZDBDoUtil.getValListFromIterator(layoutDO.getRows("ZRDashboardLayout"), 1); //No I18N
        if (!layoutIds.isEmpty()) {
            Criteria propCr = new Criteria(new Column("ZRDViewProp", "ID"), layoutIds.toArray(), 8); //No I18N
            layoutDO.merge(DataAccess.get("ZRDViewProp", propCr)); //No I18N
        }
        return layoutDO;
    }

    /**
     * The dashboard's layout as the page and the exports read it: one entry per layout row, keyed
     * by its config id, with its type, place and size (x, y, width, height), its properties
     * (ZRDViewProp), the shown view's id, type, title and description (deleted when the view is
     * gone) and, for text, its HTML. The page's entries also carry the image URL prefix.
     */
    public static JSONObject getLayoutConfig(ZDBRequest request, DataObject layoutDO, long dashboardId, boolean forExport, Map urlNdIds) throws Exception {
        JSONObject layout = new JSONObject();
        List<Long> configIds = ZDBDoUtil.getValListFromIterator(layoutDO.getRows("ZRDashboardLayout"), 1); //No I18N
        DataObject htmlDO = configIds.isEmpty() ? null : DataAccess.get("ZRDHTMLContent", new Criteria(new Column("ZRDHTMLContent", "ID"), configIds.toArray(), 8)); //No I18N
        for (Iterator<Row> rows = layoutDO.getRows("ZRDashboardLayout"); rows.hasNext();) { //No I18N
            Row row = rows.next();
            Long configId = (Long) row.get(1);
            JSONObject item = new JSONObject();
            item.put(ZDBDashboardConstants.CONFIG_ID, String.valueOf(configId));
            item.put(ZDBDashboardConstants.DASHBOARD_ID, dashboardId);
            item.put(ZDBDashboardConstants.VIEW_TYPE, row.get(4));
            item.put(ZDBDashboardConstants.VIEW_LEFT, row.get("X")); //No I18N
            item.put(ZDBDashboardConstants.VIEW_TOP, row.get("Y")); //No I18N
            item.put(ZDBDashboardConstants.VIEW_WIDTH, row.get("WIDTH")); //No I18N
            item.put(ZDBDashboardConstants.VIEW_HEIGHT, row.get("HEIGHT")); //No I18N
            JSONObject props = new JSONObject();
            for (Iterator<Row> propRows = layoutDO.getRows("ZRDViewProp", new Criteria(new Column("ZRDViewProp", 1), configId, 0)); propRows.hasNext();) { //No I18N
                Row prop = propRows.next();
                props.put((String) prop.get(2), prop.get(3));
            }
            item.put(ZDBDashboardConstants.VIEW_PROPERTY, props);
            Long viewId = (Long) row.get(3);
            if (viewId != null) {
                item.put(ZDBDashboardConstants.VIEW_ID, String.valueOf(viewId));
                Object[] det = ZDBDataAPI.getViewDetailsForGridWOE(viewId);
                if (det == null) {
                    item.put("deleted", true); //No I18N
                } else {
                    int viewType = ((Number) det[8]).intValue();
                    item.put(ZDBDashboardConstants.VIEW_VIEWTYPEVAL, viewType);
                    item.put(ZDBDashboardConstants.VIEW_VIEWTYPE, ZDBMetaDataConstants.TYPES[viewType]);
                    item.put("title", det[1]); //No I18N
                    item.put("desc", det[10]); //No I18N
                }
            }
            if (htmlDO != null) {
                Row html = htmlDO.getRow("ZRDHTMLContent", new Criteria(new Column("ZRDHTMLContent", 1), configId, 0)); //No I18N
                if (html != null) {
                    item.put(ZDBDashboardConstants.HTML_CONTENT, html.get(2));
                }
            }
            if (!forExport && urlNdIds != null) {
                item.put(ZDBDashboardConstants.IMG_URL_PREFIX, urlNdIds.get(ZDBDashboardConstants.IMG_URL_PREFIX));
            }
            layout.put(String.valueOf(configId), item);
        }
        return layout;
    }

    /** The layout rows of the dashboard as value arrays (ID, DASHBOARDID, VIEWID, TYPE, …), in the order they were added. */
    public static List<Object[]> getDashboardConfig(Long dashboardId) throws Exception {
        Criteria cr = new Criteria(new Column("ZRDashboardLayout", "DASHBOARDID"), dashboardId, 0); //No I18N
        DataObject layoutDO = DataAccess.get("ZRDashboardLayout", cr); //No I18N
        layoutDO.sortRows("ZRDashboardLayout", new com.adventnet.ds.query.SortColumn(new Column("ZRDashboardLayout", 1), true)); //No I18N
        List<Object[]> rows = new ArrayList<Object[]>();
        for (Iterator<Row> it = layoutDO.getRows("ZRDashboardLayout"); it.hasNext();) { //No I18N
            rows.add(it.next().getValues().toArray());
        }
        return rows;
    }

    /**
     * For a request made within a dashboard (its id in the request attribute __REQ_CONOBJID, or a
     * dashboard export: WHICHVIEW=DASHBOARD with OBJID), the operation is refused when the
     * dashboard's setting settingKey is off.
     */
    public static void checkDashboardSettingsForOperationPermission(ZDBRequest request, String settingKey, String operation) throws Exception {
        if (settingKey == null) {
            return;
        }
        Long dashboardId = (Long) request.getAttribute("__REQ_CONOBJID"); //No I18N
        if (dashboardId == null && "DASHBOARD".equals(request.getParameter("WHICHVIEW"))) { //No I18N
            dashboardId = request.getLongParam("OBJID", (Long) null); //No I18N
        }
        if (dashboardId == null) {
            return;
        }
        Object allowed = ZDBDashboardUtil.getDashboardSettingPropValue(dashboardId, settingKey, Boolean.TRUE, request);
        if (!Boolean.parseBoolean(allowed.toString())) {
            throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[] {operation}, null);
        }
    }

    /** The layout model of dashboards is on for the database (property zdb.newdashboard, else the setting). */
    public static boolean isNewDashboardPropEnabled(Long dbId, ZDBRequest request) throws Exception {
        String prop = ZDBCacheAPI.getDBConfig(dbId, request).getDBProp("zdb.newdashboard"); // No I18N
        return Boolean.parseBoolean(prop != null ? prop : ZDBGlobalSettings.get("zdb.newdashboard", "true")); // No I18N
    }

    public static void setRequiredAttributes(ZDBRequestHttpImpl request, DashboardViewConfig dashboardViewConfig, Long id, Long id3, boolean flag) {
        throw new UnsupportedOperationException("ZDBDashboardUtils.setRequiredAttributes not written yet");
    }

    public static void setVMFDoFortheDashView(ZDBRequestHttpImpl request, DashboardViewConfig dashboardViewConfig) {
        throw new UnsupportedOperationException("ZDBDashboardUtils.setVMFDoFortheDashView not written yet");
    }
}
