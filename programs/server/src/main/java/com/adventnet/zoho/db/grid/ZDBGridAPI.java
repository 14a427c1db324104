package com.adventnet.zoho.db.grid;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.data.ZDBSheetFilter;
import com.adventnet.zoho.db.data.ZDBTableGrid;
import com.adventnet.zoho.db.security.ZDBFilterCriteriaUtil;
import com.adventnet.zoho.za.rel.model.CriteriaConfig;
import java.util.Collections;

public class ZDBGridAPI {
    /**
     * Takes the page (STARTINDEX from 1, FETCHSIZE rows, FETCHTOTALCOUNT), the export format and,
     * for a table grid, the filters of the request and the criteria the view is shared with.
     */
    public static void setGeneralGridParams(ZDBGrid grid, ZDBGridRequest request) throws Exception {
        int defaultSize = Integer.parseInt(ZDBGlobalSettings.get("zdb.grid.fetchsize", "100")); // No I18N
        int start = request.getIntParam("STARTINDEX", 1);
        int size = request.getIntParam("FETCHSIZE", defaultSize);
        grid.setIndex(start, start + size - 1);
        grid.fetchTotalCount = grid.fetchTotalCount || request.getBooleanParam("FETCHTOTALCOUNT", false);
        Object expFormat = request.getAttribute("EXPORTFORMAT");
        grid.expFormat = expFormat != null ? expFormat.toString() : request.getParameter("EXPORTFORMAT");
        if (grid instanceof ZDBTableGrid) {
            ZDBTableGrid tableGrid = (ZDBTableGrid) grid;
            tableGrid.simpleFilters = ZDBSheetFilter.getSimpleFilter(request);
            tableGrid.complexFilterWhereStr = (String) request.getAttribute("COMPLEXFILTERWHERE");
            tableGrid.vmFilterCriteria = (String) request.getAttribute("VMFILTERCRITERIA");
            if (!grid.vc.isNew()) {
                String criteria = ZDBFilterCriteriaUtil.getFilterCriteriaStringForGridViews(grid.vc.viewId, request);
                // the share criteria name the table by its display name, the grid's query by its own name (criteria on other tables are left as written)
                String tableName = (String) grid.vc.viewDet[0];
                String where = criteria == null ? null : new CriteriaConfig(criteria, grid.vc.viewId, request).getWhereSQL(Collections.singletonMap(tableName, tableName));
                tableGrid.filterCriteria = where != null ? where : criteria;
            }
        }
    }
}
