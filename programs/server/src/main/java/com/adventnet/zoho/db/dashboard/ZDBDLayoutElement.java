package com.adventnet.zoho.db.dashboard;

import com.adventnet.zoho.db.common.ZDBRequest;
import org.json.JSONObject;

/**
 * One element of a dashboard's layout (see ZDBDashboardUtils.getLayoutConfig): a view, a widget
 * or an HTML text. Its JSON: configId, dashboardId, type (VIEW, WIDGET, HTML…), viewId (text),
 * viewType, title, desc, width, height, deleted, useAsFilter, applyDashGlobalFilters,
 * collapseLegend, legendPos, tlColumnMapping, showVMFilter, content (the HTML of a text element).
 */
public class ZDBDLayoutElement implements ZDBDElement {
    private final JSONObject json;

    public ZDBDLayoutElement(JSONObject json) {
        this.json = json;
    }

    public Long getConfigId() {
        return json.has("configId") ? Long.valueOf(json.get("configId").toString()) : null; // No I18N
    }

    public Long getDashboardId() {
        return json.has("dashboardId") ? Long.valueOf(json.get("dashboardId").toString()) : null; // No I18N
    }

    public String getDesc() {
        return json.optString("desc", null);
    }

    public int getHeight() {
        return json.optInt("height", 0);
    }

    /** The legend's place for the chart: DEF means AUTO, NONE hides it. */
    public String getLegendPos(ZDBRequest request) {
        String pos = json.optString("legendPos", "DEF"); // No I18N
        return "DEF".equals(pos) ? "AUTO" : pos; // No I18N
    }

    public String getTitle() {
        return json.optString("title", null);
    }

    public String getType() {
        return json.optString("type", null);
    }

    public Long getViewId() {
        String id = json.optString("viewId", null);
        return id == null || id.length() == 0 ? null : Long.valueOf(id);
    }

    public String getViewType() {
        return json.optString("viewType", null);
    }

    public int getWidth() {
        return json.optInt("width", 0);
    }

    public Long getTLColumnMapping() {
        return json.has("tlColumnMapping") && !json.isNull("tlColumnMapping") ? json.optLong("tlColumnMapping") : null; // No I18N
    }

    public boolean isShowVMFilter() {
        return json.optBoolean("showVMFilter", true); // No I18N
    }

    public boolean isApplyDashGlobalFilters() {
        return json.optBoolean("applyDashGlobalFilters", true);
    }

    public boolean isCollapseLegend() {
        return json.optBoolean("collapseLegend", false);
    }

    public boolean isDeleted() {
        return json.optBoolean("deleted", false);
    }

    public boolean isHTMLType() {
        return "HTML".equalsIgnoreCase(getType()); // No I18N
    }

    public boolean isUseAsFilter() {
        return json.optBoolean("useAsFilter", false);
    }

    /** An element that shows a view (or widget) that is still there. */
    public boolean isViewType() {
        return getViewId() != null && !isDeleted() && !isHTMLType();
    }

    /** The HTML of a text element with its images saved in the export's folder (see ZDBDashboardHTMLImages). */
    public String saveImgsAndGetLocalHTMLText(Long dbId, Long dashViewId, String folderName, String expType) {
        return ZDBDashboardHTMLImages.localize(json.optString("content", ""), dbId, dashViewId, folderName, expType);
    }
}
