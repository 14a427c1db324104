// Stand-in for the maker's persistence library: an UPDATE of one table's columns where a Criteria holds.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery {
    void setUpdateColumn(String columnName, Object value);

    Map<String, Object> getUpdateColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    String getTableName();
}
