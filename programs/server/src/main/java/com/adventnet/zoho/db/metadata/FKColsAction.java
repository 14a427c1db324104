package com.adventnet.zoho.db.metadata;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.framework.template.ZDBCopyReportUtil;
import java.util.ArrayList;

/** Which tables a lookup (foreign key) column of a table may refer to. */
public class FKColsAction {

    /**
     * The objects whose columns a lookup from the given table may not refer to: every view built
     * on it, directly or through other views, as a lookup into them would refer back to the table.
     * The table itself is not among them: its own columns are what its suggestions are matched on.
     */
    public static ArrayList<Long> getSkipObjIds(ZDBRequest req, Long objId) throws Exception {
        ArrayList<Long> objIds = new ArrayList<Long>();
        objIds.add(objId);
        Long dbId = ZDBMetaDataAPI.getDBIdForView(objId, req);
        ArrayList<Long> skipObjIds = new ArrayList<Long>();
        skipObjIds.addAll(ZDBCopyReportUtil.getAllDependentViews(objIds, dbId, req));
        return skipObjIds;
    }
}
