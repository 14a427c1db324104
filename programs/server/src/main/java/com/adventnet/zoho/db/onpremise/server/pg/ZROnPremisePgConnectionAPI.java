/*
 * Provides PostgreSQL connections from one DataSource shared by all instances. The constructor
 * that first finds it unset builds it: when zrop.non.txn.cp.enabled is true (the default), a
 * non-transactional pool is created from database_params.conf plus the default properties and pool
 * settings; otherwise the RelationalAPI data source is reused. Later instances skip setup, and
 * getConnection borrows from that shared source.
 */
package com.adventnet.zoho.db.onpremise.server.pg;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.zoho.db.framework.server.pg.ZRPgConnectionAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.onprem.fw.pc.core.components.rdb.PCRdbAPI;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

public class ZROnPremisePgConnectionAPI implements ZRPgConnectionAPI {

    /**
     * Static, so it is set once by the first constructor that sees it null and then reused by
     * every instance.
     */
    private static DataSource ds = null;
    @Override
    public Connection getConnectionWithCustomSchema(String schema) throws Exception {
        return null;
    }

    @Override
    public boolean isThereFreeConnection() {
        return false;
    }

    public ZROnPremisePgConnectionAPI() throws Exception {
        if (ds == null) {
            // Any value other than "true" (case-insensitive, after trimming) selects the
            // RelationalAPI data source instead.
            boolean isNonTxnCPEnabled = Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("zrop.non.txn.cp.enabled", "true").trim());
            if (isNonTxnCPEnabled) {
                Properties dbProps = new Properties();
                String dbParamFileName = "database_params.conf";
                String dbParamFilePath = ZDBUtil.ZROP_CONF + File.separator + dbParamFileName;

                dbProps.putAll(PersistenceInitializer.getDBProps(dbParamFilePath));
                // The defaults are added after the file's properties, so the default wins when a
                // key appears in both.
                dbProps.putAll(PersistenceInitializer.getDefaultDBProps());

                // Pool limits are set last so they override both property sources; with no
                // configuration the pool gets sizes 5 to 15, blocking timeout 120 and idle timeout
                // 900.
                dbProps.setProperty("maxsize", ZDBGeneralUtil.getPropFromConfiguration("zrop.non.txn.cp.max.size", "15"));
                dbProps.setProperty("minsize", ZDBGeneralUtil.getPropFromConfiguration("zrop.non.txn.cp.min.size", "5"));
                dbProps.setProperty("blockingtimeout", ZDBGeneralUtil.getPropFromConfiguration("zrop.non.txn.cp.blocking.timeout", "120"));
                dbProps.setProperty("idletimeout", ZDBGeneralUtil.getPropFromConfiguration("zrop.non.txn.cp.idle.timeout", "900"));

                ds = PCRdbAPI.INSTANCE().getDataSourceManager().createNonTxnDataSource(dbProps);
            } else {
                ds = RelationalAPI.getInstance().getDataSource();
            }
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Requires that a constructor has already run, since ds is only assigned there.
        return ds.getConnection();
    }
}
