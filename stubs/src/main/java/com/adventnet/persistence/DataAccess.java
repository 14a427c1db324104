// Stand-in for the maker's persistence library: static access to the one Persistence (PersistenceUtil.getPersistence()).
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import java.util.List;

public class DataAccess {
    /** The JTA transaction manager of the thread's transaction (see ThreadTransactionManager). */
    public static javax.transaction.TransactionManager getTransactionManager() {
        return com.adventnet.persistence.internal.ThreadTransactionManager.getInstance();
    }

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return JdbcPersistence.INSTANCE.get(tableName, criteria);
    }

    public static DataObject get(String tableName, Row condition) throws DataAccessException {
        return JdbcPersistence.INSTANCE.get(tableName, condition);
    }

    public static DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
        return JdbcPersistence.INSTANCE.get(tableNames, criteria);
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        return JdbcPersistence.INSTANCE.get(query);
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return JdbcPersistence.INSTANCE.add(dataObject);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return JdbcPersistence.INSTANCE.update(dataObject);
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        return JdbcPersistence.INSTANCE.update(query);
    }

    public static int delete(Criteria criteria) throws DataAccessException {
        return JdbcPersistence.INSTANCE.delete(criteria);
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        return JdbcPersistence.INSTANCE.delete(query);
    }

    public static void delete(Row row) throws DataAccessException {
        JdbcPersistence.INSTANCE.delete(row);
    }

    /** Gives the data object's new keys their values now, before it is added. */
    public static void fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        JdbcPersistence.INSTANCE.fillGeneratedValues(dataObject);
    }
}
