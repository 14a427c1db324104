// Stand-in for the maker's persistence library: a sub-select used as a table under an alias; its columns are read as strings.
package com.adventnet.ds.query;

public class DerivedTable extends Table {
    private final SelectQuery subQuery;

    public DerivedTable(String tableAlias, SelectQuery subQuery) {
        super(tableAlias, tableAlias);
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }
}
