package com.adventnet.zoho.za.customsort;

import com.adventnet.zoho.db.common.ZDBRequest;

import java.util.Objects;

/** Checks on the custom sort orders that a view's request names. */
public class ZACustomSortCacheUtil
{
    /**
     * The order the client named for a view column instance, when it is stored and is an order of
     * that column (a global order of it included); else null, so that no link is saved.
     */
    public static Long fetchCustomBaseId(Long csId, Long colId, ZDBRequest req) throws Exception
    {
        if (csId == null || colId == null)
        {
            return null;
        }
        ZACustomSortData data = ZACustomSortCacheAPI.getCustSortData(csId, req);
        return data != null && Objects.equals(data.getColumnId(), colId) ? csId : null;
    }
}
