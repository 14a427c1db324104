// Stand-in for the maker's server framework (HA, startup and tools).
package com.zoho.mickey.ha.db;

import com.adventnet.db.api.RelationalAPI;
import com.zoho.mickey.ha.HAImpl;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Database HA: as HA of the application, and the node that serves as the primary records itself
 * as the last primary of the database.
 */
public class DataBaseHAImpl extends HAImpl {

    @Override
    public void postStartProcess() throws Exception {
        super.postStartProcess();
        Files.createDirectories(DataBaseHAUtil.lastMasterFile().getParent());
        Files.writeString(DataBaseHAUtil.lastMasterFile(), config.ipaddr() == null ? "" : config.ipaddr());
    }

    /**
     * MASTER or SLAVE: the mode HA runs in on this node, else what the database says (a database
     * in recovery is a standby's).
     */
    public static String getCurrentMode() {
        if (currentMode != null) {
            return currentMode.name();
        }
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT pg_is_in_recovery()")) {
            rs.next();
            return rs.getBoolean(1) ? Mode.SLAVE.name() : Mode.MASTER.name();
        } catch (Exception e) {
            return Mode.MASTER.name();
        }
    }
}
