/*
 * A single shared helper, built on first use, that reads optional extra settings from zrop_ha.conf
 * in HOCON format. It routes HA config reads through HAResourceManager, and reloadHAConf marks
 * that config stale so the next read reloads it. It also offers static utilities for creating
 * files and checking a PostgreSQL replication slot.
 */
package com.adventnet.zoho.db.onpremise.ha.action.manager;

import com.adventnet.db.api.RelationalAPI;
import com.zoho.framework.utils.FileUtils;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.toolkit.conf.Config;
import com.zoho.toolkit.conf.ConfigFactory;
import com.zoho.toolkit.conf.ConfigFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;

import lombok.Getter;
import lombok.extern.java.Log;

@Log
public class OPHAHelper {

    /**
     * Made absolute and normalized, so segments such as "." and ".." are gone from the returned
     * path.
     */
    private static final String SERVER_HOME = Path.of(FileUtils.SERVER_HOME).toAbsolutePath().normalize().toString();

    @Getter
    private final Config opHAProps;

    @Getter
    private final Config fileSyncConfig;

    public static OPHAHelper getInstance() {
        return Instance.INSTANCE;
    }

    private OPHAHelper() {
        Path zropHaPropFile = Path.of(FileUtils.SERVER_HOME, "conf", "zrop_ha.conf");
        if (zropHaPropFile.toFile().exists()) {
            opHAProps = ConfigFactory.parseFile(zropHaPropFile, ConfigFormat.HOCON);
        } else {
            // An empty config when the file is absent, so lookups such as getAllowedReplLagMB fall
            // back to their defaults.
            opHAProps = ConfigFactory.parseMap(Map.of());
        }
        fileSyncConfig = ConfigFactory.parseMap(Map.of());
    }

    public static String getServerHome() {
        return SERVER_HOME;
    }

    public OPHAConfig getOPHAConfig() {
        return HAResourceManager.getInstance().getConfig();
    }

    public void reloadHAConf() {
        // Only stamps the time; the file is reread by the next getOPHAConfig call, not here.
        HAResourceManager.getInstance().setModifiedTime(System.currentTimeMillis());
        log.log(Level.INFO, "[HA] modified time updated for ha resource");
    }

    public long getAllowedReplLagMB() {
        // Returns 100 when the key is absent.
        return opHAProps.getLong("zrop.ha.allowed.replication.lag", 100L);
    }

    /**
     * Does nothing if the path exists. createFile does not create missing parent directories, and
     * its failures surface unchecked.
     */
    public static void createFileIfNotExists(Path path) {
        if (Files.notExists(path)) {
            CodeBlockExecutor.runAsUnchecked(() -> Files.createFile(path));
        }
    }

    public static boolean isReplicationSlotActive(String slotName) throws SQLException {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT active FROM pg_replication_slots WHERE slot_name = ?")) {
            statement.setString(1, slotName);
            try (ResultSet resultSet = statement.executeQuery()) {
                // Returns false both when no slot has that name and when the slot exists but is
                // inactive.
                return resultSet.next() && resultSet.getBoolean("active");
            }
        }
    }

    /**
     * Holder idiom. INSTANCE is built when getInstance first touches this class, and class
     * initialization runs only once, so concurrent first callers share one instance.
     */
    private static class Instance {
        private static final OPHAHelper INSTANCE = new OPHAHelper();
    }
}
