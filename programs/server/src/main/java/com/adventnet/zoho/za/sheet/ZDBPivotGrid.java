package com.adventnet.zoho.za.sheet;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.grid.ZDBDataSetModel;

/** The pivot sheet: the pivot component's rows and its header rows above the value columns. */
public class ZDBPivotGrid extends ZDBAnalysisGrid
{
    public ZDBPivotGrid(String gridVarName, String gridId, ZASheetViewConfig vc, String gridType, String parentViewType, ZDBRequest req) throws Exception
    {
        super(gridVarName, gridId, vc, gridType, parentViewType, req);
    }

    public void setPivot(PivotComponent pivot)
    {
        this.pivot = pivot;
    }

    @Override
    protected ZDBDataSetModel buildModel() throws Exception
    {
        if (pivot == null)
        {
            boolean isSnapshot = req.getAttribute("ISSNAPSHOT") != null && (Boolean) req.getAttribute("ISSNAPSHOT");
            pivot = new PivotComponent(svc.ctx, svc.zaData, isSnapshot);
        }
        xHeaderModel = pivot.xHeaderModel;
        displayGrouping = pivot.displayGrouping;
        ZDBDataSetModel model = pivot.getPivotModel();
        return model != null ? model : new ZDBDataSetModel(vc.viewCols, vcOpCodes);
    }
}
