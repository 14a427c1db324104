// Stand-in for the maker's persistence library: the SelectQuery the callers build (rendered to SQL by QuerySQL).
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private ArrayList<Table> tables = new ArrayList<>();
    private ArrayList<Column> selectColumns = new ArrayList<>();
    private ArrayList<Join> joins = new ArrayList<>();
    private ArrayList<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;
    private GroupByClause groupByClause;

    public SelectQueryImpl(Table table) {
        tables.add(table);
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void addSelectColumns(List columns) {
        for (Object c : columns) {
            selectColumns.add((Column) c);
        }
    }

    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addJoin(Join join) {
        joins.add(join);
        tables.add(join.getReferencedTable());
    }

    public List<Join> getJoins() {
        return joins;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public Range getRange() {
        return range;
    }

    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupByClause = groupByClause;
    }

    public GroupByClause getGroupByClause() {
        return groupByClause;
    }

    public void addGroupByColumn(Column column) {
        if (groupByClause == null) {
            groupByClause = new GroupByClause(new ArrayList<Column>());
        }
        groupByClause.getGroupByColumns().add(column);
    }

    /** The base table, then each join's referenced table. */
    public List<Table> getTableList() {
        return tables;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            SelectQueryImpl q = (SelectQueryImpl) super.clone();
            q.tables = (ArrayList<Table>) tables.clone();
            q.selectColumns = (ArrayList<Column>) selectColumns.clone();
            q.joins = (ArrayList<Join>) joins.clone();
            q.sortColumns = (ArrayList<SortColumn>) sortColumns.clone();
            if (groupByClause != null) {
                q.groupByClause = new GroupByClause(new ArrayList<Column>(groupByClause.getGroupByColumns()));
            }
            return q;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        try {
            return QuerySQL.select(this, new ArrayList<Object>(), new ArrayList<Column>());
        } catch (IllegalArgumentException e) {
            return "SELECT " + selectColumns + " FROM " + tables + " WHERE " + criteria;
        }
    }
}
