/*
 * Builds the non-transactional connection pool and the data source over it from database
 * properties. Pool limits are read from AppResources when the instance is created, with defaults
 * of 5 minimum and 10 maximum connections, a 300000 ms idle timeout and a 10000 ms eviction
 * interval. initializeDs chains the steps: a ConnectionCreator is initialized with the properties,
 * then wrapped in a ConnectionFactory, then an OPConnectionPool, then an OPNonTxnDataSource.
 */
package com.zoho.onpremise.db.cp;

import com.zoho.cp.ConnectionCreator;
import com.zoho.sas.container.AppResources;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPDataSourcePlugIn {

    private static final Logger LOGGER = Logger.getLogger(OPNonTxnDataSource.class.getName());
    private final long idleTimeout= AppResources.getLong("zrop.non.txn.cp.idle.timeout",300000L); // idle timeout of a connection in milli sec
    private final long evictionInterval = AppResources.getLong("zrop.non.txn.cp.idle.eviction.interval",10000L); // idle eviction interval in milli sec
    private final int maxSize = AppResources.getInteger("zrop.non.txn.cp.max.size", 10); // max size of the connections
    private final int minSize = AppResources.getInteger("zrop.non.txn.cp.min.size", 5);
    /**
     * Stays null until initializeDs succeeds, so getDataSource returns null before that.
     */
    private OPNonTxnDataSource ds = null;
    private Properties dbProps;

    public void initializeDs(final Properties dbProps) throws Exception{
        // Stored before the pool is built because the data source constructor reads the exception
        // sorter class name from these properties.
        this.dbProps = dbProps;
        ConnectionCreator creator = new ConnectionCreator();
        creator.initialize(dbProps);
        createDataSource(creator);
    }
    private void createDataSource(ConnectionCreator creator) throws Exception{

        OPConnectionPool connectionPool = null;
        try {
            ConnectionFactory cf = new ConnectionFactory(creator);
            connectionPool = new OPConnectionPool(cf,maxSize,minSize,idleTimeout,evictionInterval);
            ds = new OPNonTxnDataSource(connectionPool,this.dbProps);
            LOGGER.log(Level.INFO,"DataSource has created successfully :: {0}",ds);
        }catch (final Exception e){
            // If the pool constructor itself threw, connectionPool is still null and there is
            // nothing to close.
            if (connectionPool != null) connectionPool.close();
            // Only the original message is carried over into the new exception.
            throw new Exception("connection pool creation failed.\n" + e.getMessage());
        }
    }

    public OPNonTxnDataSource getDataSource(){
        return this.ds;
    }
    public int getMaxSize() {
        return maxSize;
    }

    public int getMinSize() {
        return minSize;
    }

    public long getIdleTimeout() {
        return idleTimeout;
    }
}
