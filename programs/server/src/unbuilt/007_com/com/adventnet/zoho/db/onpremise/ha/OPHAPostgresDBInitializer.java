/*
 * Runs the on-premise HA work that must happen before the database server starts, and defers to
 * the parent initializer when database HA is off. preDBServerStartUp takes one of two paths: if
 * the standby startup lock file exists, it reads peer details from the primary info file, rewrites
 * the HA files in the slave role, deletes both files and restarts the wrapper; otherwise it
 * configures replication once and applies port updates when the update lock file exists. After
 * that it calls mergeProps and initializeCStoreSync, which share one test: the peer DB does not
 * answer and this DB was not the last master. Any exception on these paths makes it return false
 * without calling the parent's startup.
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

/**
 * On-Premise specific implementation of {@link HAPostgresDBInitializer}.
 *
 * This initializer is responsible for on-premise specific High Availability
 * and database initialization logic. It handles:
 *
 * <ul>
 *   <li>Standby startup configuration via lock files</li>
 *   <li>Primary info updates via lock files</li>
 *   <li>HA configuration updates (ports)</li>
 *   <li>PostgreSQL replication setup</li>
 *   <li>CStore resync coordination</li>
 * </ul>
 *
 * <p>For generic HA handling, refer to {@link HAPostgresDBInitializer}.</p>
 *
 *
 *  @see com.zoho.mickey.ha.db.postgres.HAPostgresDBInitializer
 */

public class OPHAPostgresDBInitializer extends HAPostgresDBInitializer {

    static final Logger LOGGER = Logger.getLogger(OPHAPostgresDBInitializer.class.getName());

    /**
     * Computed once at class load from the lower-cased os.name; only validateHAPermissions reads
     * it, while preDBServerStartUp uses SystemUtils.IS_OS_WINDOWS.
     */
    private static final Boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("windows");

    /**
     * Built from the server.dir system property; if that property is unset, string concatenation
     * makes the path begin with "null". Only validateHAPermissions uses it, while
     * preDBServerStartUp reads HAConstants.HA_CONF_PATH.
     */
    private static final String HA_CONF_PATH = System.getProperty("server.dir") + File.separator + "conf" + File.separator + "ha.conf";

