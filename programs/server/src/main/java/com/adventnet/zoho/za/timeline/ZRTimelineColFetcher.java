package com.adventnet.zoho.za.timeline;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.za.ViewConfigUtil;

/** Finds the date column of a report that a dashboard's timeline filters, and the criteria row for it. */
public class ZRTimelineColFetcher
{
    private final Long viewId;
    private final ZDBRequest req;
    private final DataObject dao;

    public ZRTimelineColFetcher(Long viewId, ZDBRequest req, DataObject dao)
    {
        this.viewId = viewId;
        this.req = req;
        this.dao = dao;
    }

    /**
     * A new criteria row of the view (1 id, 2 view, 3 column) on its timeline date column: the
     * mapped column when the dashboard maps one, else the one the timeline's preferences find;
     * null when the report has no timeline or no date column.
     */
    public Row getCrRowForAssDtCol(Long tlcolMapId, Long viewId, DataObject dao, Long dbId, ZDBRequest req, boolean isNewView) throws Exception
    {
        Row tlRow = dao.getRow("ZRTimelineDet");
        if (tlRow == null)
        {
            return null;
        }
        Long colId = tlcolMapId;
        if (colId == null)
        {
            Object[] dtCol = ViewConfigUtil.getTimelineColumn(req, new ZRTimelineCompDet(tlRow), dao, dbId, getReportType(viewId, dao, req, isNewView));
            colId = dtCol == null ? null : (Long) dtCol[0];
        }
        if (colId == null)
        {
            return null;
        }
        Row crRow = new Row("ZACriteria");
        crRow.set(2, viewId);
        crRow.set(3, colId);
        crRow.set(8, false);
        return crRow;
    }

    private static Integer getReportType(Long viewId, DataObject dao, ZDBRequest req, boolean isNewView) throws Exception
    {
        Row obj = dao.getRow("ZDBDBObject");
        if (obj != null && obj.get("TYPE") != null)
        {
            return ((Number) obj.get("TYPE")).intValue();
        }
        if (!isNewView && !ViewConfig.isNew(viewId))
        {
            return ZDBCacheAPI.getConfig(viewId, req).getViewType();
        }
        return 2;
    }
}
