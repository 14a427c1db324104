package com.adventnet.zoho.db.data;

import com.adventnet.zoho.db.common.SQLQueryContext;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.grid.ZDBCell;
import com.adventnet.zoho.db.grid.ZDBDataSetModel;
import com.adventnet.zoho.db.grid.ZDBGrid;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;

/**
 * The grid of a table or a tabular view: a page of the rows of the view's query, with the
 * filters of the request and the criteria the view is shared with.
 */
public class ZDBTableGrid extends ZDBGrid {
    /** The simple (column value) filters of the request. */
    public ArrayList simpleFilters = new ArrayList();

    /** A filter written as SQL criteria, from the request. */
    public String complexFilterWhereStr;

    /** The criteria the view is shared to the user with. */
    public String filterCriteria;

    /** The criteria of the dashboard's user filters. */
    public String vmFilterCriteria;

    public ZDBTableGrid(String gridVarName, String gridId, ViewConfig config, ZDBRequest request) {
        super(gridVarName, gridId, request);
        this.vc = config;
    }

    /** Reads the page of rows (with the total count when asked for) into tableData. */
    @Override
    public void populateDataModel(boolean updateModel) throws Exception {
        SQLQueryContext qc = ZDBDataAPI.getSQLForView((String) vc.viewDet[0], vc, req);
        String filterWhere = ZDBDataAPI.getFilterWhere(this);
        String sql = qc.getSQLQuery(filterWhere, false);
        if (fetchSize > 0) {
            sql = sql + " limit " + fetchSize + " offset " + (startIndex - 1); // No I18N
        }
        ZDBDataSetModel model = new ZDBDataSetModel(vc.viewCols, vcOpCodes);
        model.setZDBReq(req);
        SQLQueryAPI.updateDataSetModel(model, sql, null, new RptSQLAdapter(vc.getDBID()));
        model.setStartIndex(startIndex);
        model.setEndIndex(startIndex + model.getRowCount() - 1);
        int total = model.getRowCount() + startIndex - 1;
        if (fetchTotalCount || (fetchSize > 0 && model.getRowCount() == fetchSize)) {
            Object count = SQLQueryAPI.getFirstValue(qc.getSQLQuery(filterWhere, true), new RptSQLAdapter(vc.getDBID()));
            total = ((Number) count).intValue();
        }
        model.setTotalRecordsCount(total);
        setDataModel(model);
        if (updateModel) {
            updateTableModel();
        }
    }

    @Override
    public void updateTableModel() throws Exception {
        if (tableData.getRowCount() == 0) {
            return;
        }
        groupRows();
        setGroupCount();
    }

    /** Marks the groups of the grouped columns; a plain table view has none. */
    public void groupRows() {
    }

    /** Counts the groups that end on this page in the first grouped column. */
    public void setGroupCount() {
        groupCount = 0;
        for (int c = 0; c < vc.viewCols.size(); c++) {
            if (vc.viewCols.get(c)[16] != null && (Boolean) vc.viewCols.get(c)[16]) {
                for (int r = realStartIndex; r < realEndIndex; r++) {
                    Object cell = tableData.getValueAt(r, c);
                    if (cell instanceof ZDBCell && ((ZDBCell) cell).isGroupEnd()) {
                        groupCount++;
                    }
                }
                return;
            }
        }
    }
}
