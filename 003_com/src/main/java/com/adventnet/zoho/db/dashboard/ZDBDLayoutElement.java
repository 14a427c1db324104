package com.adventnet.zoho.db.dashboard;

import com.adventnet.zoho.db.common.ZDBRequest;
import org.json.JSONObject;

public class ZDBDLayoutElement {
    public ZDBDLayoutElement(JSONObject json) {
        throw new UnsupportedOperationException("ZDBDLayoutElement constructor not written yet");
    }

    public Object getConfigId() {
        throw new UnsupportedOperationException("ZDBDLayoutElement.getConfigId not written yet");
    }

    public Object getDashboardId() {
        throw new UnsupportedOperationException("ZDBDLayoutElement.getDashboardId not written yet");
    }

    public Object getDesc() {
        throw new UnsupportedOperationException("ZDBDLayoutElement.getDesc not written yet");
    }

    public int getHeight() {
        throw new UnsupportedOperationException("ZDBDLayoutElement.getHeight not written yet");
    }

    public String getLegendPos(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDLayoutElement.getLegendPos not written yet");
    }

    public String getTitle() {
        throw new UnsupportedOperationException("ZDBDLayoutElement.getTitle not written yet");
    }

    public String getType() {
        throw new UnsupportedOperationException("ZDBDLayoutElement.getType not written yet");
    }

    public Long getViewId() {
        throw new UnsupportedOperationException("ZDBDLayoutElement.getViewId not written yet");
    }

    public String getViewType() {
        throw new UnsupportedOperationException("ZDBDLayoutElement.getViewType not written yet");
    }

    public int getWidth() {
        throw new UnsupportedOperationException("ZDBDLayoutElement.getWidth not written yet");
    }

    public Object isApplyDashGlobalFilters() {
        throw new UnsupportedOperationException("ZDBDLayoutElement.isApplyDashGlobalFilters not written yet");
    }

    public boolean isCollapseLegend() {
        throw new UnsupportedOperationException("ZDBDLayoutElement.isCollapseLegend not written yet");
    }

    public boolean isDeleted() {
        throw new UnsupportedOperationException("ZDBDLayoutElement.isDeleted not written yet");
    }

    public boolean isHTMLType() {
        throw new UnsupportedOperationException("ZDBDLayoutElement.isHTMLType not written yet");
    }

    public Object isUseAsFilter() {
        throw new UnsupportedOperationException("ZDBDLayoutElement.isUseAsFilter not written yet");
    }

    public boolean isViewType() {
        throw new UnsupportedOperationException("ZDBDLayoutElement.isViewType not written yet");
    }

    public String saveImgsAndGetLocalHTMLText(Long id, Long id1, String name, String name3) {
        throw new UnsupportedOperationException("ZDBDLayoutElement.saveImgsAndGetLocalHTMLText not written yet");
    }
}
