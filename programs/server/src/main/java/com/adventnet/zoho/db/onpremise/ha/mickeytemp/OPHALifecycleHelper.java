package com.adventnet.zoho.db.onpremise.ha.mickeytemp;

import com.adventnet.persistence.internal.AppResources;
import com.adventnet.zoho.db.onpremise.fileshare.OPNetworkSyncInfo;
import com.adventnet.zoho.db.onpremise.fileshare.SyncType;
import com.adventnet.zoho.db.onpremise.ha.HAActionType;
import com.adventnet.zoho.db.onpremise.ha.OPHAPostgresDBInitializer;
import com.adventnet.zoho.db.onpremise.ha.HASetupUtil;
import com.adventnet.zoho.db.onpremise.ha.OPHAUtil;
import com.adventnet.zoho.db.onpremise.ha.action.HAConstants;
import com.adventnet.zoho.db.onpremise.ha.action.manager.OPHAHelper;
import com.adventnet.zoho.db.onpremise.ha.client.HARequestDispatcher;
import com.adventnet.zoho.db.onpremise.ha.fileshare.HAFileTransfer;
import com.adventnet.zoho.db.onpremise.server.util.PortInfo;
import com.zoho.conf.WatchFile;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ha.HAConfig;
import com.zoho.mickey.ha.filereplication.FileReplicationHandler;
import com.zoho.onprem.fw.functions.ThrowableConsumer;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.util.WrapperUtils;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

/**
 * Helper responsible for HA lifecycle operations.
 */
final class OPHALifecycleHelper {

    private static final Logger LOGGER = Logger.getLogger(OPHALifecycleHelper.class.getName());
    private static final String SERVER_HOME = AppResources.SERVER_HOME;
    /**
     * Lock paths are resolved once, when the class loads, from the server home at that moment.
     */
    static final Path HA_DELETE_LOCK = Path.of(OPHAHelper.getServerHome(), "conf", "ha", "ha_delete.lock");

    static final Path HA_SHUTDOWN_LOCK = Path.of(OPHAHelper.getServerHome(), "conf", "ha", "ha_shutdown.lock");
    static final Path PORT_CHANGE_LOCK = Path.of(OPHAHelper.getServerHome(), "bin", "ha_port_change.lck");

    private OPHALifecycleHelper() {}

    /**
     * sync patch dir
     * pulls ROOT.war from the peer server when the sync patch dir exists
     */
    static void syncPatchIfNeeded(HAConfig config) {
        LOGGER.log(Level.INFO, "[HA] Checking for sync patch dir");
        File syncPatch = new File(SERVER_HOME+File.separator+"sync_patch_dir");
        if (syncPatch.exists()) {
            try {
                LOGGER.log(Level.INFO, "[HA] Pulling ROOT.war from peer server");
                // The handler class is named by the HA config and loaded by reflection, so it
                // needs a public no-arg constructor.
                FileReplicationHandler replHandler = (FileReplicationHandler) Class.forName(config.ReplicationHandler()).getConstructor().newInstance();
                List<String> files = new ArrayList<String>();
                // Only webapps/ROOT.war is pulled, whatever else sits in the sync patch dir.
                files.add("webapps" + File.separator + "ROOT.war");
                replHandler.replicateFiles(config, files, null);
            } catch (Exception ex) {
                // Any failure, including a bad handler class name, stops the caller; only the
                // message of the cause is carried over.
                throw new RuntimeException("ERROR_IN_SYNCING_PATCH_AFTER_PPM" + " " + ex.getMessage());
            }
        }
    }

    static void notifyPrimaryOfStandbyStartup() {
        LOGGER.info("Going to notify master about standby startup.");

        // A failed call yields no code rather than an exception, hence the null check below.
        var responseCode = CodeBlockExecutor.executeSilently((ThrowableSupplier<Integer>) () ->
                HARequestDispatcher
                        .getInstance()
                        .getHttpReqDispatcher()
                        .sendReq(
                                Map.of("action", HAActionType.STANDBY_STARTUP_NOTIFY.name()),
                                3,
                                "/zrop/ha/standby",
                                "POST"
                        )
        );

        // Null is checked before unboxing the code. Anything but 200 only logs a warning, so the
        // standby goes on starting either way.
        if (responseCode != null && responseCode == 200) {
            LOGGER.info("[HA] Successfully notified master about standby startup.");
        } else {
            LOGGER.log(Level.WARNING, "[HA] Failed to send HA standby startup notification to primary");
        }
    }

