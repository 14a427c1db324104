package com.adventnet.zoho.db.metadata.unuseditems;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import java.util.Collection;

/** The settings and the storing of access times that the managers of unused views share. */
public abstract class DefaultUnusedViewManager extends UnusedViewManager {

    /** How many statements are sent to the database at once (setting za.unused.item.batch.count). */
    protected int getBatchCount() {
        return Integer.parseInt(ZDBGlobalSettings.get("za.unused.item.batch.count", "100")); // No I18N
    }

    /** The time limit of the transactions, in seconds (setting za.unused.item.txn.timeout). */
    protected int getTxnTimeout() {
        return Integer.parseInt(ZDBGlobalSettings.get("za.unused.item.txn.timeout", "300")); // No I18N
    }

    /** Stores each view's last access time with the view (ZDBView.LASTACCESSTIME); a later time already stored stays. */
    protected void storeAccessTime(Collection<ViewAccessInfo> viewAccessInfoCollection, ZDBRequest request) throws Exception {
        for (ViewAccessInfo info : viewAccessInfoCollection) {
            UpdateQueryImpl update = new UpdateQueryImpl("ZDBView"); // No I18N
            update.setUpdateColumn("LASTACCESSTIME", Long.valueOf(info.getLastAccessedTime())); // No I18N
            Criteria sameView = new Criteria(new Column("ZDBView", "OBJID"), Long.valueOf(info.getViewId()), QueryConstants.EQUAL); // No I18N
            Criteria older = new Criteria(new Column("ZDBView", "LASTACCESSTIME"), Long.valueOf(info.getLastAccessedTime()), QueryConstants.LESS_THAN) // No I18N
                .or(new Criteria(new Column("ZDBView", "LASTACCESSTIME"), null, QueryConstants.EQUAL)); // No I18N
            update.setCriteria(sameView.and(older));
            DataAccess.update(update);
        }
    }
}
