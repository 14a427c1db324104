/*
 * On-premise implementation of the data-space persistence API in which every existence check and
 * reservation reports success, unreserve and rename calls do nothing, and no slave connection is
 * offered. The only state is a static concurrent map of data-space config caches, shared by all
 * instances and handed out by getDataSpaceCacheMap.
 */
package com.adventnet.zoho.db.onpremise.server.persistence;

import com.adventnet.zoho.db.framework.server.persistence.ZRPersistenceAPI;
import com.adventnet.zoho.db.metadata.DataSpaceConfigCache;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class ZROnPremisePersistenceImpl implements ZRPersistenceAPI {
  private static final Logger LOGGER = Logger.getLogger(ZROnPremisePersistenceImpl.class.getName());
    /**
     * Static and concurrent, so every instance and thread sees the same entries; callers fill it
     * through the reference returned below.
     */
    public static final Map<String, DataSpaceConfigCache> DATASPACEMAP = new ConcurrentHashMap<>();
    public ZROnPremisePersistenceImpl()
    {

    }

    @Override
    public boolean dataSpaceExists(String nameSpaceKey) throws Exception {
        return true;
    }

    @Override
    public boolean reserveDataSpace(String nameSpaceKey, String clusterTag) throws Exception {
        return true;
    }

    @Override
    public boolean reserveDataSpace(String zuid) throws Exception {
        return true;
    }

    @Override
    public boolean unreserveDataSpace(long zuid, String siid) throws Exception {
        return true;
    }

    @Override
    public Map getDataSpaceCacheMap() {
        return DATASPACEMAP;
    }

    @Override
    public Connection getSlaveDataSourceConnection() {
        // Callers receive null and have to cope with there being no slave connection.
        return null;
    }

    @Override
    public void unreserveDataSpace(String siid) throws Exception {
        return;
    }

    @Override
    public void updateDataSpaceName(String encryptedSpaceName, String newFirstName) throws Exception {

    }
}
