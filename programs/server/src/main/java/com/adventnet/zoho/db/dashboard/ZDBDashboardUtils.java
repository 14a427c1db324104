package com.adventnet.zoho.db.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.util.ZDBDoUtil;
import com.adventnet.zoho.za.vmfilter.ZDBDashBoardUFUtil;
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
import org.w3c.dom.NodeList;

public class ZDBDashboardUtils {
    /**
     * Each view of the layout response (its "layout") gets the current title and description of
     * the view, each empty when the element's properties showTitle / showDesc turn it off ("0" or
     * "false"). Elements of deleted views are left as they are.
     */
    public static JSONObject addTitleAndDescToDashViews(DashboardViewConfig dashboardViewConfig, JSONObject json, ZDBRequest request) throws Exception {
        JSONObject layout = json.optJSONObject(ZDBDashboardConstants.RESPONSE_LAYOUT_KEY);
        if (layout == null) {
            return json;
        }
        for (String key : layout.keySet()) {
            JSONObject item = layout.getJSONObject(key);
            if (!item.has(ZDBDashboardConstants.VIEW_ID) || item.optBoolean("deleted", false)) { //No I18N
                continue;
            }
            JSONObject props = item.optJSONObject(ZDBDashboardConstants.VIEW_PROPERTY);
            com.adventnet.zoho.db.metadata.ViewConfig vc = ZDBCacheAPI.getConfig(Long.valueOf(item.getString(ZDBDashboardConstants.VIEW_ID)), request);
            Object desc = vc.getDesc();
            item.put("title", isShown(props, ZDBDashboardConstants.KEY_SHOW_TITLE) ? vc.getDisplayName() : ""); //No I18N
            item.put("desc", isShown(props, ZDBDashboardConstants.KEY_SHOW_DESC) && desc != null ? desc.toString() : ""); //No I18N
        }
        return json;
    }

    private static boolean isShown(JSONObject props, String key) {
        String value = props == null ? null : props.optString(key, null);
        return value == null || !("0".equals(value) || "false".equalsIgnoreCase(value)); //No I18N
    }

    /** How many dashboard views load at once (setting zdb.dashboard.queue.size). */
    public static Object getGlobalDashQSize() {
        return Integer.parseInt(ZDBGlobalSettings.get("zdb.dashboard.queue.size", "4")); // No I18N
    }

    /** How many user filters load ahead at once (setting zdb.dashboard.preload.vmf.queue.size). */
    public static Object getGlobalPreloadVMFQSize() {
        return Integer.parseInt(ZDBGlobalSettings.get("zdb.dashboard.preload.vmf.queue.size", "2")); // No I18N
    }

    /**
     * The start of the URL of an image of the dashboard's texts: the image fetch of the dashboard
     * in its workspace, the client adding the image's file id (a text keeps its images as file id
     * markers).
     */
    public static Object getImageURLPrefix(ZDBRequestHttpImpl request, Long dashboardId, Long dbId, boolean isSlideshow) {
        return "/ZDBSnapshotImageFetchForOnpremise?action=zropImage&DBID=" + dbId + "&OBJID=" + dashboardId + "&ZDBFILEID="; //No I18N
    }

    /** The layout that the save request sends: the JSON text of its "layout" element, null when it has none. */
    public static JSONObject getLayoutJSON(Document document) {
        return getJSONOfElement(document, ZDBDashboardConstants.ELEMENT_ID);
    }

    private static JSONObject getJSONOfElement(Document document, String tagName) {
        NodeList nodes = document.getElementsByTagName(tagName);
        if (nodes.getLength() == 0) {
            return null;
        }
        String text = nodes.item(0).getTextContent().trim();
        return text.length() == 0 ? null : new JSONObject(text);
    }

    /** The range of the dashboard's slider filters (setting zdb.dashboard.slider.bounds, a JSON object). */
    public static Object getSliderbounds(ZDBRequest request) {
        return new JSONObject(ZDBGlobalSettings.get("zdb.dashboard.slider.bounds", "{\"min\":0,\"max\":100}")); // No I18N
    }

    /** The theme that the save request sends (its "theme" element), null when it has none. */
    public static JSONObject getThemeJSON(Document document) {
        return getJSONOfElement(document, ZDBDashboardConstants.THEME_ID);
    }

