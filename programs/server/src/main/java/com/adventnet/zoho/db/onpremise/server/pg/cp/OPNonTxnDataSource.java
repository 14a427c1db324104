/*
 * DataSource over an OPConnectionPool that hands out LogicalConnections with auto-commit on. Each
 * instance adds itself to a static registry when built and leaves it on close, so
 * destroyAllConnectionPool can shut down every live pool. getConnection borrows a ConnectionDetail
 * from the pool and wraps it; on failure it notifies the connection factory and throws an
 * SQLException. Most of the remaining DataSource methods return null, false or zero, or do
 * nothing.
 */
package com.adventnet.zoho.db.onpremise.server.pg.cp;

import com.zoho.cp.ConnectionDetail;
import com.zoho.cp.LogicalConnection;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class OPNonTxnDataSource implements DataSource {
    
    private final OPConnectionPool connPool;
    
    /**
     * Holds every instance that has not been closed; the constructor adds entries and only close
     * removes them.
     */
    private static final Set<OPNonTxnDataSource> DATASOURCE_SET = Collections.synchronizedSet(new HashSet<>());
    
    private static final Logger LOGGER = Logger.getLogger(OPNonTxnDataSource.class.getName());

   
    OPNonTxnDataSource(OPConnectionPool connPool) {
        this.connPool = connPool;
        DATASOURCE_SET.add(this);
    }
   
    public void close() {
        try {
            // The pool is marked inactive before its connections are force-aborted.
            connPool.setActive(false);
            abortAllConnection(true);
            LOGGER.log(Level.INFO,"Connection pool has closed successfully. IP -> {0}", connPool.getConnectionFactory().getDBIp());     //No I18N
        } catch (Exception e) {
            //don't throw
            LOGGER.log(Level.SEVERE,"Unable to close ConnectionPool. IP -> {0}", connPool.getConnectionFactory().getDBIp());     //No I18N
            LOGGER.log(Level.SEVERE,"EXCEPTION :: ",e); //No I18N
        } finally {
            // Removal is in finally, so a failed close still drops this source from the registry
            // and destroyAllConnectionPool will not try it again.
            DATASOURCE_SET.remove(this);
        }
    }
    
    public void abortAllConnection(boolean isForce) {
        connPool.abortAllConnections(isForce);
    }

    @Override
    public Connection getConnection() throws SQLException {
        try {
            ConnectionDetail detail = connPool.getConnectionDetail();
            LOGGER.log(Level.FINE, "Connection got successfully from NonTxn. IP -> {0}", connPool.getConnectionFactory().getDBIp()); //No I18N
            return getConnection(detail);
        } catch (Exception e) {
            // When the cause is already an SQLException it is rethrown as it is, skipping the
            // factory notification below.
            if(e.getCause() != null && e.getCause() instanceof SQLException){
                throw (SQLException)e.getCause();
            }
            SQLException sqlException = new SQLException(" Exception occurred during get connection from datasource", e);
            // Other failures are reported to the factory as a new SQLException, and then a
            // separate SQLException carrying the original message is thrown to the caller.
            connPool.connectionFactory.handleOnConnectException(sqlException);
            throw new SQLException(e.getMessage(), e);
        }
    }

    private LogicalConnection getConnection(ConnectionDetail detail) throws Exception {
        LogicalConnection logicalConn = new LogicalConnection(detail);
        try {
            // Since this class is considered as NonTxn, the auto commit should be enabled always.
            logicalConn.setAutoCommit(true);
            return logicalConn;
        }
        catch (Exception e) {
            // A connection whose auto-commit cannot be set is closed before the rethrow, so it is
            // never handed out half set up.
            logicalConn.close();
            throw e;
        }
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return null;
    }

    public static synchronized void destroyAllConnectionPool(){
        // Iterates over a copy because each close removes its source from DATASOURCE_SET, which
        // would break iteration over the live set.
        Set<OPNonTxnDataSource> dsSet = new HashSet<>(DATASOURCE_SET);
        dsSet.forEach(OPNonTxnDataSource::close);
    }

    @Override
    public <T> T unwrap(Class<T> aClass) {
        return null;
    }

    @Override
    public boolean isWrapperFor(Class<?> aClass) {
        return false;
    }

    @Override
    public PrintWriter getLogWriter() {
        return null;
    }

    @Override
    public void setLogWriter(PrintWriter printWriter) {

    }

    @Override
    public void setLoginTimeout(int seconds) {

    }

    @Override
    public int getLoginTimeout() {
        return 0;
    }

    @Override
    public Logger getParentLogger() {
        return null;
    }
}
