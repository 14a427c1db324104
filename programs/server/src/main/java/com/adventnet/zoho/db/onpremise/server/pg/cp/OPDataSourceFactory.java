/*
 * Builds a non-transactional pooled DataSource from database properties. A ConnectionCreator is
 * initialised with them and the pool limits are parsed; then an OPConnectionPool is wrapped in an
 * OPNonTxnDataSource and registered for idle-connection removal. If a step after the pool is
 * created fails, the pool's connections are aborted and a new exception is thrown.
 */
package com.adventnet.zoho.db.onpremise.server.pg.cp;

import com.zoho.cp.ConnectionCreator;
import com.zoho.cp.IdleConnectionRemover;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class OPDataSourceFactory {
    
    private static final Logger LOGGER = Logger.getLogger(OPDataSourceFactory.class.getName());
    
    public static DataSource getDataSource(Properties dbProps) throws Exception {
        ConnectionCreator creator = new ConnectionCreator();
        creator.initialize(dbProps);
        
        // Missing keys fall back to 5 connections, blocking timeout 30 and idle timeout 1800;
        // values are trimmed, and a non-numeric one throws NumberFormatException before any pool
        // exists.
        int maxSize = Integer.parseInt(dbProps.getOrDefault("maxsize", "5").toString().trim());
        int blockingTimeOut = Integer.parseInt(dbProps.getOrDefault("blockingtimeout", "30").toString().trim());
        int idleTimeOut = Integer.parseInt(dbProps.getOrDefault("idletimeout", "1800").toString().trim());
        
        return createDataSource(creator,maxSize,blockingTimeOut,idleTimeOut);
        
    }
    
    private static DataSource createDataSource(ConnectionCreator creator, int maxSize, int blockingTimeOut, int maxIdleTime) throws Exception {
        OPConnectionPool connectionPool = null;
        try {
            connectionPool = new OPConnectionPool(creator, maxSize, blockingTimeOut, maxIdleTime);
            DataSource ds = new OPNonTxnDataSource(connectionPool);
            // Registration comes after the data source is built because both the source and its
            // pool are passed in.
            IdleConnectionRemover.register(ds, connectionPool);
            LOGGER.log(Level.INFO, "DataSource created successfully. IP -> {0}", connectionPool.getConnectionFactory().getDBIp()); //No I18N
            return ds;
        } catch (Exception e) {
            if (connectionPool != null) {
                // connectionPool is null only if the pool constructor itself threw; otherwise any
                // connections it opened are aborted.
                connectionPool.abortAllConnections();
            }
            // The new exception carries the original message after a fixed first line.
            throw new Exception("connection pool creation failed.\n" + e.getMessage()); //No I18N
        }
    }
}
