package com.adventnet.zoho.db.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;

public class ZDBDashboardUtil {
    /**
     * The layout element of the dashboard that shows the view: the request's CONFIGID, else the
     * first layout row of the view; null when the dashboard does not show it.
     */
    public static Long checkNGetConfigIdFromRequest(ZDBRequest request, Long viewId, DashboardViewConfig dashboardViewConfig) throws Exception {
        Long configId = request.getOptionalLongParam("CONFIGID"); //No I18N
        if (configId != null) {
            return configId;
        }
        for (Row row : dashboardViewConfig.getAllInnerRows()) {
            if (viewId.equals(row.get(3))) {
                return (Long) row.get(1);
            }
        }
        return null;
    }

    public static void convertDashConfig(DashboardViewConfig dashboardViewConfig, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDashboardUtil.convertDashConfig not written yet");
    }

    public static void convertDashConfigFromLayoutForExport(DashboardViewConfig dashboardViewConfig, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDashboardUtil.convertDashConfigFromLayoutForExport not written yet");
    }

    /** The tables that the views of the dashboard read, with those related to them. */
    public static Set<Long> getAllRelatedTableObjIds(Long dashboardId, ZDBRequest request) throws Exception {
        DashboardViewConfig dvc = (DashboardViewConfig) ZDBCacheAPI.getConfig(dashboardId, request);
        Set<Long> ids = new HashSet<Long>();
        for (Long viewId : dvc.getAllInnerViews(request)) {
            ids.addAll(ZDBCacheAPI.getConfig(viewId, request).getAllRelatedTableObjIds(request));
        }
        return ids;
    }

    /**
     * The key/value rows of a dashboard's theme (ZDBDashboardCSS) or settings (its dash.* rows of
     * ZDBDBObjectProps) as one JSON object; the key is column 2 of each row and the value column 3.
     */
    public static JSONObject convertThemeorSettingsConfig(DataObject dataObject, boolean isTheme) throws Exception {
        JSONObject config = new JSONObject();
        String table = isTheme ? "ZDBDashboardCSS" : "ZDBDBObjectProps"; //No I18N
        for (Iterator<Row> rows = dataObject.getRows(table); rows.hasNext();) {
            Row row = rows.next();
            config.put((String) row.get(2), row.get(3));
        }
        return config;
    }

    /** A setting of the dashboard (a dash.* key), or defaultValue when it was never set. */
    public static Object getDashboardSettingPropValue(Long dashboardId, String key, Object defaultValue, ZDBRequest request) throws Exception {
        JSONObject settings = ((DashboardViewConfig) ZDBCacheAPI.getConfig(dashboardId, request)).getdashSettingsConfig();
        return settings.has(key) ? settings.get(key) : defaultValue;
    }

    public static boolean isAllViewsFullWidth(DashboardViewConfig dashboardViewConfig, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDashboardUtil.isAllViewsFullWidth not written yet");
    }

    /** Tables, tabular views, reports and query tables are shown as grids. */
    public static boolean isGridView(int viewType) {
        return viewType == 0 || viewType == 1 || viewType == 5 || viewType == 6;
    }

    /**
     * After views are trashed (objIdStr: their ids, comma separated), the layout elements of the
     * dashboards that show them are marked DELETED, as the dashboards then show them.
     */
    public static void updateDashboardsIfNeeded(String objIdStr) throws Exception {
        List<Long> objIds = new ArrayList<Long>();
        for (String id : objIdStr.split(",")) {
            if (id.trim().length() > 0) {
                objIds.add(Long.valueOf(id.trim()));
            }
        }
        if (objIds.isEmpty()) {
            return;
        }
        UpdateQuery update = new UpdateQueryImpl("ZRDashboardLayout"); //No I18N
        update.setUpdateColumn("TYPE", "DELETED"); //No I18N
        update.setCriteria(new Criteria(new Column("ZRDashboardLayout", 3), objIds.toArray(), 8)); //No I18N
        DataAccess.update(update);
    }
}
