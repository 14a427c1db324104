package com.adventnet.zoho.za.sheet;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.grid.ZDBDataSetModel;

/** The summary sheet: its group columns, then its summary columns, from the summary component. */
public class ZDBSummaryGrid extends ZDBAnalysisGrid
{
    private SummaryComponent summaryComp;

    public ZDBSummaryGrid(String gridVarName, String gridId, ZASheetViewConfig vc, String gridType, String parentViewType, ZDBRequest req) throws Exception
    {
        super(gridVarName, gridId, vc, gridType, parentViewType, req);
    }

    public void setSummaryComp(SummaryComponent summaryComp)
    {
        this.summaryComp = summaryComp;
    }

    @Override
    protected ZDBDataSetModel buildModel() throws Exception
    {
        SummaryComponent comp = summaryComp;
        if (comp == null)
        {
            comp = new SummaryComponent();
            comp.init(svc.ctx);
            summaryComp = comp;
        }
        comp.getData();
        ZDBDataSetModel model = toModel(comp.data, comp.getDataColPos());
        model.setViewType(vc);
        return model;
    }
}
