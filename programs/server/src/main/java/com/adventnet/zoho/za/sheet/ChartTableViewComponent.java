package com.adventnet.zoho.za.sheet;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAConstants;
import com.adventnet.zoho.za.ZAQueryUtil;
import com.zoho.reports.analytics.query.model.ZADataProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableModel;

/**
 * The analysis sheet of a chart: the chart's query result as a table with one column per view
 * column instance, in the config's order. selRows gives, per sheet column, the position of its
 * instance among the config's ZAViewColInst rows; the rows of a page are read by getData.
 */
public class ChartTableViewComponent implements ZAGridComponent, ZAConstants
{
    protected ChartContext ctx;
    protected DataObject ipData;
    protected int[] selRows;
    protected ArrayList<Object[]> viewCols;
    protected int[] vcOpCodes;
    /** The rows getData read, as the query gives them. */
    List<Object[]> data = new ArrayList<Object[]>();

    @Override
    public void init(ChartContext ctx) throws Exception
    {
        this.ctx = ctx;
        this.ipData = ctx.getZAConfig();
        ctx.updateReportInfo();
        List<Integer> positions = new ArrayList<Integer>();
        Iterator<Row> it = ipData.getRows("ZAViewColInst");
        for (int i = 0; it.hasNext(); i++)
        {
            it.next();
            positions.add(i);
        }
        selRows = new int[positions.size()];
        for (int i = 0; i < selRows.length; i++)
        {
            selRows[i] = positions.get(i);
        }
        getViewCols();
    }

    /** Asks the chart's query for the rows startIdx to startIdx + fetchLength - 1 only. */
    @Override
    public void setLimit(int startIdx, int fetchLength) throws Exception
    {
        ctx.setLimitVal(startIdx, fetchLength);
    }

    /** Runs the chart's query and keeps its rows. */
    @Override
    public void getData() throws Exception
    {
        ZADataProcessor.getQueryResult(ctx);
        List<Object[]> rows = ctx.getDataProvider().getDataList();
        data = rows == null ? new ArrayList<Object[]>() : rows;
    }

    /** [0] the chart's query, [1] the position in its result of each sheet column (by sheet column index). */
    @Override
    public Object[] getQueryAndSelColIndexMap() throws Exception
    {
        Map<Integer, Integer> colIndex = new HashMap<Integer, Integer>();
        int[] pos = getDataColPos();
        for (int i = 0; i < pos.length; i++)
        {
            colIndex.put(i, pos[i]);
        }
        return new Object[] {ctx.getChartQuery(), colIndex};
    }

    /** The position in a result row of each sheet column's instance; -1 when the query does not select it. */
    @Override
    public int[] getDataColPos()
    {
        List<Row> rows = new ArrayList<Row>();
        try
        {
            Iterator<Row> it = ipData.getRows("ZAViewColInst");
            while (it.hasNext())
            {
                rows.add(it.next());
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
        int[] pos = new int[selRows.length];
        for (int i = 0; i < selRows.length; i++)
        {
            pos[i] = ctx.getIndexByInstance(rows.get(selRows[i]));
        }
        return pos;
    }

    @Override
    public ArrayList<Object[]> getViewCols() throws Exception
    {
        if (viewCols == null)
        {
            // each column is named as the chart names its field (its label, else the source column's name), as the summary sheet's are
            viewCols = new ArrayList<Object[]>();
            List<?> names = (List<?>) ctx.getFromContext(SRC_COLNAMES);
            TableModel metaModel = ZAQueryUtil.getZDBMetaModel(ipData, ctx);
            Map<Object, Integer> colIDVsRowPos = (Map<Object, Integer>) ctx.getFromContext("403_COLID");
            List<Integer> opCodes = new ArrayList<Integer>();
            Iterator<Row> it = ipData.getRows("ZAViewColInst");
            for (int i = 0; it.hasNext(); i++)
            {
                Row row = it.next();
                String label = row.get(16) != null ? (String) row.get(16) : (String) names.get(selRows[i]);
                viewCols.add(SheetViewController.getViewColRow(row, metaModel, colIDVsRowPos, i, label, false, true, null, ctx));
                opCodes.add(row.get(4).hashCode());
            }
            vcOpCodes = opCodes.stream().mapToInt(Integer::intValue).toArray();
        }
        return viewCols;
    }

    @Override
    public int[] getVCOpcodes()
    {
        return vcOpCodes;
    }
}
