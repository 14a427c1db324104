package com.adventnet.zoho.za.customsort;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Custom sort orders as stored, with a cache of them. ZACSConfig holds an order (ID, COLUMN_ID,
 * GLOBAL, MODIFIEDTIME) and ZACSData its values (CSID, VALUE, SEQUENCE); ZACSToView ties an order
 * to a view column instance. A cached order is read again once its stored modified time changes.
 */
public class ZACustomSortCacheAPI
{
    static final String CONFIG = "ZACSConfig";
    static final String DATA = "ZACSData";
    private static final Map<Long, ZACustomSortData> CACHE = new ConcurrentHashMap<Long, ZACustomSortData>();

    /** The order with its values; null when it is not stored. */
    public static ZACustomSortData getCustSortData(Long csId, ZDBRequest req) throws Exception
    {
        Long modTime = getLastModTime(csId, req);
        if (modTime == null)
        {
            CACHE.remove(csId);
            return null;
        }
        ZACustomSortData data = CACHE.get(csId);
        if (data == null || data.getModifiedTime() != modTime)
        {
            data = load(csId);
            CACHE.put(csId, data);
        }
        data.lastAccessTime = System.currentTimeMillis();
        return data;
    }

    /** When the order was last changed; null when it is not stored. */
    public static Long getLastModTime(Long configId, ZDBRequest req) throws Exception
    {
        DataObject dao = ZDBPersistenceUtil.getPersistence().get(CONFIG, eq(CONFIG, "ID", configId));
        Row row = dao.getRow(CONFIG);
        if (row == null)
        {
            return null;
        }
        Object time = row.get("MODIFIEDTIME");
        return time == null ? 0L : ((Number) time).longValue();
    }

    /** When the data of the table or view last changed (0 when never recorded): the values a custom order lists come from it. */
    public static Long getDataModTime(Long objId) throws Exception
    {
        Long time = ZDBGeneralUtil.getLastDataModTimeFromDB(objId);
        return time == null ? 0L : time;
    }

    /** Forgets the orders not used within the time limit (milliseconds). */
    public static void cleanCache(long cacheTimeLimit)
    {
        long now = System.currentTimeMillis();
        Iterator<ZACustomSortData> it = CACHE.values().iterator();
        while (it.hasNext())
        {
            if (now - it.next().lastAccessTime > cacheTimeLimit)
            {
                it.remove();
            }
        }
    }

    static void remove(Long csId)
    {
        CACHE.remove(csId);
    }

    private static ZACustomSortData load(Long csId) throws Exception
    {
        DataObject dao = ZDBPersistenceUtil.getPersistence().get(CONFIG, eq(CONFIG, "ID", csId));
        Row config = dao.getRow(CONFIG);
        DataObject dataDO = ZDBPersistenceUtil.getPersistence().get(DATA, eq(DATA, "CSID", csId));
        TreeMap<Integer, Object> bySequence = new TreeMap<Integer, Object>();
        Iterator<Row> it = dataDO.getRows(DATA);
        while (it.hasNext())
        {
            Row r = it.next();
            bySequence.put(((Number) r.get("SEQUENCE")).intValue(), r.get("VALUE"));
        }
        List<Object> values = new ArrayList<Object>(bySequence.values());
        Object global = config.get("GLOBAL");
        Object time = config.get("MODIFIEDTIME");
        return new ZACustomSortData(csId, config.get("COLUMN_ID") == null ? null : ((Number) config.get("COLUMN_ID")).longValue(), global == null ? 0 : ((Number) global).intValue(), values, time == null ? 0L : ((Number) time).longValue());
    }

    static Criteria eq(String table, String column, Object value)
    {
        return new Criteria(new Column(table, column), value, QueryConstants.EQUAL);
    }
}
