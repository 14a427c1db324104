/*
 * Extends the Postgres HA initializer with steps that run before the database starts. Nodes
 * without database HA go straight to the parent behaviour. With HA enabled, lock files choose the
 * path. A standby start lock registers the standby from the primary's info file and restarts.
 * Otherwise replication credentials are pulled from the peer once, and any pending primary port
 * update is applied. After either path, app properties are merged from the primary and a CStore
 * resync lock is created when the peer database is unreachable and this node's database was not
 * the last master.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.tools.prevalent.ConsoleOut;
import com.adventnet.zoho.db.onpremise.ha.qa.windows.WinRemoteAccessHandler;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ha.HAConfig;
import com.zoho.mickey.ha.HAHelper;
import com.zoho.mickey.ha.HAUtil;
import com.zoho.mickey.ha.db.DataBaseHAUtil;
import com.zoho.mickey.ha.db.postgres.HAPostgresDBInitializer;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.deployment.AbstractDBDeployStratgey;
import com.zoho.servicelauncher.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SystemUtils;
import org.tanukisoftware.wrapper.WrapperManager;

public class OPHAPostgresDBInitializer extends HAPostgresDBInitializer {

    static final Logger LOGGER = Logger.getLogger(OPHAPostgresDBInitializer.class.getName());
    private static final Boolean IS_WINDOWS = (System.getProperty("os.name").toLowerCase().contains("windows"));
    /**
     * Built from the server.dir property, separately from HAConstants.HA_CONF_PATH used in
     * preDBServerStartUp. validateHAPermissions reads this one.
     */
    private static final String HA_CONF_PATH = (System.getProperty("server.dir") + File.separator + "conf" + File.separator + "ha.conf");

    /**
     * Any exception in the HA steps is logged and turns into a false result, so the parent startup
     * is not run. A missing primary info file takes this route through the IOException thrown
     * below.
     */
    @Override
    public boolean preDBServerStartUp() throws IOException {
        if (!HAHelper.isDataBaseHAEnabled()) {
            LOGGER.log(Level.INFO, "[HA] Database HA is not enabled hence skipping OP HA initialization");
            return super.preDBServerStartUp();
        }
        try {
            if (new File(HAConstants.HA_STANDBY_STARTUP_LOCKFILE).exists()) {
                File primaryInfoFile = new File(HAConstants.HA_PRIMARY_INFO_FILE);
                if (!primaryInfoFile.exists()) {
                    LOGGER.log(Level.INFO, "[HA] Primary Info file not found, Standby server can't be started");
                    ConsoleOut.println("Primary Info file not found, Standby server can't be started");
                    throw new IOException("Primary Info file not found, Standby server can't be started");
                }
                Properties primaryInfo = Util.readPropertiesFile(HAConstants.HA_PRIMARY_INFO_FILE);
                String machineIP = primaryInfo.getProperty("standbyServerIP");
                String peerIP = primaryInfo.getProperty("primaryServerIP");
                String peerServerPort = primaryInfo.getProperty("primaryWebServerPort");
                String peerDBPort = primaryInfo.getProperty("primaryDBPort");
                String peerMachineUsername = primaryInfo.getProperty("primaryMachineUsername");
                String peerMachinePassword = primaryInfo.getProperty("primaryMachinePassword");
                String peerProductInstallDir;
                // On Windows the peer install directory is the local share name, and
                // primaryInstallDir is ignored.
                if (SystemUtils.IS_OS_WINDOWS) {
                    peerProductInstallDir = HASetup.getWindowsShareName();
                } else {
                    peerProductInstallDir = primaryInfo.getProperty("primaryInstallDir");
                }
                // Reuses HASetupUtil.doHAFileChanges to regenerate ha.conf with the primary as
                // peer.
                HASetupUtil.doHAFileChanges("slave", machineIP, HASetup.getWindowsShareName(), peerIP, peerServerPort, peerDBPort, peerMachineUsername, peerMachinePassword, peerProductInstallDir);
                // Both files are deleted before the restart, so the next start takes the other
                // branch.
                Files.deleteIfExists(new File(HAConstants.HA_STANDBY_STARTUP_LOCKFILE).toPath());
                Files.deleteIfExists(primaryInfoFile.toPath());
                ConsoleOut.println("Standby Registered Successfully. Restarting the instance");
                WrapperManager.restart();
                LOGGER.log(Level.INFO, "[HA] Standby server configured successfully, Starting the server");
            } else {
                // Runs on every start without the standby lock, but returns early once
                // repl.password is present.
                configureDBReplication();
                File updateLockFile = new File(HAConstants.HA_STANDBY_UPDATE_LOCKFILE);
                // An update lock marks a pending change of the primary's ports. The info file is
                // optional, and the lock is deleted either way.
                if (updateLockFile.exists()) {
                    File primaryUpdateInfoFile = new File(HAConstants.HA_PRIMARY_UPDATE_INFO_FILE);
                    if (primaryUpdateInfoFile.exists()) {
                        LOGGER.log(Level.INFO, "[HA] Going to update primary Info with update file");
                        Properties primaryUpdateInfo = Util.readPropertiesFile(HAConstants.HA_PRIMARY_UPDATE_INFO_FILE);
                        String peerServerPort = primaryUpdateInfo.getProperty("primaryWebServerPort");
                        String peerDBPort = primaryUpdateInfo.getProperty("primaryDBPort");
                        Properties haProps = new Properties();
                        // Loads the existing ha.conf so only the two port keys change and all
                        // other keys are kept. A missing port value throws NullPointerException
                        // from put and fails startup.
                        try (FileInputStream haConfStream = new FileInputStream(HAConstants.HA_CONF_PATH)) {
                            haProps.load(haConfStream);
                        }
                        haProps.put("http.poll.connectorport", peerServerPort);
                        haProps.put("peer.db.port", peerDBPort);
                        OPHAUtil.storePropertiesInFile(haProps, new File(HAConstants.HA_CONF_PATH));
                        Files.deleteIfExists(primaryUpdateInfoFile.toPath());
                        LOGGER.log(Level.INFO, "[HA] Primary Info updated with update file. Proceeding with startup");
                    }
                    Files.deleteIfExists(updateLockFile.toPath());
                } else {
                    LOGGER.log(Level.INFO, "[HA] Info update skipped");
                }

            }
            mergeProps();
            initializeCStoreSync();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[HA] Exception while initializing HA EX: ", ex);
            return false;
        }
        return super.preDBServerStartUp();
    }


    /**
     * Pulls keys, configuration and the lib directory from the peer, then reads the replication
     * password from the db info file. It uses the same blank-and-append edit as
     * HASetupUtil.setupHA, but with the primary's password, so both nodes share it. A missing
     * databaseReplPassword throws, and startup returns false.
     */
    private void configureDBReplication() {
        Properties dbParams = Util.readPropertiesFile(Paths.get(SERVER_HOME, "conf", "database_params.conf").toString());
        if (dbParams.containsKey("repl.password")) {
            LOGGER.log(Level.INFO, "[HA] DB replication is already configured ");
            return;
        }
        OPHAUtil.pullFilesFromPeer(List.of(
                HAFileSyncParams.createFileSyncParams(Paths.get("conf", "ha_db_info.txt")),
                HAFileSyncParams.createFileSyncParams(Paths.get("masterIV")),
                HAFileSyncParams.createFileSyncParams(Paths.get("masterKey")),
                HAFileSyncParams.createFileSyncParams(Paths.get("conf", "customer-config.xml")),
                HAFileSyncParams.createFileSyncParams(Paths.get("ColDB", "conf", "security-privatekey.xml")),
                HAFileSyncParams.createFileSyncParams(Paths.get("ColDB", "conf", "configuration.properties")),
                HAFileSyncParams.createFileSyncParams(Paths.get("conf", "security-privatekey.xml")),
                HAFileSyncParams.createFileSyncParams(Paths.get("webapps", "ROOT", "WEB-INF", "conf", "security-privatekey.xml"))));
        OPHAUtil.pullFilesFromPeer(List.of(
                HAFileSyncParams.createDirectorySyncParams(Paths.get("lib"))));
        Properties dbInfo = Util.readPropertiesFile(HAConstants.HA_DB_INFO_FILE);
        if (!dbInfo.isEmpty() && dbInfo.containsKey("databaseReplPassword")) {
            String postgresReplicationPassword = dbInfo.getProperty("databaseReplPassword");
            Util.findAndReplaceInFile(SERVER_HOME + File.separator + "conf" + File.separator + "database_params.conf", ".*repl.username.*", "");
            Util.findAndReplaceInFile(SERVER_HOME + File.separator + "conf" + File.separator + "database_params.conf", ".*repl.password.*", "");
            Util.appendLinesToFile(SERVER_HOME + File.separator + "conf" + File.separator + "database_params.conf", "repl.username=postgresrepluser");
            Util.appendLinesToFile(SERVER_HOME + File.separator + "conf" + File.separator + "database_params.conf", "repl.password=" + postgresReplicationPassword);
            ConsoleOut.println("Database Replication configured. Restarting instance to reflect the changes");
            WrapperManager.restart();
        } else {
            throw new RuntimeException("DB INFO Not Present");
        }
    }

    /**
     * The lock is created only when the peer database is unreachable and this database was not the
     * last master. Checking for it first avoids the FileAlreadyExistsException that createFile
     * would throw.
     */
    private void initializeCStoreSync() throws Exception {
        final HAConfig config = HAUtil.getHAConfig();
        if (isOtherNodeRunning(config) || DataBaseHAUtil.hasCurrentDBServedAsLastMaster(config)) {
            LOGGER.log(Level.INFO, "[HA] CSTORE resync not needed");
        } else {
            LOGGER.log(Level.INFO, "[HA] CSTORE resync needed as current DB not served as last master and peer node is not running");
            final Path resyncLockPath = Paths.get(HAConstants.HA_CSTORE_RESYNC_LOCK);
            if (!Files.exists(resyncLockPath)) {
                Files.createFile(resyncLockPath);
            }
        }
    }

    /**
     * Uses the same condition as initializeCStoreSync, so the peer is probed again. Errors are
     * logged and swallowed, so a failed merge does not stop startup.
     */
    private void mergeProps() throws Exception {
        try {
            final HAConfig config = HAUtil.getHAConfig();
            if (!(isOtherNodeRunning(config) || DataBaseHAUtil.hasCurrentDBServedAsLastMaster(config))) {
                LOGGER.log(Level.INFO, "[HA] Going to merge app properties from primary");
                OPHAUtil.mergeAppPropertiesFromPrimary();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[HA] ERROR ::  {0}", ex);
        }
    }


    /**
     * Probes the peer database with the local database username. A non-numeric peer.db.port throws
     * NumberFormatException.
     */
    private boolean isOtherNodeRunning(final HAConfig config) throws Exception {
        String username = PersistenceInitializer.getDBProps().getProperty("username");
        return checkServerStatus(config.getPeerIP(), Integer.parseInt(config.getPeerDBPort()), username);
    }

    /**
     * Returns false and prints a notice while the database migration lock file exists.
     */
    private boolean validateOnGoingDBMigration() {
        if (AbstractDBDeployStratgey.DB_MIGRATION_LOCK_FILE.toFile().exists()) {
            ConsoleOut.println("Ongoing Database migration detected. Please complete the migration before starting the server.");
            return false;
        }
        return true;
    }

    /**
     * Only Windows is checked: remote access to the peer through the local share name. On failure
     * the JVM is stopped with exit code 0.
     */
    private void validateHAPermissions() throws Exception {

        Properties haProperties = FileUtils.readPropertyFile(Paths.get(HA_CONF_PATH).toFile());
        String peerIp = haProperties.getProperty("peer.ip");
        haProperties.getProperty("repl.username");
        // Only the Windows remote access is validated; linux setups are skipped.
        if (IS_WINDOWS) {
            boolean isRemoteAccessValid = WinRemoteAccessHandler.validateRemoteAccess(peerIp, HASetup.getWindowsShareName());
            if (isRemoteAccessValid) {
                LOGGER.log(Level.INFO, "[HA] Remote access validation successful");
            } else {
                LOGGER.log(Level.INFO, "[HA] Remote access validation failed");
                ConsoleOut.println("HA Remote access validation failed");
                WrapperManager.stop(0);
            }

        } else {
            LOGGER.log(Level.INFO, "[HA] Skipping validations for linux setup");
        }
    }
}
