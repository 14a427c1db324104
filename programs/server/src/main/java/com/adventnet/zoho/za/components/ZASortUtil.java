package com.adventnet.zoho.za.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAChartSortDetails;
import com.adventnet.zoho.za.ZADataConstants;
import com.adventnet.zoho.za.sheet.PivotUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Sorting of charts, summaries and pivots: the category the chart sorts, and the sort that a
 * ranking filter (top or bottom N of a measure) brings with it.
 * <p>
 * A sort is a ZAVCIProp row of the view column instance (1 instance id, 2 sort type, 3 the pivot's
 * sort criteria); the stored sort types are 0 none, 1 ascending, 2 descending, 3 custom order. A
 * ranking filter is a ZACriteria row (1 id, 3 column, 6 criteria) with its ZACriteriaRankingDetails
 * row (2 criteria id, 3 measure column, 4 measure function); criteria text starting with "bottom"
 * keeps the lowest values, any other the highest.
 */
public class ZASortUtil implements ZADataConstants
{
    static final int ASCENDING = 1;
    static final int DESCENDING = 2;

    /** Sorting by a ranking filter's measure is on unless the setting turns it off. */
    public static boolean isSortOnFilterEnabled(ZDBRequest req)
    {
        return Boolean.parseBoolean(ZDBGlobalSettings.get("za.sort.on.filter.enabled", "true")); // No I18N
    }

    /** The enabled dimension instance on the X axis, else on the Y axis, that the chart sorts; null when none. */
    public static Row getSortCategoryRow(ChartContext ctx) throws Exception
    {
        Row yRow = null;
        Iterator<Row> it = ctx.getZAConfig().getRows("ZAViewColInst");
        while (it.hasNext())
        {
            Row r = it.next();
            if (Boolean.FALSE.equals(r.get(8)) || r.get(5) == null || r.get(5).hashCode() != DIMENSIONAL)
            {
                continue;
            }
            int vt = r.get(7).hashCode();
            if (vt == XAXIS)
            {
                return r;
            }
            if (vt == YAXIS && yRow == null)
            {
                yRow = r;
            }
        }
        return yRow;
    }

    /** Points the chart's sort details at the query column of the sorted category. */
    public static void setSortAxis(ChartContext ctx) throws Exception
    {
        ZAChartSortDetails sortDetails = ctx.getSortDetails();
        if (sortDetails == null || sortDetails.getCategoryRow() == null)
        {
            return;
        }
        int idx = ctx.getIndexByInstance(sortDetails.getCategoryRow());
        if (idx >= 0)
        {
            sortDetails.setSortIdx(idx);
        }
    }

    /** The stored sort type of an axis instance; 0 when it is not sorted. */
    public static int getSortInfo(Row row, ChartContext ctx) throws Exception
    {
        Row prop = ctx.getZAConfig().getRow("ZAVCIProp", row);
        if (prop == null || prop.get(2) == null)
        {
            return 0;
        }
        return ((Number) prop.get(2)).intValue();
    }

    /**
     * When a ranking filter ranks by the measure of valRow, the category (domainRow; the measure
     * itself when there is none) is sorted by it: descending for a top, ascending for a bottom
     * filter. An existing sort is kept unless overwrite is set.
     */
    public static void checkforFilterSort(DataObject ipData, ChartContext ctx, Row domainRow, Row valRow, boolean overwrite) throws Exception
    {
        if (valRow == null)
        {
            return;
        }
        Integer sortType = getRankingSortType(ipData, valRow);
        if (sortType == null)
        {
            return;
        }
        setSort(ipData, domainRow != null ? domainRow : valRow, sortType, null, overwrite);
    }

    /**
     * In a pivot, a ranking filter on one of the values sorts the rows of the last row group by
     * that value, unless they are sorted already.
     */
    public static void addSortCriteriaBasedOnFilter(DataObject ipData, List<Row>[] dataList, ChartContext ctx) throws Exception
    {
        List<Row> groups = dataList[1];
        List<Row> values = dataList[3];
        if (groups == null || groups.isEmpty() || values == null)
        {
            return;
        }
        for (Row valRow : values)
        {
            Integer sortType = getRankingSortType(ipData, valRow);
            if (sortType != null)
            {
                String key = PivotUtil.genColCriteria(ctx, valRow);
                String criteria = key == null ? null : key + "-P--V-" + key; // No I18N
                setSort(ipData, groups.get(groups.size() - 1), sortType, criteria, false);
                return;
            }
        }
    }

    /** Drops the sorts of the view's instances, so that the view shows in its default order. */
    public static void resetSortRows(DataObject ipData, int viewType) throws Exception
    {
        List<Row> props = new ArrayList<Row>();
        Iterator<Row> it = ipData.getRows("ZAVCIProp");
        while (it.hasNext())
        {
            props.add(it.next());
        }
        for (Row prop : props)
        {
            prop.set(2, 0);
            prop.set(3, null);
            ipData.updateRow(prop);
        }
    }

    /** The sort a ranking filter on the measure of valRow asks for; null when none ranks by it. */
    static Integer getRankingSortType(DataObject ipData, Row valRow) throws Exception
    {
        if (!ipData.containsTable("ZACriteriaRankingDetails"))
        {
            return null;
        }
        Iterator<Row> it = ipData.getRows("ZACriteriaRankingDetails");
        while (it.hasNext())
        {
            Row rank = it.next();
            if (!Objects.equals(rank.get(3), valRow.get(3)) || !Objects.equals(rank.get(4), valRow.get(4)))
            {
                continue;
            }
            Row crit = ipData.getRow("ZACriteria", new Criteria(new Column("ZACriteria", 1), rank.get(2), QueryConstants.EQUAL));
            String text = crit == null ? null : (String) crit.get(6);
            return text != null && text.trim().toLowerCase().startsWith("bottom") ? ASCENDING : DESCENDING; // No I18N
        }
        return null;
    }

    private static void setSort(DataObject ipData, Row vciRow, int sortType, String criteria, boolean overwrite) throws Exception
    {
        Row prop = ipData.getRow("ZAVCIProp", vciRow);
        if (prop == null)
        {
            prop = new Row("ZAVCIProp");
            prop.set(1, vciRow.get(1));
            prop.set(2, sortType);
            prop.set(3, criteria);
            ipData.addRow(prop);
        }
        else if (overwrite || prop.get(2) == null || ((Number) prop.get(2)).intValue() == 0)
        {
            prop.set(2, sortType);
            prop.set(3, criteria);
            ipData.updateRow(prop);
        }
    }
}
