package com.adventnet.zoho.db.useranalytics;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class ZRUserAnalyticsAPI {
    /** Sets the system property (ZDBSysProp), adding it when it is not there yet. */
    public static void updateSysProp(String propKey, String propValue) throws Exception {
        UpdateQueryImpl uq = new UpdateQueryImpl("ZDBSysProp");
        uq.setUpdateColumn("PROPVALUE", propValue);
        uq.setCriteria(new Criteria(Column.getColumn("ZDBSysProp", "PROPKEY"), propKey, QueryConstants.EQUAL));
        if (DataAccess.update(uq) == 0) {
            DataObject dao = DataAccess.constructDataObject();
            Row row = new Row("ZDBSysProp");
            row.set("PROPKEY", propKey);
            row.set("PROPVALUE", propValue);
            dao.addRow(row);
            DataAccess.add(dao);
        }
    }
}
