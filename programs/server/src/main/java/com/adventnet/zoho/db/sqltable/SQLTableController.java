package com.adventnet.zoho.db.sqltable;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.zoho.reports.framework.query.SQLQueryAPI;
import java.util.ArrayList;

/** Keeps query tables in step with what they read. */
public class SQLTableController {
    /**
     * A view over a query table shows fresh data: when query tables are refreshed before they are
     * shown, the parent query table is refreshed now; otherwise the lazy refresh takes it.
     */
    public static void checkParentAndRefreshQT(ViewConfig vc, ZDBRequest request) throws Exception {
        if (vc != null && vc.getViewType() == ZDBMetaDataConstants.TYPE_QUERYTABLE && isRefreshNeededForQt(vc)) {
            ArrayList<Long> qtIds = new ArrayList<Long>();
            qtIds.add(vc.viewId);
            ZohoDBConversion.setQueryTableNeedsRefresh(qtIds);
        }
    }

    /** True when query tables are refreshed before their data is shown, rather than lazily in the background. */
    public static boolean isRefreshNeededForQt(Object obj) {
        return Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.qt.refresh.and.show.data", "false"));
    }

    /**
     * Converts again the queries of the query tables of the database that read the changed
     * columns of the table (tableId), and refreshes the query tables built on them; isMigration marks a
     * migration.
     */
    public static void updateQueryTableConvQuery(ZDBRequest request, Long dbId, ArrayList<Long> colIds, Long tableId, boolean isMigration) throws Exception {
        if (colIds == null || colIds.isEmpty()) {
            return;
        }
        String sql = SQLQueryAPI.getSQLString("ZDBGetDependentQueryTblDetails", new Object[][] {{"COLIDS", colIds.toArray()}});
        ArrayList<Long> qtIds = new ArrayList<Long>();
        for (Object[] qt : SQLQueryAPI.getAsListOfArray(sql, null)) {
            if (!qtIds.contains((Long) qt[0])) {
                qtIds.add((Long) qt[0]);
            }
        }
        ZDBCustomFormula.updateQueryTableConvQuery(request, dbId, qtIds, isMigration);
    }
}
