package com.adventnet.zoho.db.framework.server.cstore;

import java.sql.Connection;

/**
 * Gives connections to the column store, one schema at a time.
 */
public interface ZRCStoreConnectionAPI {

	public Connection getConnection(String schemaName) throws Exception;
}

