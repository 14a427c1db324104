package com.adventnet.zoho.db.dashboard;

public class ZDBDashboardElement {
    public long getColSpan() {
        throw new UnsupportedOperationException("ZDBDashboardElement.getColSpan not written yet");
    }

    public double getColWidth() {
        throw new UnsupportedOperationException("ZDBDashboardElement.getColWidth not written yet");
    }

    public String getDesc() {
        throw new UnsupportedOperationException("ZDBDashboardElement.getDesc not written yet");
    }

    public String getHTMLText() {
        throw new UnsupportedOperationException("ZDBDashboardElement.getHTMLText not written yet");
    }

    public Object getInnerColWidth() {
        throw new UnsupportedOperationException("ZDBDashboardElement.getInnerColWidth not written yet");
    }

    public String getTitle() {
        throw new UnsupportedOperationException("ZDBDashboardElement.getTitle not written yet");
    }

    public String getType() {
        throw new UnsupportedOperationException("ZDBDashboardElement.getType not written yet");
    }

    public Long getViewId() {
        throw new UnsupportedOperationException("ZDBDashboardElement.getViewId not written yet");
    }

    public String getViewType() {
        throw new UnsupportedOperationException("ZDBDashboardElement.getViewType not written yet");
    }

    public String getWidth() {
        throw new UnsupportedOperationException("ZDBDashboardElement.getWidth not written yet");
    }

    public Object isApplyDashGlobalFilters() {
        throw new UnsupportedOperationException("ZDBDashboardElement.isApplyDashGlobalFilters not written yet");
    }

    public boolean isCollapseLegend() {
        throw new UnsupportedOperationException("ZDBDashboardElement.isCollapseLegend not written yet");
    }

    public boolean isDeleted() {
        throw new UnsupportedOperationException("ZDBDashboardElement.isDeleted not written yet");
    }

    public boolean isHTMLType() {
        throw new UnsupportedOperationException("ZDBDashboardElement.isHTMLType not written yet");
    }

    public boolean isLastInnerRowView() {
        throw new UnsupportedOperationException("ZDBDashboardElement.isLastInnerRowView not written yet");
    }

    public boolean isNull() {
        throw new UnsupportedOperationException("ZDBDashboardElement.isNull not written yet");
    }

    public boolean isShowDesc() {
        throw new UnsupportedOperationException("ZDBDashboardElement.isShowDesc not written yet");
    }

    public boolean isShowTitle() {
        throw new UnsupportedOperationException("ZDBDashboardElement.isShowTitle not written yet");
    }

    public Object isUseAsFilter() {
        throw new UnsupportedOperationException("ZDBDashboardElement.isUseAsFilter not written yet");
    }

    public boolean isViewType() {
        throw new UnsupportedOperationException("ZDBDashboardElement.isViewType not written yet");
    }

    public String saveImgsAndGetLocalHTMLText(Long id, Long id1, String name, String name3) {
        throw new UnsupportedOperationException("ZDBDashboardElement.saveImgsAndGetLocalHTMLText not written yet");
    }
}
