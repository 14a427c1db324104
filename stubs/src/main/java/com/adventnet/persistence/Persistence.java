// Stand-in for the maker's persistence library: reads rows into DataObjects and writes DataObjects and queries to the database.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

public interface Persistence extends ReadOnlyPersistence {
    DataObject add(DataObject dataObject) throws DataAccessException;

    DataObject update(DataObject dataObject) throws DataAccessException;

    int update(UpdateQuery query) throws DataAccessException;

    int delete(Criteria criteria) throws DataAccessException;

    int delete(DeleteQuery query) throws DataAccessException;

    void delete(Row row) throws DataAccessException;

    DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException;

    DataObject constructDataObject() throws DataAccessException;
}
