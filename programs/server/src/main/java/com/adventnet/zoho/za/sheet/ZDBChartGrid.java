package com.adventnet.zoho.za.sheet;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.grid.ZDBDataSetModel;

/** The analysis sheet of a chart: the chart's data as a table, one column per view column instance. */
public class ZDBChartGrid extends ZDBAnalysisGrid
{
    public ZDBChartGrid(String gridVarName, String gridId, ZASheetViewConfig vc, String gridType, String parentViewType, ZDBRequest req) throws Exception
    {
        super(gridVarName, gridId, vc, gridType, parentViewType, req);
    }

    @Override
    protected ZDBDataSetModel buildModel() throws Exception
    {
        ChartTableViewComponent comp;
        if (svc.zaGridComp instanceof ChartTableViewComponent)
        {
            comp = (ChartTableViewComponent) svc.zaGridComp;
        }
        else
        {
            comp = new ChartTableViewComponent();
            comp.init(svc.ctx);
        }
        comp.getData();
        return toModel(comp.data, comp.getDataColPos());
    }
}