    /** One ZDBDashboardCSS row for each theme property (none for a null theme). */
    public static void addThemeRows(DataObject themeDO, Object dashboardId, JSONObject themeProps) throws Exception {
        addPropRows(themeDO, "ZDBDashboardCSS", dashboardId, themeProps); //No I18N
    }

    /** One ZDBDBObjectProps row of the dashboard for each setting (dash.* keys; none for null settings). */
    public static void addSettingsRows(DataObject settingsDO, Object dashboardId, JSONObject settingsProps) throws Exception {
        addPropRows(settingsDO, "ZDBDBObjectProps", dashboardId, settingsProps); //No I18N
    }

    private static void addPropRows(DataObject dataObject, String table, Object ownerId, JSONObject props) throws Exception {
        if (props == null) {
            return;
        }
        for (String key : props.keySet()) {
            Row row = new Row(table);
            row.set(1, ownerId);
            row.set(2, key);
            row.set(3, String.valueOf(props.get(key)));
            dataObject.addRow(row);
        }
    }

    /**
     * The layout row for an element that the save request sends: the dashboard, the shown view
     * (an unsaved widget's client id swapped for its new id), the type, the place and size. Its id
     * is generated now, as the save maps the client's configId to it before the row is stored.
     */
    public static Row getViewLayoutRow(Object dashboardId, JSONObject dashRow, HashMap<String,String> oldVsNewWidgetIDs, ZDBRequest request) throws DataAccessException {
        Row row = new Row("ZRDashboardLayout"); //No I18N
        ZDBPackageAccessUtil.generateValue("ZRDashboardLayout", (UniqueValueHolder) row.get(1)); //No I18N
        row.set(2, dashboardId);
        String viewId = dashRow.optString(ZDBDashboardConstants.VIEW_ID, null);
        if (viewId != null && viewId.length() > 0) {
            String newId = oldVsNewWidgetIDs.get(viewId);
            row.set(3, Long.valueOf(newId != null ? newId : viewId));
        }
        row.set(4, dashRow.getString(ZDBDashboardConstants.VIEW_TYPE));
        row.set("X", dashRow.opt(ZDBDashboardConstants.VIEW_LEFT)); //No I18N
        row.set("Y", dashRow.opt(ZDBDashboardConstants.VIEW_TOP)); //No I18N
        row.set("WIDTH", dashRow.opt(ZDBDashboardConstants.VIEW_WIDTH)); //No I18N
        row.set("HEIGHT", dashRow.opt(ZDBDashboardConstants.VIEW_HEIGHT)); //No I18N
        return row;
    }

    /** The element's properties as ZRDViewProp rows of its layout row, and a text element's HTML (XSS filtered) as its ZRDHTMLContent row. */
    public static void addLayoutProperties(DataObject dashConfig, JSONObject dashRow, Row layoutRow, XSSUtil xssUtil) throws Exception {
        addPropRows(dashConfig, "ZRDViewProp", layoutRow.get(1), dashRow.optJSONObject(ZDBDashboardConstants.VIEW_PROPERTY)); //No I18N
        if ("HTML".equals(layoutRow.get(4)) && dashRow.has(ZDBDashboardConstants.HTML_CONTENT)) { //No I18N
            Row html = new Row("ZRDHTMLContent"); //No I18N
            html.set(1, layoutRow.get(1));
            html.set(2, xssUtil.filterXSS(dashRow.getString(ZDBDashboardConstants.HTML_CONTENT)));
            dashConfig.addRow(html);
        }
    }

    /** The value of a property of a layout row among the rows being saved, or defaultValue. */
    public static String getZRDViewPropValueForRow(Row layoutRow, DataObject dashConfig, String propName, String defaultValue) throws Exception {
        Object configId = layoutRow.get(1);
        for (Iterator<Row> props = dashConfig.getRows("ZRDViewProp"); props.hasNext();) { //No I18N
            Row prop = props.next();
            if (configId.equals(prop.get(1)) && propName.equals(prop.get(2))) {
                return (String) prop.get(3);
            }
        }
        return defaultValue;
    }