    /**
     * Returns right after starting the watch without waiting. Checked exceptions from the consumer
     * are rethrown unchecked on the watcher's side.
     */
    static void executeOnFileCreation(Path filePath, ThrowableConsumer<Path> executor) {
        var watchFile = new WatchFile(
                filePath.toFile(),
                () -> CodeBlockExecutor.runAsUnchecked(() -> executor.accept(filePath))
        );

        watchFile.start();
    }

    /**
     * Decides whether automatic standby takeover should be skipped.
     * <p>
     * Primary silence can mean two things: its machine is down (takeover should proceed) or
     * it is alive but the service went down, a network issue, during which the machine
     * cannot be told apart from an isolated standby
     * The standby then only proceeds when the operator asserts the primary machine is dead
     * by creating the {@code ha_force_start.lock} file. The lock is the operator's
     * attestation; the {@code takeoverOnMachineFailure} config switches the whole check.
     */
    static boolean shouldBlockTakeover() {
        // This switch wins over both checks below: with it on, takeover is never blocked.
        if (OPHAHelper.getInstance().getOPHAConfig().takeoverOnMachineFailure()) {
            LOGGER.log(Level.WARNING, "[HA] Takeover on machine failure is switched on for this setup, promoting without checking whether the primary machine is alive");
            return false;
        }

        // Reachability is tried before the lock file, so a reachable primary machine never needs
        // the operator lock.
        if (isPeerServerReachable()) {
            LOGGER.log(Level.INFO, "[HA] Primary machine is reachable, its service is the only thing down — proceeding with the takeover");
            return false;
        }

        // The lock is not removed here, so it keeps allowing takeover on every later call until
        // someone deletes it.
        if (Files.exists(Path.of(OPHAHelper.getServerHome(), "bin", "ha_force_start.lock"))) {
            LOGGER.log(Level.WARNING, "[HA] Primary machine is unreachable, but ha_force_start.lock is present — proceeding with the takeover on the operator's instruction");
            return false;
        }

        LOGGER.log(Level.SEVERE, "[HA] Primary machine is unreachable, so it cannot be told apart from a network isolation. Blocking the takeover to avoid two primaries. Create bin/ha_force_start.lock to promote this standby once the primary machine is confirmed down");
        return true;
    }

    /**
     * Checks whether the primary server is reachable by performing a file transfer test.
     */
    @SneakyThrows
    static boolean isPeerServerReachable() {
        LOGGER.log(Level.SEVERE, "[HA] Primary service is down, proceeding to check primary's server health");

        var increment=0;
        // The bound is inclusive: with the default count of 2, up to three pushes are tried (0, 1,
        // 2). The count is read again on each pass.
        while(increment<=OPHAHelper.getInstance().getOpHAProps().getInt("zrop.ha.server.failure.detector.retry.count",2)) {
            // The timestamp keeps names apart between attempts. createFile fails if the name
            // already exists, and @SneakyThrows lets that IOException out undeclared.
            var tempFilePath = Files.createFile(Path.of(OPHAHelper.getServerHome(),"ha_temp_file_test_"+System.currentTimeMillis()));
            try {
                HAFileTransfer fileTransfer = HAFileTransfer.createDefaultInstance();
                fileTransfer.transferOrThrow(
                        OPNetworkSyncInfo.ofFile(tempFilePath.getFileName()),
                        SyncType.PUSH
                );

                // One successful push is enough to call the peer reachable; finally still removes
                // the local file.
                return true;
            } catch (Exception exception) {
                LOGGER.log(Level.WARNING, "[HA] File transfer failed while checking peer server health, try count :: {0}, Exception :: {1}", new Object[]{increment, exception});
                increment++;
            }finally {
                // Runs on success and failure alike, so no local test file is left behind.
                Files.deleteIfExists(tempFilePath);
            }
        }

        LOGGER.log(Level.SEVERE, "[HA] file transfer failed, assuming peer server as down");

        return false;
    }

    /**
     * It is responsible for performing 'first startup' of HA.
     * It is controlled via the lockfile that signals that HA should be in
     * first startup.
     */
    static void initHAFirstStartup() throws Exception {
        var primaryLock = Path.of(HAConstants.PRIMARY_STARTUP_LOCK_FILE);
        if (Files.exists(primaryLock)) {
            // Created before the primary lock is deleted. If the standby lock already exists,
            // createFile throws and the primary lock stays.
            Files.createFile(Path.of(HAConstants.STANDBY_STARTUP_LOCK_FILE));
            LOGGER.log(Level.INFO, "[HA] standby first startup lock file created, will be deleted once the standby is started.");

            // delete the primary first startup lock file once the peer lock file has been created
            Files.deleteIfExists(primaryLock);
            LOGGER.log(Level.INFO, "[HA] primary first startup lock file deleted.");
        }
    }

