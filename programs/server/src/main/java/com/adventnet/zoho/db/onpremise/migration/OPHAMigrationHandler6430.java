package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.zoho.db.onpremise.fileshare.OPNetworkSyncInfo;
import com.adventnet.zoho.db.onpremise.fileshare.SyncType;
import com.adventnet.zoho.db.onpremise.ha.action.manager.DBHAConfigureStrategy;
import com.adventnet.zoho.db.onpremise.ha.action.manager.HAManager;
import com.adventnet.zoho.db.onpremise.ha.action.manager.OPHAHelper;
import com.adventnet.zoho.db.onpremise.ha.fileshare.HAFileTransfer;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The constructor is private, so INSTANCE is the only object of this class; callers reach it
 * through the static getter Lombok generates for it.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class OPHAMigrationHandler6430 {
    private static final Logger LOGGER = Logger.getLogger(OPHAMigrationHandler6430.class.getName());
    private static final String POSTGRES = "postgres";
    private static final String REPL_PASSWORD_KEY = "repl.password";
    private static final String DEFAULT_REPL_PASSWORD = "postgres";
    private static final Path DB_PARAMS_RELATIVE_PATH = Path.of("conf", "database_params.conf");
    private static final String REPL_PASSWORD_STAGING_DIR = "conf/HA/repl_password_staging";
    @Getter
    private static final OPHAMigrationHandler6430 INSTANCE = new OPHAMigrationHandler6430();

    /**
     * Rotates the default postgres replication password to a random one.
     * <p>
     * Only the primary performs the rotation; the new password is written to the database params of both
     * nodes and set on the replication role.
     */
    public void updateHAReplicationPassword() {
        // Every failure is logged and swallowed, so the caller's migration continues and the setup
        // keeps whatever password it had.
        try {
            if (!isDBHAConfigured()) {
                return;
            }
            // Only the primary rotates. A standby returns here without touching either node.
            if (isStandbyNode()) {
                LOGGER.log(Level.INFO, "[HA] This node's DB is in recovery ( standby ), the primary owns the replication password rotation. Skipping");
                return;
            }
            // The stored value is decrypted before this comparison. A missing key gives null,
            // which is not equal to "postgres", so nothing is rotated.
            if (!POSTGRES.equals(getConfiguredReplPassword())) {
                LOGGER.log(Level.INFO, "[HA] Replication password is not the default one, nothing to migrate");
                return;
            }
            LOGGER.log(Level.INFO, "[HA] Replication user is still on the default password, going to rotate it");
            rotateReplicationPassword();
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "[HA] Failed to rotate the postgres replication password, the setup stays on the default one", exception);
        }
    }

    /**
     * Returns true only when HA is enabled and its status is exactly CONFIGURED. Any other status,
     * including a partial setup, skips the migration.
     */
    private boolean isDBHAConfigured() {
        HAManager haManager = HAManager.getInstance();
        if (!haManager.isHAEnabled()) {
            LOGGER.log(Level.INFO, "[HA] HA is not configured in this setup, skipping replication password migration");
            return false;
        }
        HAManager.HAConfigurationStatus status = haManager.getHAConfigStatus();
        if (status != HAManager.HAConfigurationStatus.CONFIGURED) {
            LOGGER.log(Level.INFO, "[HA] HA setup is not complete yet ( status :: {0} ), skipping replication password migration", status);
            return false;
        }
        return true;
    }

    private boolean isStandbyNode() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT pg_is_in_recovery()")) {
            // An empty result set counts as not in recovery, so the node is treated as the
            // primary.
            return resultSet.next() && resultSet.getBoolean(1);
        }
    }

    private String getConfiguredReplPassword() throws Exception {
        Properties dbParams = FileUtils.readPropertyFile(new File(PersistenceInitializer.getDBParamsFilePath()));
        String storedPassword = dbParams.getProperty(REPL_PASSWORD_KEY);
        if (storedPassword == null) {
            LOGGER.log(Level.INFO, "[HA] {0} is not present in the database params", REPL_PASSWORD_KEY);
            return null;
        }
        // repl.password holds the encrypted form. The "postgres" password provider turns it back
        // into plain text for the comparison above.
        return PersistenceUtil.getDBPasswordProvider(POSTGRES).getPassword(storedPassword);
    }

    /**
     * The steps run in this order: push to the standby, then update the local params, then reset
     * the role. If the push throws, neither node's local state has changed. If the role reset
     * throws, both params files are put back to the previous encrypted value and the exception is
     * rethrown.
     */
    private void rotateReplicationPassword() throws Exception {
        String newPassword = PersistenceUtil.generateRandomPassword();
        String encryptedPassword = PersistenceUtil.getDBPasswordProvider(POSTGRES).getEncryptedPassword(newPassword);
        String oldEncryptedPassword = FileUtils.readPropertyFile(new File(PersistenceInitializer.getDBParamsFilePath())).getProperty(REPL_PASSWORD_KEY);

        // Push the new password to the standby's database params before this node's password changes,
        // so a failed push leaves both nodes on the old password.
        pushReplPasswordToStandby(encryptedPassword);

        try {
            // reconfigure the primary only after the standby holds the same password.
            PersistenceUtil.removeKeyInDBConf(REPL_PASSWORD_KEY);
            PersistenceUtil.addKeyInDBConf(REPL_PASSWORD_KEY, encryptedPassword);
            LOGGER.log(Level.INFO, "[HA] New replication password updated in this node's database params");

            // The role gets the plain-text password. The params files only ever hold the encrypted
            // form.
            DBHAConfigureStrategy.resetReplicationRolePassword(newPassword);
        } catch (Exception exception) {
            try {
                PersistenceUtil.removeKeyInDBConf(REPL_PASSWORD_KEY);
                PersistenceUtil.addKeyInDBConf(REPL_PASSWORD_KEY, oldEncryptedPassword);
                pushReplPasswordToStandby(oldEncryptedPassword);
            } catch (Exception rollbackException) {
                exception.addSuppressed(rollbackException);
            }
            throw exception;
        }
        LOGGER.log(Level.INFO, "[HA] Replication password rotated on both the nodes");
    }

    /**
     * Fetches the standby's database params over the HA channel, overwrites its repl.password
     * and pushes it back.
     * <p>
     * The file is pulled into a dedicated staging directory, which is removed afterwards.
     */
    private void pushReplPasswordToStandby(String encodedPassword) throws Exception {
        Path stagingDir = Path.of(OPHAHelper.getServerHome(), REPL_PASSWORD_STAGING_DIR);
        // A PULL lands the file at the same relative path under stagingDir, for example
        // <home>/conf/HA/repl_password_staging/conf/database_params.conf.
        Path stagedDbParams = stagingDir.resolve(DB_PARAMS_RELATIVE_PATH);
        try {
            Files.createDirectories(stagedDbParams.getParent());
            HAFileTransfer stagingTransfer = HAFileTransfer.withPaths(stagingDir, null);

            // pull the standby's current database params
            stagingTransfer.transfer(OPNetworkSyncInfo.ofFile(DB_PARAMS_RELATIVE_PATH), SyncType.PULL);
            // This check aborts before anything is edited or pushed, so a failed pull changes
            // nothing on either node.
            if (Files.notExists(stagedDbParams)) {
                throw new IllegalStateException("Standby's database params could not be pulled to " + stagedDbParams);
            }

            // overwrite just the password
            Properties standbyDbParams = FileUtils.readPropertyFile(stagedDbParams.toFile());
            standbyDbParams.setProperty(REPL_PASSWORD_KEY, encodedPassword);
            // The whole file is rewritten from the loaded Properties. Every other key keeps the
            // value that was read.
            FileUtils.writeToFile(stagedDbParams.toFile(), standbyDbParams, "");

            // push it back
            stagingTransfer.transfer(OPNetworkSyncInfo.ofFile(DB_PARAMS_RELATIVE_PATH), SyncType.PUSH);
            LOGGER.log(Level.INFO, "[HA] New replication password pushed to the standby's database params");
        } finally {
            // The staging copy is removed whether the push succeeded or failed.
            if (Files.exists(stagingDir)) {
                org.apache.commons.io.FileUtils.deleteDirectory(stagingDir.toFile());
            }
        }
    }
}
