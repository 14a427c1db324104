/*
 * Subclass of the shared ConnectionPool that keeps the factory and maximum size it was built with
 * so other classes in this package can read them; getConnectionDetail just delegates. The
 * constructor is package-private, so instances are created within this package, as
 * OPDataSourceFactory does.
 */
package com.adventnet.zoho.db.onpremise.server.pg.cp;

import com.zoho.cp.ConnectionDetail;
import com.zoho.cp.ConnectionFactory;
import com.zoho.cp.ConnectionPool;

public class OPConnectionPool extends ConnectionPool {
    
    /**
     * Public so OPNonTxnDataSource can reach the factory directly when reporting connection
     * failures.
     */
    public final ConnectionFactory connectionFactory;
    private final int maxSize;
    
    OPConnectionPool(ConnectionFactory cf, int maxSize, int blockingTimeOut, int maxIdleTime) throws Exception {
        super(maxSize, cf, blockingTimeOut, maxIdleTime);
        this.connectionFactory = cf;
        this.maxSize = maxSize;
    }
    
    public ConnectionFactory getConnectionFactory() {
        return this.connectionFactory;
    }
    
    @Override
    public ConnectionDetail getConnectionDetail() throws Exception {
        return super.getConnectionDetail();
    }
    
    public int getMaxSize() {
        return this.maxSize;
    }
}
