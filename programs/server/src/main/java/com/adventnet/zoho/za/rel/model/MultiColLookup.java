package com.adventnet.zoho.za.rel.model;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.za.rel.ZRRelUtil;
import com.zoho.reports.framework.modeling.lookup.ZRLookupAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;

/**
 * Lookups of one column on a column of another table, kept as relations (ZDBTableRelInfo with its
 * ZDBRelColInfo columns; relation type 1, many child rows to one parent row). A lookup that would
 * close a loop of lookups is refused: the methods give the reason, or null when it was added.
 */
public class MultiColLookup
{
    /**
     * The lookup of a column being created (a ColumnDetails row: 1 COLUMN_ID, 2 TABLE_ID,
     * COLUMN_NAME) on the parent column, added to the data object that creates the column.
     */
    public static String addLookUpforNewColumn(long dbId, Row colRow, Long parColId, WritableDataObject dao, String tableName) throws Exception
    {
        Long childTableId = plainLong(colRow.get(2));
        Object[] parent = getColumn(parColId);
        Long parTableId = ((Number) parent[1]).longValue();
        if (ZRRelUtil.isCyclic(dbId, parTableId, childTableId))
        {
            return "The lookup of " + tableName + " would close a loop of lookups"; // No I18N
        }
        long relId = ZDBMetaDataUtil.getNextSeqGenValue("ZDBTableRelInfo.ID");
        Row rel = new Row("ZDBTableRelInfo");
        rel.set("ID", relId);
        rel.set("PARENT_TABLE_ID", parTableId);
        rel.set("CHILD_TABLE_ID", colRow.get(2));
        rel.set("JOIN_DATA", ZRLookupAPI.joinDataInJSONFormat((String) colRow.get("COLUMN_NAME"), (String) parent[0], "="));
        rel.set("RELATION_TYPE", 1);
        rel.set("ISACTIVE", 1);
        dao.addRow(rel);
        for (Object colId : new Object[] {colRow.get(1), parColId})
        {
            Row relCol = new Row("ZDBRelColInfo");
            relCol.set("ID", ZDBMetaDataUtil.getNextSeqGenValue("ZDBRelColInfo.ID"));
            relCol.set("RelationID", relId);
            relCol.set("ColumnID", colId);
            dao.addRow(relCol);
        }
        return null;
    }

    /** The lookup of an existing column on the parent column, checked first when validate is set. */
    public static String addNewLookup(long dbId, Long childColId, Long parColId, boolean validate) throws Exception
    {
        Long childTableId = ((Number) getColumn(childColId)[1]).longValue();
        Long parTableId = ((Number) getColumn(parColId)[1]).longValue();
        if (ZRRelUtil.isCyclic(dbId, parTableId, childTableId))
        {
            return "The lookup would close a loop of lookups"; // No I18N
        }
        ZRLookupAPI.addNewLookup(dbId, childColId, parColId, childTableId, parTableId, validate, null);
        return null;
    }

    /** [0] the column's name, [1] its table's id. */
    private static Object[] getColumn(Long colId) throws Exception
    {
        Object[] col = SQLQueryAPI.getFirstResultAsArray(SQLQueryAPI.getSQLString("ZRLookupColumn", new Object[][] {{"COLUMNID", colId}}), null);
        if (col == null || col.length < 2)
        {
            throw new IllegalArgumentException("No column " + colId); // No I18N
        }
        return col;
    }

    private static Long plainLong(Object value)
    {
        Object v = value instanceof UniqueValueHolder ? ((UniqueValueHolder) value).getValue() : value;
        return v == null ? null : ((Number) v).longValue();
    }
}
