package com.adventnet.zoho.za.sheet;

import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.grid.ZDBDataSetModel;
import com.adventnet.zoho.db.report.ZDBReportGrid;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid of a sheet built from an analysis view (see ZASheetViewConfig): grouped like a report,
 * its rows from the sheet's component. A subclass builds the model of all rows; this class shows
 * the page asked for.
 */
public abstract class ZDBAnalysisGrid extends ZDBReportGrid
{
    public ZASheetViewConfig svc;
    /** AnalysisSheet, SummarySheet, PivotSheet or VUDSheet. */
    public String gridType;
    /** The type of the view the sheet is of (Pivot, SummaryView, AnalysisView, WIDGET or view). */
    public String parentViewType;

    public ZDBAnalysisGrid(String gridVarName, String gridId, ZASheetViewConfig vc, String gridType, String parentViewType, ZDBRequest req) throws Exception
    {
        super(gridVarName, gridId, vc, req);
        this.svc = vc;
        this.gridType = gridType;
        this.parentViewType = parentViewType;
    }

    /** The model of the sheet's rows: all of them, or (pagedModel) only those of the page. */
    protected abstract ZDBDataSetModel buildModel() throws Exception;

    /** Whether buildModel gives only the rows of the page (with the total count set) rather than all rows. */
    protected boolean pagedModel()
    {
        return false;
    }

    @Override
    public void populateDataModel(boolean updateModel) throws Exception
    {
        ZDBDataSetModel model = buildModel();
        model.setZDBReq(req);
        if (pagedModel())
        {
            setDataModel(model);
        }
        else
        {
            int total = model.getRowCount();
            int from = Math.min(Math.max(startIndex, 1) - 1, total);
            int to = fetchSize > 0 ? Math.min(from + fetchSize, total) : total;
            model.setTotalRecordsCount(total);
            model.setStartIndex(from + 1);
            model.setEndIndex(to);
            tableData = model;
            realStartIndex = from;
            realEndIndex = to;
        }
        if (updateModel)
        {
            updateTableModel();
        }
    }

    /** The model of rows given as arrays in the order of the sheet's columns. */
    protected ZDBDataSetModel toModel(List<Object[]> rows, int[] colPos) throws Exception
    {
        ZDBDataSetModel model = new ZDBDataSetModel(vc.viewCols, vcOpCodes != null ? vcOpCodes : svc.vcOpcodes);
        int n = vc.viewCols.size();
        List<Long> vcInstIds = new ArrayList<Long>();
        for (int i = 0; svc.ctx != null && i < n; i++)
        {
            Row vcRow = svc.ctx.getInstanceByIndex(colPos != null && i < colPos.length ? colPos[i] : i);
            vcInstIds.add(vcRow == null ? null : (Long) vcRow.get(1));
        }
        model.setVColsVsVCInst(vcInstIds);
        for (Object[] row : rows)
        {
            Object[] cells = new Object[n];
            for (int i = 0; i < n; i++)
            {
                int pos = colPos != null && i < colPos.length ? colPos[i] : i;
                cells[i] = pos >= 0 && pos < row.length ? row[pos] : null;
            }
            model.addRow(model.getRowData(cells, n));
        }
        return model;
    }
}
