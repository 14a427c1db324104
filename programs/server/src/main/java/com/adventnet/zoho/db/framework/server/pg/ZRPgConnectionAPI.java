package com.adventnet.zoho.db.framework.server.pg;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Gives connections to the PostgreSQL database.
 */
public interface ZRPgConnectionAPI {

	public Connection getConnectionWithCustomSchema(String schema) throws Exception;
	public boolean isThereFreeConnection();
	public Connection getConnection() throws SQLException;
}

