// Stand-in for the maker's persistence library: a DELETE from one table where a Criteria holds.
package com.adventnet.ds.query;

public interface DeleteQuery {
    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    String getTableName();
}
