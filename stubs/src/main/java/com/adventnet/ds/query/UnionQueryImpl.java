// Stand-in for the maker's persistence library: two selects joined by UNION (UNION ALL when duplicates are retained).
package com.adventnet.ds.query;

public class UnionQueryImpl {
    private final SelectQuery leftQuery;
    private final SelectQuery rightQuery;
    private final boolean retainDuplicateRows;

    public UnionQueryImpl(SelectQuery leftQuery, SelectQuery rightQuery, boolean retainDuplicateRows) {
        this.leftQuery = leftQuery;
        this.rightQuery = rightQuery;
        this.retainDuplicateRows = retainDuplicateRows;
    }

    public SelectQuery getLeftQuery() {
        return leftQuery;
    }

    public SelectQuery getRightQuery() {
        return rightQuery;
    }

    public boolean isRetainDuplicateRows() {
        return retainDuplicateRows;
    }
}
