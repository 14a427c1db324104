// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.dbfailover;

import com.zoho.onprem.fw.pc.common.globalconfig.PCDBSysConfig;

import java.sql.SQLException;

/** Database work of the failover set-up (DC and DR clusters). */
public final class DBFailOverUtil {

    private static final DBFailOverUtil INSTANCE = new DBFailOverUtil();

    private DBFailOverUtil() {
    }

    public static DBFailOverUtil getINSTANCE() {
        return INSTANCE;
    }

    /** Creates the tables the failover keeps its state in (the distribution's settings table). */
    public void createMetaTables() throws SQLException {
        PCDBSysConfig.getINSTANCE().createTable();
    }
}