    /**
     * Executes pre-startup operations required for On-Premise High Availability.
     *
     * This method is invoked before the database server is started and handles:
     *
     * <ul>
     *   <li>Standby registration during startup</li>
     *   <li>Primary information updates via lock files</li>
     *   <li>HA configuration file modifications</li>
     *   <li>PostgreSQL replication configuration</li>
     *   <li>Merging app properties from the primary</li>
     *   <li>CStore DB sync initialization</li>
     * </ul>
     *
     * <p>If Database HA is not enabled, this method will invoke
     * {@link HAPostgresDBInitializer#preDBServerStartUp()} and exit.</p>
     *
     * @return true if pre-startup operations are successful, false otherwise
     *
     * @throws IOException if the base pre-startup operations fail
     */
    @Override
    public boolean preDBServerStartUp() throws IOException {
        // With HA off, none of the lock-file, replication or CStore steps run, and the parent's
        // result is returned as is.
        if (!HAHelper.isDataBaseHAEnabled()) {
            LOGGER.log(Level.INFO, "[HA] Database HA is not enabled hence skipping OP HA initialization");
            return super.preDBServerStartUp();
        }
        try {
            // Standby Startup handling from Lock file
            if (new File(HAConstants.HA_STANDBY_STARTUP_LOCKFILE).exists()) {

                File primaryInfoFile = new File(HAConstants.HA_PRIMARY_INFO_FILE);

                // A standby start needs the primary info file; the IOException thrown here is
                // caught below, so the method returns false.
                if (!primaryInfoFile.exists()) {
                    LOGGER.log(Level.INFO, "[HA] Primary Info file not found, Standby server can't be started");
                    ConsoleOut.println("Primary Info file not found, Standby server can't be started");
                    throw new IOException("Primary Info file not found, Standby server can't be started");
                }

                // Absent keys come back from getProperty as null and are passed unchanged to
                // doHAFileChanges.
                Properties primaryInfo = Util.readPropertiesFile(HAConstants.HA_PRIMARY_INFO_FILE);
                String machineIP = primaryInfo.getProperty("standbyServerIP");
                String peerIP = primaryInfo.getProperty("primaryServerIP");
                String peerServerPort = primaryInfo.getProperty("primaryWebServerPort");
                String peerDBPort = primaryInfo.getProperty("primaryDBPort");
                String peerMachineUsername = primaryInfo.getProperty("primaryMachineUsername");
                String peerMachinePassword = primaryInfo.getProperty("primaryMachinePassword");
                String peerProductInstallDir;
                // On Windows the peer install directory is the Windows share name, so
                // primaryInstallDir is read from the file only on other systems.
                if (SystemUtils.IS_OS_WINDOWS) {
                    peerProductInstallDir = HASetup.getWindowsShareName();
                } else {
                    peerProductInstallDir = primaryInfo.getProperty("primaryInstallDir");
                }
                HASetupUtil.doHAFileChanges("slave", machineIP, HASetup.getWindowsShareName(), peerIP, peerServerPort, peerDBPort, peerMachineUsername, peerMachinePassword, peerProductInstallDir);

                //clean up
                Files.deleteIfExists(new File(HAConstants.HA_STANDBY_STARTUP_LOCKFILE).toPath());
                // Removing both files makes the next startup take the else branch instead of
                // registering the standby again.
                Files.deleteIfExists(primaryInfoFile.toPath());

                ConsoleOut.println("Standby Registered Successfully. Restarting the instance");
                WrapperManager.restart();
                LOGGER.log(Level.INFO, "[HA] Standby server configured successfully, Starting the server");
            } else {
                // Runs on every non-standby start; it returns at once when replication is already
                // set up.
                configureDBReplication();
                File updateLockFile = new File(HAConstants.HA_STANDBY_UPDATE_LOCKFILE);
                // If the lock exists but the update info file does not, the lock is still deleted
                // and ha.conf is left unchanged.
                if (updateLockFile.exists()) {
                    File primaryUpdateInfoFile = new File(HAConstants.HA_PRIMARY_UPDATE_INFO_FILE);
                    if (primaryUpdateInfoFile.exists()) {
                        LOGGER.log(Level.INFO, "[HA] Going to update primary Info with update file");
                        Properties primaryUpdateInfo = Util.readPropertiesFile(HAConstants.HA_PRIMARY_UPDATE_INFO_FILE);
                        String peerServerPort = primaryUpdateInfo.getProperty("primaryWebServerPort");
                        String peerDBPort = primaryUpdateInfo.getProperty("primaryDBPort");
                        //update props where needed
                        Properties haProps = new Properties();
                        // Loads the current ha.conf so that only the two port keys are replaced
                        // when the file is written back.
                        try (FileInputStream haConfStream = new FileInputStream(HAConstants.HA_CONF_PATH)) {
                            haProps.load(haConfStream);
                        }
                        // Properties rejects null values, so a missing port key in the update file
                        // throws here, and the outer catch then returns false.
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
            // mergeProps catches its own exceptions, so in this pair only initializeCStoreSync can
            // send startup to the catch block.
            mergeProps();
            initializeCStoreSync();
        } catch (Exception ex) {
            // Logged at INFO level, and the parent's pre-startup is then skipped.
            LOGGER.log(Level.INFO, "[HA] Exception while initializing HA EX: ", ex);
            return false;
        }
        return super.preDBServerStartUp();
    }

    private void configureDBReplication() {
        // A repl.password key in database_params.conf is taken as the sign that replication was
        // already set up, which keeps the pull and restart below from repeating.
        Properties dbParams = Util.readPropertiesFile(Paths.get(SERVER_HOME, "conf", "database_params.conf").toString());
        // check whether the db is already configured.. if not configured, pull files from other ha node
        if (dbParams.containsKey("repl.password")) {
            LOGGER.log(Level.INFO, "[HA] DB replication is already configured ");
            return;
        }
        // Keys, security and config files are pulled first, and the lib directory follows as a
        // separate directory sync.
        OPHAUtil.pullFilesFromPeer(List.of(
                HAFileSyncParams.createFileSyncParams(Paths.get("conf", "ha_db_info.txt")),
                HAFileSyncParams.createFileSyncParams(Paths.get("masterIV")),
                HAFileSyncParams.createFileSyncParams(Paths.get("masterKey")),
                HAFileSyncParams.createFileSyncParams(Paths.get("conf", "customer-config.xml")),
                HAFileSyncParams.createFileSyncParams(Paths.get("ColDB", "conf", "security-privatekey.xml")),
                HAFileSyncParams.createFileSyncParams(Paths.get("ColDB", "conf", "configuration.properties")),
                HAFileSyncParams.createFileSyncParams(Paths.get("conf", "security-privatekey.xml")),
                HAFileSyncParams.createFileSyncParams(Paths.get("webapps", "ROOT", "WEB-INF","conf","security-privatekey.xml")),
                HAFileSyncParams.createFileSyncParams(Paths.get("webapps", "codestudio", "WEB-INF", "security-privatekey.xml"))
        ));

        OPHAUtil.pullFilesFromPeer(List.of(
                HAFileSyncParams.createDirectorySyncParams(Paths.get("lib"))
        ));

        Properties dbInfo = Util.readPropertiesFile(HAConstants.HA_DB_INFO_FILE);
        // Without databaseReplPassword the RuntimeException reaches preDBServerStartUp's catch, so
        // startup returns false.
        if (dbInfo.isEmpty() || !dbInfo.containsKey("databaseReplPassword")) {
            throw new RuntimeException("DB INFO Not Present");
        }
        String postgresReplicationPassword = dbInfo.getProperty("databaseReplPassword");

        // Lines matching these patterns are replaced with empty text before the new pair is
        // appended, so old repl entries do not remain alongside the new ones.
        Util.findAndReplaceInFile(SERVER_HOME + File.separator + "conf" + File.separator + "database_params.conf", ".*repl.username.*",
                "");
        Util.findAndReplaceInFile(SERVER_HOME + File.separator + "conf" + File.separator + "database_params.conf", ".*repl.password.*",
                "");

        // The replication user name is fixed, and only the password comes from the peer's DB info.
        Util.appendLinesToFile(SERVER_HOME + File.separator + "conf" + File.separator + "database_params.conf", "repl.username=postgresrepluser");
        Util.appendLinesToFile(SERVER_HOME + File.separator + "conf" + File.separator + "database_params.conf", "repl.password=" + postgresReplicationPassword);

        ConsoleOut.println("Database Replication configured. Restarting instance to reflect the changes");

        // Restarting makes the new replication settings take effect; on the next start the
        // repl.password key makes this method return early.
        WrapperManager.restart();
    }

    private void initializeCStoreSync() throws Exception {
        HAConfig config = HAUtil.getHAConfig();
        // Example: peer running gives false; peer down and this DB the last master gives false;
        // peer down and this DB not the last master gives true.
        boolean needCStoreSync = isOtherNodeRunning(config) ? false : !DataBaseHAUtil.hasCurrentDBServedAsLastMaster(config);
        if (needCStoreSync) {
            LOGGER.log(Level.INFO, "[HA] CSTORE resync needed as current DB not served as last master and peer node is not running");
            Path resyncLockPath = Paths.get(HAConstants.HA_CSTORE_RESYNC_LOCK);
            // Files.createFile fails if the file already exists, so the lock is created only when
            // absent and an existing one is left in place.
            if (!Files.exists(resyncLockPath))
                Files.createFile(resyncLockPath);
        } else
            LOGGER.log(Level.INFO, "[HA] CSTORE resync not needed");
    }

    /**
     * Merges the app properties from the primary when the peer node is not
     * running and the current DB did not serve as the last master.
     *
     * @throws Exception
     */
    private void mergeProps() throws Exception {
        try {
            HAConfig config = HAUtil.getHAConfig();
            // Uses the same test as initializeCStoreSync, so a CStore resync is flagged in exactly
            // the cases where properties are merged from the primary.
            boolean formatedServicecontrol = isOtherNodeRunning(config) ? false : !DataBaseHAUtil.hasCurrentDBServedAsLastMaster(config);
            if (formatedServicecontrol) {
                LOGGER.log(Level.INFO, "[HA] Going to merge app properties from primary");
                OPHAUtil.mergeAppPropertiesFromPrimary();
            }
        } catch (Exception ex) {
            // Errors are logged and swallowed, so a failed merge never stops startup.
            LOGGER.log(Level.SEVERE, "[HA] ERROR :: ", ex);
        }
    }

    private boolean isOtherNodeRunning(HAConfig config) throws Exception {
        // Probes the peer's DB port with the local DB user name; a non-numeric peer port makes
        // parseInt throw NumberFormatException.
        String username = PersistenceInitializer.getDBProps().getProperty("username");
        return checkServerStatus(config.getPeerIP(), Integer.parseInt(config.getPeerDBPort()), username);
    }

    /**
     * Returns false and prints a console message when the DB migration lock file exists, and true
     * otherwise.
     */
    private boolean validateOnGoingDBMigration() {
        //Check whether any on going DB migration
        if (AbstractDBDeployStratgey.DB_MIGRATION_LOCK_FILE.toFile().exists()) {
            ConsoleOut.println("Ongoing Database migration detected. Please complete the migration before starting the server.");
            return false;
        }
        return true;
    }

    /**
     * On non-Windows systems it only logs; on Windows it checks remote access to the peer's share
     * and stops the wrapper with exit code 0 if that check fails.
     */
    private void validateHAPermissions() throws Exception {
        Properties haProperties = FileUtils.readPropertyFile(Paths.get(HA_CONF_PATH).toFile());
        String peerIp = haProperties.getProperty("peer.ip");
        String replicationUser = haProperties.getProperty("repl.username");
        if (!IS_WINDOWS) {
            LOGGER.log(Level.INFO, "[HA] Skipping validations for linux setup");
        } else {
            boolean isRemoteAccessValid = WinRemoteAccessHandler.validateRemoteAccess(peerIp, HASetup.getWindowsShareName());
            if (isRemoteAccessValid) {
                LOGGER.log(Level.INFO, "[HA] Remote access validation successful");
            } else {
                LOGGER.log(Level.INFO, "[HA] Remote access validation failed");
                ConsoleOut.println("HA Remote access validation failed");
                WrapperManager.stop(0);
            }
        }
    }

}
