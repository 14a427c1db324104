// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.rdb;

import com.zoho.onprem.fw.pc.core.components.general.config.SimpleNodeService;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** The database nodes and the data sources over them. */
public class PCRdbAPI {

    private static final PCRdbAPI INSTANCE = new PCRdbAPI();
    private final SimpleNodeService<DBNode> nodeService = new SimpleNodeService<>(DBNode.class);

    private PCRdbAPI() {
    }

    public static PCRdbAPI INSTANCE() {
        return INSTANCE;
    }

    public SimpleNodeService<DBNode> getRdbNodeService() {
        return nodeService;
    }

    public DataSourceManager getDataSourceManager() {
        return DataSourceManager.INSTANCE;
    }

    /** Plain JDBC data sources built from database settings. */
    public static final class DataSourceManager {
        static final DataSourceManager INSTANCE = new DataSourceManager();

        public javax.sql.DataSource createNonTxnDataSource(Properties dbParams) {
            return new DriverDataSource(dbParams.getProperty("url"), dbParams.getProperty("username"), dbParams.getProperty("password"));
        }
    }
}
