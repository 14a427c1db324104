package com.adventnet.zoho.db.framework.server.persistence;

import java.sql.Connection;
import java.util.Map;

/**
 * Reserves and looks up the data spaces that hold users' data.
 */
public interface ZRPersistenceAPI {

	public boolean dataSpaceExists(String nameSpaceKey) throws Exception;
	public boolean reserveDataSpace(String nameSpaceKey, String clusterTag) throws Exception;
	public boolean reserveDataSpace(String zuid) throws Exception;
	public boolean unreserveDataSpace(long zuid, String siid) throws Exception;
	public Map getDataSpaceCacheMap();
	public Connection getSlaveDataSourceConnection();
	public void unreserveDataSpace(String siid) throws Exception;
	public void updateDataSpaceName(String encryptedSpaceName, String newFirstName) throws Exception;
}

