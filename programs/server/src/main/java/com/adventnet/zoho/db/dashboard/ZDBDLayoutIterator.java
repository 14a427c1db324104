package com.adventnet.zoho.db.dashboard;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Iterator;
import org.json.JSONObject;

/** Walks the layout rows of a dashboard (all, or those given) as elements of its layout config. */
public class ZDBDLayoutIterator extends ZDBDashboardIterator {
    public ZDBDLayoutIterator(DataObject layoutDO, JSONObject layoutConfig) throws DataAccessException {
        this(layoutDO.getRows("ZRDashboardLayout"), layoutDO, layoutConfig); //No I18N
    }

    public ZDBDLayoutIterator(Iterator<Row> rows, DataObject layoutDO, JSONObject layoutConfig) {
        while (rows.hasNext()) {
            JSONObject item = layoutConfig.optJSONObject(String.valueOf(rows.next().get(1)));
            if (item != null) {
                elements.add(new ZDBDLayoutElement(item));
            }
        }
    }
}
