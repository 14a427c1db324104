package com.adventnet.zoho.za.sheet;

import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.common.SQLQueryContext;
import com.adventnet.zoho.db.report.ReportViewConfig;
import com.adventnet.zoho.za.ChartContext;

import javax.swing.table.DefaultTableModel;

/**
 * The configuration of a grid built from an analysis view's definition rather than from stored
 * columns: the analysis, summary or pivot sheet of a chart, or the underlying data (VUD) of a
 * chart's point. Its columns come from the component that lays the sheet out (or from the
 * underlying tables); such a grid has no report functions. An underlying-data grid reads its rows
 * through a flat query (flatQC), cut to the page by constructQuery.
 */
public class ZASheetViewConfig extends ReportViewConfig
{
    public boolean isPivot;
    public boolean isSummary;
    public ZAGridComponent zaGridComp;
    public DataObject zaData;
    public ChartContext ctx;
    /** AnalysisSheet, SummarySheet, PivotSheet or VUDSheet. */
    public String gridType;
    public int[] vcOpcodes;
    /** The flat query of the underlying rows (underlying-data grids). */
    public SQLQueryContext flatQC;
    private String dataSql;
    private String countSql;

    public ZASheetViewConfig()
    {
        functions = new DefaultTableModel();
    }

    /** The page of the flat query (rows startIndex to startIndex + fetchSize - 1; all for a size below 1) and its row count. */
    public void constructQuery(SQLQueryContext qc, int startIndex, int fetchSize, boolean fetchTotalCount) throws Exception
    {
        String sql = qc.getSQLQuery(null, false);
        if (fetchSize > 0)
        {
            sql = sql + " limit " + fetchSize + " offset " + (Math.max(startIndex, 1) - 1); // No I18N
        }
        setQueries(sql, qc.getSQLQuery(null, true));
    }

    /** The queries of the page of rows and of their count. */
    public void setQueries(String dataSql, String countSql)
    {
        this.dataSql = dataSql;
        this.countSql = countSql;
    }

    public String getDataSql()
    {
        return dataSql;
    }

    public String getCountSql()
    {
        return countSql;
    }
}
