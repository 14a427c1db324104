package com.adventnet.zoho.db.dashboard.widget;

import org.json.JSONObject;

public class WidgetData {
    public String widgetFontColor;

    public String bgColor;

    public String formatLabelForWidgetChartExport() {
        throw new UnsupportedOperationException("WidgetData.formatLabelForWidgetChartExport not written yet");
    }

    public JSONObject getDataForExport() {
        throw new UnsupportedOperationException("WidgetData.getDataForExport not written yet");
    }

    public JSONObject getExportJSON() {
        throw new UnsupportedOperationException("WidgetData.getExportJSON not written yet");
    }

    public int getLayout() {
        throw new UnsupportedOperationException("WidgetData.getLayout not written yet");
    }

    public JSONObject getWidgetConfig(String name) {
        throw new UnsupportedOperationException("WidgetData.getWidgetConfig not written yet");
    }

    public boolean isD3Charts() {
        throw new UnsupportedOperationException("WidgetData.isD3Charts not written yet");
    }

    public boolean isKPILayout() {
        throw new UnsupportedOperationException("WidgetData.isKPILayout not written yet");
    }

    public boolean showKPISymbol() {
        throw new UnsupportedOperationException("WidgetData.showKPISymbol not written yet");
    }
}
