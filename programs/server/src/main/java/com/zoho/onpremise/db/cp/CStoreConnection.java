/*
 * Hands out pooled database connections bound to the "reports" schema, but only when no
 * transaction is active. getConnection asks the transaction manager for its status, then
 * reflectively calls the data source's non-public getConnDetailFromPool method and wraps the
 * result in a CStoreConnection set to auto-commit. close resets the schema to "public" before the
 * parent close runs, so the underlying connection is released with that schema.
 */
package com.zoho.onpremise.db.cp;

import com.adventnet.db.api.RelationalAPI;
import com.zoho.cp.LogicalConnection;
import com.zoho.cp.TxDataSource;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

public class CStoreConnection extends LogicalConnection{

    /**
     * Resolved once when the class loads; the cast is needed because both the transaction manager
     * and the pool method come from TxDataSource.
     */
    private static final TxDataSource DATA_SOURCE = (TxDataSource) RelationalAPI.getInstance().getDataSource();
    private static final String REPORT_SCHEMA = "reports";
    private CStoreConnection(com.zoho.cp.ConnectionDetail connectionDetail){
        super(connectionDetail);
    }

    public static Connection getConnection() throws Exception {
        try{
            TransactionManager txn = DATA_SOURCE.getTxManager();
            // getDeclaredMethod only finds methods declared on the runtime class itself, and
            // setAccessible lets a non-public method be invoked.
            Method getConnDetailFromPool = DATA_SOURCE.getClass().getDeclaredMethod("getConnDetailFromPool");
            getConnDetailFromPool.setAccessible(true);
            if(txn.getStatus() == Status.STATUS_NO_TRANSACTION){
                com.zoho.cp.ConnectionDetail detail = (com.zoho.cp.ConnectionDetail) getConnDetailFromPool.invoke(DATA_SOURCE);
                return getConnection(detail);
            }else {
                throw new SQLException("can not get connection while txn status is not equal 6");
            }
        }catch (Exception e){
            // Every failure, including the refusal above, reaches callers as a SQLException whose
            // message starts with the original exception's toString().
            throw new SQLException( e.toString() + " Exception occurred during get connection from datasource");
        }
    }

    private static CStoreConnection getConnection(com.zoho.cp.ConnectionDetail  details) throws Exception {
        CStoreConnection cStoreConnection = new CStoreConnection(details);
        try{
            cStoreConnection.setAutoCommit(true);
            cStoreConnection.setSchema(REPORT_SCHEMA);
            return cStoreConnection;
        }catch (Exception e){
            // If auto-commit or schema setup fails, the connection is closed before rethrowing so
            // it is not leaked.
            cStoreConnection.close();
            throw e;
        }
    }
    @Override
    public void close() throws SQLException{
        try{
            setSchema("public");
        }finally {
            super.close();
        }
    }
}
