/*
 * A DataSource backed by an OPConnectionPool. Each connection request borrows a raw connection
 * from the pool, sets a schema on it if one was asked for, and returns an OPConnection built from
 * a ConnectionDetail (pool, raw connection, custom-schema flag) together with the exception
 * sorter. The constructor creates the exception sorter from a class name in the properties and
 * registers a JVM shutdown hook that closes the pool. The class also exposes pool statistics and a
 * way to clear the pool.
 */
package com.zoho.onpremise.db.cp;

import com.zoho.cp.ExceptionSorter;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class OPNonTxnDataSource implements DataSource {

    private final OPConnectionPool connPool;
    /**
     * Created reflectively with a no-argument constructor. If the "exceptionsorterclassname"
     * property is missing or names an unknown class, construction fails.
     */
    private final ExceptionSorter exSorter;

    private static final Logger LOGGER = Logger.getLogger(OPNonTxnDataSource.class.getName());


    OPNonTxnDataSource(final OPConnectionPool connPool,Properties dbProps) throws Exception {
        this.connPool = connPool;
        this.exSorter = (ExceptionSorter) Class.forName(dbProps.getProperty("exceptionsorterclassname")).newInstance();
        Runtime.getRuntime().addShutdownHook(new Thread() {

            private OPConnectionPool pool = connPool;

            @Override
            public void run() {
                try {
                    // The check avoids closing a pool a second time if it was already closed
                    // before the JVM shut down.
                    if(pool != null && !pool.isClosed()) {
                        pool.close();
                        LOGGER.log(Level.INFO,"Successfully destroyed connection pool ( cpObject-{0} ).",pool);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE,"unable to destroy Connection Pool.");
                    LOGGER.log(Level.SEVERE,"{0}", e.getStackTrace());
                }
            }
        });
    }

    public Connection getConnectionWithCustomSchema(String schemaName) throws SQLException{
        try {
            // Passing true with the name makes the helper call setSchema before wrapping.
            return getConnection(true,schemaName);
        } catch (Exception e) {
            throw  new SQLException("unable to get Connection.\n" + e.getMessage());
        }
    }
    private Connection getConnection(boolean isCustomSchema,String schema) throws Exception {
        Connection directConnection = null;
        try {
            directConnection = connPool.borrowObject();
            if(isCustomSchema){
                // The schema is set on the raw connection before wrapping, so a failure here still
                // leaves a live connection for the catch block to clean up.
                directConnection.setSchema(schema);
            }
            final ConnectionDetail conDetail = new ConnectionDetail(connPool,directConnection,isCustomSchema);
            return new OPConnection(conDetail,exSorter );
        }catch(Exception e){
            // A non-null raw connection means the borrow succeeded and setSchema or the wrapping
            // failed afterwards. Without a custom schema, the logged schema is null.
            if(directConnection != null){
                LOGGER.log(Level.SEVERE,"unable to set schema as \"{0}\".",schema);
                try {
                    directConnection.close();
                }finally {
                    // Invalidated in the finally block so the pool discards the connection even if
                    // close throws.
                    connPool.invalidateObject(directConnection);
                }
            }else {
                LOGGER.log(Level.SEVERE,"unable to get Connection from non txn cp.");
            }
            // The original exception is rethrown; the public entry points wrap it in a
            // SQLException.
            throw e;
        }
    }
    public int getIdleCount(){
        return connPool.getNumIdle();
    }
    public boolean isThereFreeConnection(){
        // True while the borrowed count is below the pool maximum. For example, 9 active with a
        // maximum of 10 gives true, and 10 active gives false.
        return connPool.getNumActive()<connPool.getMaxActive();
    }

    @Override
    public Connection getConnection() throws SQLException {
        try {
            // With false and null, no schema is set, so the connection keeps whatever schema the
            // pool gave it.
            return getConnection(false, null);
        }catch (Exception e){
            throw new SQLException("can not get connection.\n" + e.getMessage());
        }
    }
    public void abortAllConnection(){
        connPool.clear();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return null;
    }

    @Override
    public <T> T unwrap(Class<T> iface) {
        return null;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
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
