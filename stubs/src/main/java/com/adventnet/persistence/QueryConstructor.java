// Stand-in for the maker's persistence library: builds the select of a table's rows.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

public class QueryConstructor {
    /** SELECT all columns of the table where the criteria hold. */
    public static SelectQuery get(String tableName, Criteria criteria) {
        SelectQuery q = new SelectQueryImpl(new Table(tableName));
        q.addSelectColumn(new Column(tableName, "*"));
        q.setCriteria(criteria);
        return q;
    }

    /** SELECT the named columns of the table where the criteria hold. */
    public static SelectQuery get(String tableName, Criteria criteria, String[] columnNames) {
        SelectQuery q = new SelectQueryImpl(new Table(tableName));
        for (String columnName : columnNames) {
            q.addSelectColumn(new Column(tableName, columnName));
        }
        q.setCriteria(criteria);
        return q;
    }
}
