package com.adventnet.zoho.za.customsort.edit;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.za.customsort.ZACustomSortData;

import java.util.List;

/** Changes to stored custom sort orders (ZACSConfig with its ZACSData values). */
public class ZACustomSortAPI
{
    /**
     * Stores a copy of the order for the column, as an order of one view (not global), and
     * gives its id.
     */
    public static Long cloneAndGetId(Long colId, ZACustomSortData data) throws Exception
    {
        DataObject dao = new WritableDataObject();
        Row config = new Row("ZACSConfig");
        config.set("COLUMN_ID", colId);
        config.set("GLOBAL", 0);
        config.set("MODIFIEDTIME", System.currentTimeMillis());
        dao.addRow(config);
        dao = ZDBPersistenceUtil.getPersistence().add(dao);
        Long newId = ((Number) dao.getRow("ZACSConfig").get("ID")).longValue();
        DataObject values = new WritableDataObject();
        List<Object> list = data.getValues();
        for (int i = 0; i < list.size(); i++)
        {
            Row r = new Row("ZACSData");
            r.set("CSID", newId);
            r.set("VALUE", list.get(i));
            r.set("SEQUENCE", i);
            values.addRow(r);
        }
        if (!list.isEmpty())
        {
            ZDBPersistenceUtil.getPersistence().add(values);
        }
        return newId;
    }
}
