package com.adventnet.zoho.za.rel.model.internal;

import com.adventnet.zoho.za.rel.ZRRelationshipModelGraph;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Orders table names so that a child comes before the tables it looks up: the table with the most
 * tables above it first, then by name.
 */
public class TableComparatorString implements Comparator<String>
{
    private final ZRRelationshipModelGraph relModel;
    private final Map<String, Integer> parentCount = new HashMap<String, Integer>();

    public TableComparatorString(ZRRelationshipModelGraph relModel)
    {
        this.relModel = relModel;
    }

    @Override
    public int compare(String t1, String t2)
    {
        int c = Integer.compare(parents(t2), parents(t1));
        return c != 0 ? c : t1.compareTo(t2);
    }

    private int parents(String tableName)
    {
        Integer count = parentCount.get(tableName);
        if (count == null)
        {
            try
            {
                count = relModel.getParentTablesByLevels(Collections.singletonList(tableName), null).size();
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
            parentCount.put(tableName, count);
        }
        return count;
    }
}
