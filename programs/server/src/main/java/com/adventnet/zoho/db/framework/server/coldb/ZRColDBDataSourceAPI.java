package com.adventnet.zoho.db.framework.server.coldb;

import java.util.Properties;
import javax.sql.DataSource;

/**
 * Gives the data source of the columnar database.
 */
public interface ZRColDBDataSourceAPI {

	public DataSource getDataSource(Properties connProps);
}