    /**
     * When the port change lock exists, pushes the current ports (webserver, and database when
     * {@code includeDBPort} is true) to the standby. The lock is cleared only once the push lands,
     * so a failed push keeps it around for a retry on the next startup.
     *
     * @param includeDBPort true to include the database port.
     */
    static void pushPortUpdaterToPeer(boolean includeDBPort) {
        // Without the lock nothing is pushed and nothing is thrown.
        if(Files.notExists(PORT_CHANGE_LOCK)) {
            LOGGER.info("No port change lock exists so skipping port update logic to standby server");
            return;
        }

        var haConfUpdaterPath = Path.of(OPHAPostgresDBInitializer.HA_CONF_UPDATER);

        try {
            // A leftover updater would make createFile below fail, so it is cleared first.
            Files.deleteIfExists(haConfUpdaterPath);

            LOGGER.log(Level.INFO, "[HA] Current instance is starting as primary, Going to update current instance's ports for secondary");

            var properties = new Properties();
            // The standby reads these keys; peer.db.port is present only when includeDBPort is
            // true.
            properties.setProperty("http.poll.connectorport", String.valueOf(PortInfo.getInstance().getWebServerPort()));

            if (includeDBPort) {
                properties.setProperty("peer.db.port", String.valueOf(PortInfo.getInstance().getDBPort()));
            }

            Files.createDirectories(haConfUpdaterPath.getParent());
            Files.createFile(haConfUpdaterPath);
            FileUtils.writeToFile(haConfUpdaterPath.toFile(), properties, "");

            var fileTransfer = HAFileTransfer.createDefaultInstance();

            // The relative path sent must name the same file as HA_CONF_UPDATER, or the pushed
            // content is not what was just written.
            fileTransfer.transferOrThrow(
                    OPNetworkSyncInfo.ofFile(OPHAPostgresDBInitializer.HA_CONF_UPDATER_RELATIVE_PATH),
                    SyncType.PUSH
            );

            // Cleared only after the transfer returned without throwing.
            Files.deleteIfExists(PORT_CHANGE_LOCK);

            LOGGER.log(Level.INFO, "[HA] New port details pushed to the peer, port change lock cleared");
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "[HA] Unable to push the new port details to the peer server, the port change lock is kept for a retry on the next startup", exception);
            // Rethrown after logging, so the caller's startup step fails as well.
            throw new RuntimeException("Unable to push the new port details to standby server ",exception);
        } finally {
            // The local updater is always removed, even on failure; errors while deleting it are
            // ignored.
            CodeBlockExecutor.executeSilently((ThrowableSupplier<Boolean>) () -> Files.deleteIfExists(haConfUpdaterPath));
        }
    }

    static void shutdownStandby() throws Exception {
        LOGGER.log(Level.INFO, "[HA] Received shutdown signal from primary");

        // Removed before stopping, so the lock is gone even if stopNormally does not return.
        Files.deleteIfExists(HA_SHUTDOWN_LOCK);

        var graceFullyStopStr = "[HA] Stopping standby — shutdown requested by primary for HA deletion";
        WrapperUtils.stopNormally(graceFullyStopStr);
    }

    /**
     * Deletes this standby completely with all HA-related files and configs.
     */
    static void deleteStandby() throws Exception {
        // The HA type is read before ha.conf is deleted below.
        var haType = OPHAHelper.getInstance().getOPHAConfig().getHAType();

        // 1. delete ha.conf file
        Files.deleteIfExists(Path.of(OPHAHelper.getServerHome(),"conf","ha.conf"));
        // 2. delete ha restart await lock file
        Files.deleteIfExists(Path.of(HAConstants.PRIMARY_RESTART_AWAIT_LOCK_FILE));
        // 3. delete ha ext conf file only if configuration is DBHA
        if (haType.isDBHA()) {
            // Only DBHA setups have this PostgreSQL extension conf to remove.
            Files.deleteIfExists(Path.of(OPHAHelper.getServerHome(), "pgsql", "ext_conf", "03ha_ext.conf"));
        }
        // 4. remove ha entry from module xml
        HASetupUtil.removeHAEntryFromModuleXML();

        LOGGER.log(Level.INFO, "[HA] Removed necessary files to delete this standby");

        LOGGER.log(Level.INFO, "[HA] Shutting down standby");

        // Reached only when every step above succeeded; if one throws, the delete lock stays.
        Files.deleteIfExists(HA_DELETE_LOCK);

        // 5. finally stop standby
        var graceFullyStopStr = "[HA] Stopping standby since it is deleted";
        WrapperUtils.stopNormally(graceFullyStopStr);
    }
}