    /** The dashboard's user filters (its ZAVMFilters rows) as JSON, in the order of their position (column 12). */
    public static ArrayList<JSONObject> getUFConfig(DashboardViewConfig dashboardViewConfig, ZDBRequest request) throws Exception {
        List<Row> filters = new ArrayList<Row>();
        DataObject vmfDo = dashboardViewConfig.getVMFDo(request);
        if (vmfDo.containsTable("ZAVMFilters")) { //No I18N
            for (Iterator<Row> rows = vmfDo.getRows("ZAVMFilters"); rows.hasNext();) { //No I18N
                filters.add(rows.next());
            }
        }
        filters.sort(java.util.Comparator.comparingInt((Row row) -> row.get(12) == null ? Integer.MAX_VALUE : ((Number) row.get(12)).intValue()));
        ArrayList<JSONObject> ufConfig = new ArrayList<JSONObject>();
        for (Row filter : filters) {
            ufConfig.add(filter.getAsJSON());
        }
        return ufConfig;
    }

    /** The settings that the save request sends (its "settings" element), null when it has none. */
    public static JSONObject getsettingsJSON(Document document) {
        return getJSONOfElement(document, ZDBDashboardConstants.SETTINGS_ID);
    }

    /** Some view of the dashboard joins its tables in more than one way (its object row is flagged IS_MULT_PATH). */
    public static boolean isCircularModelForExport(DashboardViewConfig dashboardViewConfig, ZDBRequest request) throws Exception {
        List<Long> viewIds = dashboardViewConfig.getAllInnerViews_new();
        if (viewIds.isEmpty()) {
            return false;
        }
        Criteria cr = new Criteria(new Column("ZDBDBObject", "ID"), viewIds.toArray(), 8); //No I18N
        cr = cr.and(new Criteria(new Column("ZDBDBObject", "IS_MULT_PATH"), Boolean.TRUE, 0)); //No I18N
        return !DataAccess.get("ZDBDBObject", cr).isEmpty(); //No I18N
    }

    /** The dashboard is kept in the layout model: the model is on for its database and the dashboard was saved in it. */
    public static boolean isNewDashboard(DashboardViewConfig dvc, ZDBRequest request) throws Exception {
        return isNewDashboardPropEnabled(dvc.getDBID(), request) && dvc.isNewDashboardEdited();
    }

    /** The dashboard was saved in the layout model: the dashboard controller marked it with the property ZRDashboardSaved. */
    public static boolean isNewDashboardEdited(DashboardViewConfig dashboardViewConfig) throws Exception {
        Criteria cr = new Criteria(new Column("ZDBDBObjectProps", "OBJID"), dashboardViewConfig.viewId, 0); //No I18N
        cr = cr.and(new Criteria(new Column("ZDBDBObjectProps", "PROPKEY"), "ZRDashboardSaved", 0)); //No I18N
        return !DataAccess.get("ZDBDBObjectProps", cr).isEmpty(); //No I18N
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
     * gone or was trashed) and, for text, its HTML. The page's entries also carry the image URL prefix.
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
                Object[] det = "DELETED".equals(row.get(4)) ? null : ZDBDataAPI.getViewDetailsForGridWOE(viewId); //No I18N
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

    /**
     * The dashboard's user filters must each be on a column that some view of the dashboard (or a
     * report level mapping) accepts and that the user may see; else the save is refused.
     */
    public static void validateDashUF_new(DataObject ufConfig, DataObject rptLvlMapConfig, DataObject enabledUFConfig, ZDBRequest request, boolean newDashboard) throws Exception {
        Map<String, Map> dashUfValidMap = ZDBDashBoardUFUtil.validateNGetDashUFMap_new(ufConfig, rptLvlMapConfig, enabledUFConfig, request, newDashboard);
        for (Map validity : dashUfValidMap.values()) {
            if (!Boolean.TRUE.equals(validity.get("IS_VALID_COL")) || !Boolean.TRUE.equals(validity.get("IS_AUTHORISED_COL"))) { //No I18N
                throw new ZDBException(ZDBDashboardErrorCodes.INVALID_UF_FOUND, null, null);
            }
        }
    }

    /**
     * The request attributes that the dashboard's response reads: the dashboard the views are
     * shown in (__REQ_CONOBJID) and whether its user filters may load ahead (CANPRELOAD: it has
     * some).
     */
    public static void setRequiredAttributes(ZDBRequestHttpImpl request, DashboardViewConfig dashboardViewConfig, Long dashboardId, Long dbId, boolean isSlideshow) throws Exception {
        request.setAttribute("__REQ_CONOBJID", dashboardId); //No I18N
        request.setAttribute("CANPRELOAD", dashboardViewConfig.getVMFDo(request).containsTable("ZAVMFilters")); //No I18N
    }

}
