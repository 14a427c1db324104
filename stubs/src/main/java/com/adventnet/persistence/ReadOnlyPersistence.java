// Stand-in for the maker's persistence library: the reads of Persistence.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import java.util.List;

public interface ReadOnlyPersistence {
    DataObject get(String tableName, Criteria criteria) throws DataAccessException;

    DataObject get(String tableName, Row condition) throws DataAccessException;

    DataObject get(List tableNames, Criteria criteria) throws DataAccessException;

    DataObject get(SelectQuery query) throws DataAccessException;
}
