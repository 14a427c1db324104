/*
 * Extends ResourceMetaDataAdapter so queries run under a separate read-only database login: every
 * constructor only forwards its arguments to the matching superclass constructor, and
 * getConnection is overridden to hand out connections from one static DataSource shared by all
 * instances. The DataSource is built lazily on the first getConnection from the same DB params
 * file the persistence layer reads, copying all of its properties but replacing username, password
 * and maxsize with the ro.username, decrypted ro.password and ro.maxsize entries. Once built it is
 * never replaced, so later edits to that file are not picked up while the class stays loaded.
 */
package com.adventnet.zoho.db.onpremise.tools.DBQuery;

import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.onprem.fw.pc.core.components.rdb.PCRdbAPI;
import com.zoho.reports.integ.ResourceMetaDataAdapter;

import java.sql.Connection;
import java.util.Properties;

import javax.sql.DataSource;

public class ReadOnlyDBAdapter extends ResourceMetaDataAdapter {

    /**
     * Volatile so the unsynchronized null check in getConnection sees a DataSource that was fully
     * assigned inside the synchronized initConnection.
     */
    private static volatile DataSource ds = null;

    /**
     * None of the constructors touches ds, so creating an adapter opens no connection by itself.
     */
    public ReadOnlyDBAdapter(String resourceId, Long sequenceGenIDForCompatibility, boolean killableQuery, String killMessage, long maxTime, String moduleName, TransactionOption txnOpt) {
        super(resourceId, sequenceGenIDForCompatibility, killableQuery, killMessage, maxTime, moduleName, txnOpt);
    }

    public ReadOnlyDBAdapter(String resourceId, Long sequenceGenIDForCompatibility, boolean killableQuery, String killMessage, long maxTime, String moduleName, boolean ignoreDataTruncError, TransactionOption txnOpt) {
        super(resourceId, sequenceGenIDForCompatibility, killableQuery, killMessage, maxTime, moduleName, ignoreDataTruncError, txnOpt);
    }

    public ReadOnlyDBAdapter(String resourceId, Long sequenceGenIDForCompatibility, boolean killableQuery, String killMessage, long maxTime, String moduleName, boolean ignoreDataTruncError) {
        super(resourceId, sequenceGenIDForCompatibility, killableQuery, killMessage, maxTime, moduleName, ignoreDataTruncError);
    }

    public ReadOnlyDBAdapter(String resourceId, Long sequenceGenIDForCompatibility, boolean killableQuery, String killMessage, long maxTime, String moduleName) {
        super(resourceId, sequenceGenIDForCompatibility, killableQuery, killMessage, maxTime, moduleName);
    }

    public ReadOnlyDBAdapter(String resourceId, Long sequenceGenIDForCompatibility, boolean killableQuery, String killMessage, String moduleName) {
        super(resourceId, sequenceGenIDForCompatibility, killableQuery, killMessage, moduleName);
    }

    public ReadOnlyDBAdapter(String resourceId, Long sequenceGenIDForCompatibility, boolean killableQuery, String killMessage, String moduleName, boolean ignoreDataTruncError, TransactionOption txnOpt) {
        super(resourceId, sequenceGenIDForCompatibility, killableQuery, killMessage, moduleName, ignoreDataTruncError, txnOpt);
    }

    public ReadOnlyDBAdapter(String resourceId, Long sequenceGenIDForCompatibility, boolean killableQuery, String killMessage, String moduleName, boolean ignoreDataTruncError) {
        super(resourceId, sequenceGenIDForCompatibility, killableQuery, killMessage, moduleName, ignoreDataTruncError);
    }

    public ReadOnlyDBAdapter(String resourceId, Long sequenceGenIDForCompatibility, boolean killableQuery, String killMessage, String moduleName, TransactionOption txnOpt) {
        super(resourceId, sequenceGenIDForCompatibility, killableQuery, killMessage, moduleName, txnOpt);
    }

    public ReadOnlyDBAdapter(String resourceId, Long sequenceGenIDForCompatibility) {
        super(resourceId, sequenceGenIDForCompatibility);
    }

    public ReadOnlyDBAdapter(String resourceId, Long sequenceGenIDForCompatibility, boolean ignoreDataTruncError, TransactionOption txnOpt) {
        super(resourceId, sequenceGenIDForCompatibility, ignoreDataTruncError, txnOpt);
    }

    public ReadOnlyDBAdapter(String resourceId, Long sequenceGenIDForCompatibility, boolean ignoreDataTruncError) {
        super(resourceId, sequenceGenIDForCompatibility, ignoreDataTruncError);
    }

    public ReadOnlyDBAdapter(String resourceId, Long sequenceGenIDForCompatibility, TransactionOption txnOpt) {
        super(resourceId, sequenceGenIDForCompatibility, txnOpt);
    }

    /**
     * Synchronized with its own null re-check, so threads that all saw null in getConnection still
     * build only one DataSource.
     */
    private static synchronized void initConnection() throws Exception {

        if (ds == null) {
            String dbParamFilePath = PersistenceInitializer.getDBParamsFilePath();
            Properties properties = PersistenceInitializer.getDBProps(dbParamFilePath);
            // Loads the driver class before the data source is created.
            Class.forName(properties.getProperty("drivername"));
            Properties dbProps = new Properties();
            // Copies every entry first so url, drivername and the rest carry over unchanged, then
            // overrides the credentials and pool size.
            dbProps.putAll(properties);
            dbProps.put("username", properties.getProperty("ro.username"));
            // The ro.password entry is expected encrypted; a decrypt failure propagates and leaves
            // ds null.
            dbProps.put("password", CryptoUtil.decrypt(properties.getProperty("ro.password")));
            // Pool size falls back to 5 when ro.maxsize is absent.
            dbProps.put("maxsize", properties.getProperty("ro.maxsize", "5"));
            // Non-transactional data source, created once and shared by all adapter instances.
            ds = PCRdbAPI.INSTANCE().getDataSourceManager().createNonTxnDataSource(dbProps);
        }

    }

    public Connection getConnection() throws Exception {
        if(ds == null){
            // If initialization throws, the exception reaches the caller and ds stays null, so the
            // next call retries the whole setup.
            initConnection();
        }
        // Each call hands out a new connection from the shared pool; the caller is responsible for
        // closing it.
        return ds.getConnection();
    }
}
