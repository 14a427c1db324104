package com.zoho.reports.analytics.filter.vmfilter;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.util.ZDBDoUtil;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ViewConfigUtil;
import com.adventnet.zoho.za.operation.GroupByBooleanOperation;
import com.adventnet.zoho.za.rel.ZRRelUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for user filters (ZAVMFilters rows): the column or formula they filter on, whether the
 * user may use them, the tables their mappings reach, and whether a criteria is their default.
 * A ZAVMFilters row holds the filter id in column 1, the column id in 3, the add-on type in 4, the
 * default criteria in 16 and the formula id in 21; a ZAVMFiltersMapping row holds the filter id in
 * column 2 and a mapped column id in 3.
 */
public class ZAVMFilterDataUtil
{
    /** The filtered column id, or the formula id when the filter is on a formula. */
    public static Long getVMFColOrFormulaId(Row vmfRow)
    {
        Long colId = (Long) vmfRow.get(3);
        return colId != null ? colId : (Long) vmfRow.get(21);
    }

    /**
     * A column filter is allowed when the user sees its column in its table (the owner and views
     * shared without chosen columns see all). A formula filter is allowed when its table is known.
     * A filter whose table is not known on the request is not allowed.
     */
    public static boolean isColumnAllowedForUser(Row vmfRow, ZDBRequest req) throws Exception
    {
        Long tblObjId = ViewConfigUtil.getTblObjIdForTheRow(vmfRow, 3, 21, req);
        if (tblObjId == null)
        {
            return false;
        }
        Long colId = (Long) vmfRow.get(3);
        if (colId == null)
        {
            return true;
        }
        ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, req);
        return vc.getUserViewColIds(req, false).contains(colId);
    }

    /** True when the filter's table lies in the workspace dbId and its column is allowed to the user. */
    public static boolean checkIfVMFRowIsAllowed(Row vmfRow, ZDBRequest req, Long dbId) throws Exception
    {
        Long tblObjId = ViewConfigUtil.getTblObjIdForTheRow(vmfRow, 3, 21, req);
        if (tblObjId == null)
        {
            return false;
        }
        ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, req);
        return dbId.equals(vc.getDBID()) && isColumnAllowedForUser(vmfRow, req);
    }

    /**
     * The tables a categorical filter reaches: its own column's table first, then the table of each
     * of its mapped columns, each once, in mapping order. Columns missing from the map are skipped.
     */
    public static List<Long> getVMFLevelMappedTableObjId(Row vmfRow, DataObject vmfMapDo, Map<Long, Long> colIdToTableObjIdMap) throws Exception
    {
        List<Long> tblObjIds = new ArrayList<Long>();
        Long ownTblObjId = colIdToTableObjIdMap.get((Long) vmfRow.get(3));
        if (ownTblObjId != null)
        {
            tblObjIds.add(ownTblObjId);
        }
        if (vmfMapDo == null)
        {
            return tblObjIds;
        }
        for (Row mapRow : ZDBDoUtil.getAllRowsWithVal("ZAVMFiltersMapping", 2, vmfRow.get(1), vmfMapDo))
        {
            Long tblObjId = colIdToTableObjIdMap.get((Long) mapRow.get(3));
            if (tblObjId != null && !tblObjIds.contains(tblObjId))
            {
                tblObjIds.add(tblObjId);
            }
        }
        return tblObjIds;
    }

    /**
     * The first of the given tables that the view allows as a filter table (related to the view's
     * data), or null when none is.
     */
    public static Long getBestTableObjIdForFiltering(DataObject viewDo, ZDBRequest req, List<Long> tabObjIdList) throws Exception
    {
        if (tabObjIdList == null || tabObjIdList.isEmpty())
        {
            return null;
        }
        ChartContext ctx = new ChartContext(req, viewDo);
        ZRGraphModel graphModel = ctx.getGraphModel();
        Set<Long> allowedTblObjIds = new HashSet<Long>();
        for (Long tableId : ZRRelUtil.getAllowedFilterTable(ctx, viewDo))
        {
            allowedTblObjIds.add(graphModel.getTableObjectIdFromTableId(tableId));
        }
        for (Long tblObjId : tabObjIdList)
        {
            if (allowedTblObjIds.contains(tblObjId))
            {
                return tblObjId;
            }
        }
        return null;
    }

    /**
     * The filter's column in the given table: its own column when that lies there, else the mapped
     * column that does, else null.
     */
    public static Long getMappedColumnIdForTableObjIdFromZAVMFiltersMappingRow(DataObject vmfMapDo, Long tableObjId, Row vmfRow, ZDBRequest req) throws Exception
    {
        ViewConfigUtil.checkAndUpdateColIdTableIdMap(req, tableObjId);
        Long ownColId = (Long) vmfRow.get(3);
        if (ownColId != null && tableObjId.equals(ViewConfigUtil.getTblObjIdForcolId(ownColId, req)))
        {
            return ownColId;
        }
        if (vmfMapDo == null)
        {
            return null;
        }
        for (Row mapRow : ZDBDoUtil.getAllRowsWithVal("ZAVMFiltersMapping", 2, vmfRow.get(1), vmfMapDo))
        {
            Long colId = (Long) mapRow.get(3);
            if (tableObjId.equals(ViewConfigUtil.getTblObjIdForcolId(colId, req)))
            {
                return colId;
            }
        }
        return null;
    }

    /** True when the criteria (ZACriteria column 6) is the filter's default criteria. */
    public static boolean isDefaultUFCriteria(Row vmfRow, Row zaCritRow)
    {
        return String.valueOf(vmfRow.get(16)).equals(String.valueOf(zaCritRow.get(6)));
    }

    /** True when the criteria (ZACriteria column 6) is the timeline's saved selection (column 7). */
    public static boolean isDefaultTimeLineCriteria(Row tlRow, Row zaCritRow)
    {
        return String.valueOf(tlRow.get(7)).equals(String.valueOf(zaCritRow.get(6)));
    }

    /**
     * Points a dashboard filter at the column it filters in one report. An enabled report-level
     * entry for its label (JSON text with columnId) wins; else a categorical column filter takes its
     * mapped column in the best table of the report (viewDo). A filter on a formula, or one with no
     * such column, keeps its own column. The row is changed in place; a saved dashboard filter
     * (isSavedFilter) and one just read from the request are handled alike.
     */
    public static void modifyVMFRowColIdIfNeeded(Row vmfRow, DataObject vmfMapDo, ZDBRequest req, JSONObject rptLvlMap, DataObject viewDo, boolean isSavedFilter) throws Exception
    {
        if (vmfRow.get(3) == null)
        {
            return;
        }
        String label = (String) vmfRow.get(10);
        Long colId = null;
        if (rptLvlMap != null && label != null && !rptLvlMap.isNull(label))
        {
            JSONObject mapObj = new JSONObject(rptLvlMap.getString(label));
            long mappedColId = Long.parseLong(String.valueOf(mapObj.get("columnId")));
            if (mapObj.optBoolean("enabled", false) && mappedColId != -1)
            {
                colId = mappedColId;
            }
        }
        if (colId == null && "CATEGORICAL".equals(vmfRow.get(4)))
        {
            List<Long> tblObjIds = getVMFLevelMappedTableObjId(vmfRow, vmfMapDo, ViewConfigUtil.getColIdTablIdMapFromReq(req));
            Long bestTblObjId = getBestTableObjIdForFiltering(viewDo, req, tblObjIds);
            if (bestTblObjId != null)
            {
                colId = getMappedColumnIdForTableObjIdFromZAVMFiltersMappingRow(vmfMapDo, bestTblObjId, vmfRow, req);
            }
        }
        if (colId != null)
        {
            vmfRow.set(3, colId);
        }
    }

    /**
     * Each boolean filter value as [value, label]: "true", "false" or "--NULL--" (for true/1,
     * false/0 and missing values) with Yes, No or Unknown, localised unless englishLabels is set.
     */
    public static List<JSONArray> getFormattedBooleanList(ZDBRequest req, List filterList, ChartContext ctx, boolean englishLabels) throws Exception
    {
        List<JSONArray> valList = new ArrayList<JSONArray>();
        for (Object value : filterList)
        {
            String[] display = GroupByBooleanOperation.getDisplayBoolValue(value);
            if (display == null)
            {
                display = GroupByBooleanOperation.getDisplayBoolValue(null);
            }
            JSONArray val = new JSONArray();
            val.put(display[2]);
            val.put(englishLabels ? display[0] : I18NAPI.g(req, display[1]));
            valList.add(val);
        }
        return valList;
    }

    /**
     * For an export: each user filter of the view (ZAVMFilters rows of viewId) restricted to some
     * of its values (ISALLVALUES, column 11, false) filters the export on those values (CRITERIA)
     * as a criteria row, unless the data already filters the filter's column or formula.
     */
    public static void addVMFilterCriteriaIfNeededForExport(DataObject data, Long viewId, ZDBRequest req) throws Exception
    {
        if (!data.containsTable("ZAVMFilters"))
        {
            return;
        }
        List<Row> critRows = new ArrayList<Row>();
        Iterator<Row> vmfRows = data.getRows("ZAVMFilters", new Criteria(new Column("ZAVMFilters", "VIEWID"), viewId, 0));
        while (vmfRows.hasNext())
        {
            Row vmfRow = vmfRows.next();
            String criteria = (String) vmfRow.get("CRITERIA");
            if (!Boolean.FALSE.equals(vmfRow.get(11)) || criteria == null || criteria.isEmpty() || hasCriteriaOn(data, vmfRow))
            {
                continue;
            }
            Row zaCritRow = new Row("ZACriteria");
            zaCritRow.set(2, viewId);
            zaCritRow.set(3, vmfRow.get(3));
            zaCritRow.set(13, vmfRow.get(21));
            zaCritRow.set(4, vmfRow.get(4));
            zaCritRow.set(5, vmfRow.get(21) != null ? "AGG_FORMULA" : vmfRow.get(5));
            zaCritRow.set(6, criteria);
            zaCritRow.set(8, Boolean.TRUE.equals(vmfRow.get("EXCLUDE")));
            zaCritRow.set(9, vmfRow.get(7));
            zaCritRow.set(10, vmfRow.get(8));
            zaCritRow.set(12, Integer.valueOf(isDefaultUFCriteria(vmfRow, zaCritRow) ? 2 : 3));
            zaCritRow.set(14, vmfRow.get(19));
            critRows.add(zaCritRow);
        }
        for (Row zaCritRow : critRows)
        {
            data.addRow(zaCritRow);
        }
    }

    private static boolean hasCriteriaOn(DataObject data, Row vmfRow) throws Exception
    {
        if (!data.containsTable("ZACriteria"))
        {
            return false;
        }
        Iterator<Row> critRows = data.getRows("ZACriteria");
        while (critRows.hasNext())
        {
            Row critRow = critRows.next();
            if ((vmfRow.get(3) != null && vmfRow.get(3).equals(critRow.get(3))) || (vmfRow.get(21) != null && vmfRow.get(21).equals(critRow.get(13))))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * On a dashboard (dashOBJID), the dashboard's filters (ZAVMFilters rows of another view) are
     * pointed at the column they filter in this report (see modifyVMFRowColIdIfNeeded, with the
     * dashboard's report-level mapping vmfReportLvlMap), and the criteria rows read for them
     * follow to that column.
     */
    public static void addVMFCriteriaIfNeeded(DataObject dao, ZDBRequest req, Long dbId, Long viewId, Boolean isNewView, Long dashOBJID, JSONObject vmfReportLvlMap, Long configId) throws Exception
    {
        if (dashOBJID == null || !dao.containsTable("ZAVMFilters"))
        {
            return;
        }
        DataObject vmfMapDo = dao.containsTable("ZAVMFiltersMapping") ? dao : null;
        List<Row> dashVmfRows = new ArrayList<Row>();
        Iterator<Row> vmfRows = dao.getRows("ZAVMFilters", new Criteria(new Column("ZAVMFilters", "VIEWID"), viewId, 1));
        while (vmfRows.hasNext())
        {
            dashVmfRows.add(vmfRows.next());
        }
        for (Row vmfRow : dashVmfRows)
        {
            Object oldColId = vmfRow.get(3);
            modifyVMFRowColIdIfNeeded(vmfRow, vmfMapDo, req, vmfReportLvlMap, dao, true);
            Object newColId = vmfRow.get(3);
            if (oldColId == null || oldColId.equals(newColId) || !dao.containsTable("ZACriteria"))
            {
                continue;
            }
            dao.updateRow(vmfRow);
            Iterator<Row> critRows = dao.getRows("ZACriteria", new Criteria(new Column("ZACriteria", 3), oldColId, 0));
            List<Row> moved = new ArrayList<Row>();
            while (critRows.hasNext())
            {
                moved.add(critRows.next());
            }
            for (Row critRow : moved)
            {
                critRow.set(3, newColId);
                dao.updateRow(critRow);
            }
        }
    }
}
