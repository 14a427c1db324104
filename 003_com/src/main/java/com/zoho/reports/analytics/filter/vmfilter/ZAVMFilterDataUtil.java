package com.zoho.reports.analytics.filter.vmfilter;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.util.ZDBDoUtil;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ViewConfigUtil;
import com.adventnet.zoho.za.rel.ZRRelUtil;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
}
