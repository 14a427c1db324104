package com.adventnet.zoho.za.sheet;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.grid.ZDBDataSetModel;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

/**
 * The underlying data of a chart, pivot or summary: the rows of its tables behind a point, read
 * a page at a time through the queries the sheet's config holds (criteria: the point's criteria).
 */
public class ZDBVUDGrid extends ZDBAnalysisGrid
{
    /** The criteria of the point whose rows are shown. */
    public String criteria;

    public ZDBVUDGrid(String gridVarName, String gridId, ZASheetViewConfig vc, String gridType, String parentViewType, String criteria, ZDBRequest req) throws Exception
    {
        super(gridVarName, gridId, vc, gridType, parentViewType, req);
        this.criteria = criteria;
    }

    @Override
    protected boolean pagedModel()
    {
        return true;
    }

    @Override
    protected ZDBDataSetModel buildModel() throws Exception
    {
        ZDBDataSetModel model = new ZDBDataSetModel(vc.viewCols, vcOpCodes);
        model.setZDBReq(req);
        RptSQLAdapter adapter = new RptSQLAdapter(vc.getDBID());
        SQLQueryAPI.updateDataSetModel(model, svc.getDataSql(), null, adapter);
        int start = Math.max(startIndex, 1);
        model.setStartIndex(start);
        model.setEndIndex(start + model.getRowCount() - 1);
        int total = model.getRowCount() + start - 1;
        if (svc.getCountSql() != null && (fetchTotalCount || (fetchSize > 0 && model.getRowCount() == fetchSize)))
        {
            Object count = SQLQueryAPI.getFirstValue(svc.getCountSql(), adapter);
            total = ((Number) count).intValue();
        }
        model.setTotalRecordsCount(total);
        return model;
    }
}
