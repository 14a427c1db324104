package com.adventnet.zoho.db.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.metadata.ZDBMetaUpdatesAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaUpdatesAPIBean;
import com.adventnet.zoho.db.sas.ZDBPersistenceTxnReq;
import java.sql.Connection;

/**
 * The persistence of the metadata. All name spaces (service orgs, shared info) are kept in the one
 * database the server is set up with, so a name space selects nothing here.
 */
public class ZDBPersistenceUtil {
    public static Connection getConnection() throws Exception {
        return RelationalAPI.getInstance().getConnection();
    }

    public static Persistence getPersistence() {
        return PersistenceUtil.getPersistence();
    }

    public static Persistence getPersistence(Object nameSpace) {
        return getPersistence();
    }

    /** The persistence without the server's change listeners; the same database. */
    public static Persistence getPurePersistence() {
        return getPersistence();
    }

    public static Persistence getPurePersistence(Object nameSpace) {
        return getPersistence();
    }

    public static ZDBMetaUpdatesAPI getZDBMetaUpdatesAPI(Object nameSpace) {
        return new ZDBMetaUpdatesAPIBean();
    }

    /** Gives the connections of the name space's database. */
    public static RelationalAPI getZDBPersistence(Object nameSpace) {
        return RelationalAPI.getInstance();
    }

    /** Runs code in a transaction of the name space's database and generates its key values. */
    public static ZDBPersistenceTxnReq getZDBPersistenceTxnReq(Object nameSpace) {
        return new ZDBPersistenceTxnReq() {
            public void invokeInTransactionForUser(ZDBPackageAccessUtil.InvokeInsideTransaction invoker, Object callBackData) throws Exception {
                ZDBPackageAccessUtil.invokeInTransaction(invoker, callBackData);
            }

            public void generateValue(String tableName, UniqueValueHolder holder) throws Exception {
                ZDBPackageAccessUtil.generateValue(tableName, holder);
            }
        };
    }

    /** Stores the rows of the data object; generated keys are filled in on its rows. */
    public static DataObject add(DataObject dataObject) throws Exception {
        return getPersistence().add(dataObject);
    }

    public static DataObject update(DataObject dataObject) throws Exception {
        return getPersistence().update(dataObject);
    }
}
