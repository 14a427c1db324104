// Stand-in for the maker's persistence library: a SELECT built from tables, joins, columns, a Criteria, sort columns, a group by and a range.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Cloneable {
    void addSelectColumn(Column column);

    void addSelectColumns(List columns);

    List<Column> getSelectColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    List<Join> getJoins();

    void addSortColumn(SortColumn sortColumn);

    List<SortColumn> getSortColumns();

    void setRange(Range range);

    Range getRange();

    void setGroupByClause(GroupByClause groupByClause);

    GroupByClause getGroupByClause();

    void addGroupByColumn(Column column);

    List<Table> getTableList();

    Object clone();
}
