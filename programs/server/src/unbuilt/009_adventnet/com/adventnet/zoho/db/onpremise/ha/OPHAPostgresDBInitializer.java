/*
 * Runs before the PostgreSQL server starts and prepares HA state when database HA is enabled. A
 * standby startup lock file means the standby must be configured from a primary info file, and the
 * method fails if that file is missing. Otherwise an update lock file may carry a new primary web
 * and DB port into ha.conf. Both paths then merge app properties from the primary and may flag a
 * cstore resync when the peer DB is unreachable and this DB was not the last master. Any exception
 * makes the method return false without calling the superclass.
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
import com.zoho.servicelauncher.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SystemUtils;
import org.tanukisoftware.wrapper.WrapperManager;

public class OPHAPostgresDBInitializer extends HAPostgresDBInitializer{
    static final Logger LOGGER = Logger.getLogger(OPHAPostgresDBInitializer.class.getName());
    /**
     * Decides Windows by the os.name system property; only validateHAPermissions reads it.
     */
    private static final Boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("windows");
    /**
     * Built from the server.dir system property and read only by validateHAPermissions.
     */
    private static final String HA_CONF_PATH =  System.getProperty("server.dir") + File.separator + "conf" + File.separator + "ha.conf";
    @Override
    public boolean preDBServerStartUp() throws IOException
    {
        // With database HA off, none of the HA steps run.
        if(!HAHelper.isDataBaseHAEnabled()) {
            LOGGER.log(Level.INFO, "[HA] Database HA is not enabled hence skipping OP HA initialization");
            return super.preDBServerStartUp();
        }
        try {
            File lockFile = new File(HAConstants.HA_STANDBY_STARTUP_LOCKFILE);

            // The standby startup lock means this node is being set up as a standby from the
            // primary info file.
            if (lockFile.exists()) {
                File fileToDelete = new File(HAConstants.HA_PRIMARY_INFO_FILE);

                if (!fileToDelete.exists()) {
                    LOGGER.log(Level.INFO, "[HA] Primary Info file not found, Standby server can't be started");
                    ConsoleOut.println("Primary Info file not found, Standby server can't be started");
                    // This IOException is caught below, so the method returns false.
                    throw new IOException("Primary Info file not found, Standby server can't be started");
                }

                Properties propReader = Util.readPropertiesFile(HAConstants.HA_PRIMARY_INFO_FILE);
                String machineIP = propReader.getProperty("standbyServerIP");
                String peerIP = propReader.getProperty("primaryServerIP");
                String peerServerPort = propReader.getProperty("primaryWebServerPort");
                String peerDBPort = propReader.getProperty("primaryDBPort");
                String peerMachineUsername = propReader.getProperty("primaryMachineUsername");
                String peerMachinePassword = propReader.getProperty("primaryMachinePassword");
                String peerProductInstallDir;
                // On Windows the peer is addressed by its share name; elsewhere by the primary's
                // install directory.
                if (SystemUtils.IS_OS_WINDOWS) {
                    peerProductInstallDir = HASetup.getWindowsShareName();
                } else {
                    peerProductInstallDir = propReader.getProperty("primaryInstallDir");
                }

                HASetupUtil.doHAFileChanges("slave", machineIP, HASetup.getWindowsShareName(), peerIP, peerServerPort, peerDBPort, peerMachineUsername, peerMachinePassword, peerProductInstallDir);

                // The lock and info files are deleted only after doHAFileChanges returns, so a
                // failure leaves them for the next startup to retry.
                Files.deleteIfExists(new File(HAConstants.HA_STANDBY_STARTUP_LOCKFILE).toPath());
                Files.deleteIfExists(fileToDelete.toPath());
                LOGGER.log(Level.INFO, "[HA] Standby server configured successfully, Starting the server");
            } else {
                File updateLockFile = new File(HAConstants.HA_STANDBY_UPDATE_LOCKFILE);
                if (updateLockFile.exists()) {

                    File fileToDelete = new File(HAConstants.HA_PRIMARY_UPDATE_INFO_FILE);
                    // If the update lock exists without its info file, only the lock is removed.
                    if (fileToDelete.exists()) {
                        LOGGER.log(Level.INFO, "[HA] Going to update primary Info");
                        Properties propReader = Util.readPropertiesFile(HAConstants.HA_PRIMARY_UPDATE_INFO_FILE);
                        String peerServerPort = propReader.getProperty("primaryWebServerPort");
                        String peerDBPort = propReader.getProperty("primaryDBPort");
                        Properties haProps = new Properties();
                        // try-with-resources closes the stream before the same file is rewritten.
                        try (FileInputStream haConfStream = new FileInputStream(HAConstants.HA_CONF_PATH)) {
                            haProps.load(haConfStream);
                        }
                        // Only these two keys are replaced; every other ha.conf entry is kept.
                        haProps.put("http.poll.connectorport", peerServerPort);
                        haProps.put("peer.db.port", peerDBPort);
                        OPHAUtil.storePropertiesInFile(haProps, new File(HAConstants.HA_CONF_PATH));
                        Files.deleteIfExists(fileToDelete.toPath());
                        LOGGER.log(Level.INFO, "[HA] primary Info updated. Proceeding with startup");
                    }
                    Files.deleteIfExists(updateLockFile.toPath());
                } else {
                    LOGGER.log(Level.INFO, "[HA] Info update skipped");
                }
            }
            // Both steps below check the same condition: peer DB not running and this DB not the
            // last master.
            mergeProps();
            initializeCStoreSync();
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.INFO, "[HA] Exception while initializing HA EX: ",ex);
            return false;
        }
        return super.preDBServerStartUp();
    }

    private void initializeCStoreSync() throws Exception {
        HAConfig haConfig = HAUtil.getHAConfig();
        // The resync lock file is created once; an existing file is left as it is.
        if(!isOtherNodeRunning(haConfig) && !DataBaseHAUtil.hasCurrentDBServedAsLastMaster(haConfig)){
            LOGGER.log(Level.INFO,"[HA] CSTORE resync needed as current DB not served as last master and peer node is not running");
            Path path = Paths.get(HAConstants.HA_CSTORE_RESYNC_LOCK);
            if(!Files.exists(path)){
                Files.createFile(path);
            }
        }else{
            LOGGER.log(Level.INFO, "[HA] CSTORE resync not needed");
        }
    }

    private void mergeProps() throws Exception {
        // Errors are logged and swallowed, so a failed merge does not stop startup.
        try {
            HAConfig haConfig = HAUtil.getHAConfig();
            if (!isOtherNodeRunning(haConfig) && !DataBaseHAUtil.hasCurrentDBServedAsLastMaster(haConfig)) {
                LOGGER.log(Level.INFO, "[HA] Going to merge app properties from primary");
                OPHAUtil.mergeAppPropertiesFromPrimary();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO,"[HA] ERROR ::  {0}", ex);
        }
    }

    private boolean isOtherNodeRunning(HAConfig haConfig) throws Exception {
        String username = PersistenceInitializer.getDBProps().getProperty("username");
        // Checks the peer's IP and DB port with the local DB user name. A non-numeric port throws
        // NumberFormatException.
        return checkServerStatus(haConfig.getPeerIP(), Integer.parseInt(haConfig.getPeerDBPort()), username);
    }

    private void validateHAPermissions() throws Exception {
        Properties haProperties = FileUtils.readPropertyFile(Paths.get(HA_CONF_PATH).toFile());
        String peerIp = haProperties.getProperty("peer.ip");
        haProperties.getProperty("repl.username");
        // On Windows, a failed remote access check to the peer's share stops the wrapper with exit
        // code 0. Other systems skip the check.
        if(IS_WINDOWS) {
            boolean isRemoteAccessValid = WinRemoteAccessHandler.validateRemoteAccess(peerIp, HASetup.getWindowsShareName());
            if(isRemoteAccessValid) {
                LOGGER.log(Level.INFO, "[HA] Remote access validation successful");
            } else {
                LOGGER.log(Level.INFO, "[HA] Remote access validation failed");
                ConsoleOut.println("HA Remote access validation failed");
                WrapperManager.stop(0);
            }
        }
        else {
            LOGGER.log(Level.INFO, "[HA] Skipping validations for linux setup");
        }
    }
}
