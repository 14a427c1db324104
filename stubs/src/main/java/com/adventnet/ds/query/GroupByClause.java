// Stand-in for the maker's persistence library: the GROUP BY columns of a select.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.List;

public class GroupByClause implements Serializable {
    private final List<Column> groupByColumns;

    public GroupByClause(List<Column> groupByColumns) {
        this.groupByColumns = groupByColumns;
    }

    public List<Column> getGroupByColumns() {
        return groupByColumns;
    }
}
