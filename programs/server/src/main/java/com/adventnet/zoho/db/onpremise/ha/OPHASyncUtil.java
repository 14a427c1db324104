/*
 * Copies registered files and directories between this installation and the peer machine. It uses
 * robocopy on Windows and rsync elsewhere, through the file-sync toolkit. Connection settings live
 * in static fields that every getInstance call reloads from the HA properties. Callers add
 * relative paths with addRelativeFile and addRelativeDirectory, then call pullFile or pushFile.
 * Each sync clears both lists afterwards, on success or failure, so paths must be added again
 * before the next sync. Only the first instance creation deletes the previous sync log.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.toolkit.filesync.DefaultFileSynchronizer;
import com.zoho.toolkit.filesync.Result;
import com.zoho.toolkit.filesync.SyncAction;
import com.zoho.toolkit.filesync.SyncFailResult;
import com.zoho.toolkit.filesync.configurations.FileSyncConfig;
import com.zoho.toolkit.filesync.configurations.SyncEntities;
import com.zoho.toolkit.filesync.configurations.SyncOperation;
import com.zoho.toolkit.filesync.configurations.SynchronizationBuilder;
import com.zoho.toolkit.filesync.internal.Config;
import com.zoho.toolkit.filesync.internal.FileSynchronizer;
import com.zoho.toolkit.filesync.robocopy.RobocopyConfig;
import com.zoho.toolkit.filesync.rsync.RsyncConfig;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.SystemUtils;

public class OPHASyncUtil {

    public static final Logger LOGGER = Logger.getLogger(OPHASyncUtil.class.getName());
    /**
     * The SERVER_HOME environment variable wins over the server.home system property.
     */
    public static final String SERVER_HOME = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
    public static final String LOG_FILE_NAME = "ophafilesync.log";
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile OPHASyncUtil instance;
    private List<String> relativeFileList = new ArrayList<>();

    /**
     * A map, so adding the same directory twice keeps only the last operation, while the file list
     * keeps duplicates.
     */
    private Map<String, SyncOperation> relativeDirList = new HashMap<>();
    @Nonnull
    private static String peerIp;
    private static String shareName;
    private static Boolean useCredentials;
    private static String userName;
    private static char[] password;
    private static String peerInstallPath;

    private OPHASyncUtil(Properties haProperties){
        initialize(haProperties);
    }

    /**
     * Overwrites the shared static connection fields, so it affects the single instance. On
     * Windows peerInstallPath is empty and the peer is reached through shareName in the robocopy
     * config.
     */
    public static void initialize(Properties haProperties){
        peerIp = haProperties.getProperty("peer.ip");
        shareName = haProperties.getProperty("repl.sharename");
        useCredentials = Boolean.parseBoolean(haProperties.getProperty("repl.usecredentials"));
        userName = haProperties.getProperty("repl.username");
        password = CryptoUtil.decrypt(haProperties.getProperty("repl.password")).toCharArray();
        peerInstallPath = SystemUtils.IS_OS_WINDOWS ? "" : haProperties.getProperty("repl.remoteinstallationDir");
    }

    /**
     * The first call creates the instance under the class lock and clears the old log. Later calls
     * reload the properties under the instance's monitor, the same lock the synchronized methods
     * hold, so a reload waits for any running sync.
     */
    public static OPHASyncUtil getInstance(Properties haProperties) {
        if(instance == null) {
            synchronized (OPHASyncUtil.class) {
                if(instance == null) {
                    clearLogs();
                    instance = new OPHASyncUtil(haProperties);
                }
            }
        } else {
            synchronized (instance) {
                initialize(haProperties);
            }
        }
        return instance;
    }

    public synchronized void addRelativeFile(String relativeFile) {
        relativeFileList.add(relativeFile);
    }

    public synchronized void addRelativeDirectory(String relativeDir, SyncOperation syncOperation) {
        relativeDirList.put(relativeDir, syncOperation);
    }

    /**
     * Synchronized so only one pull or push runs at a time. The add methods share the same lock.
     */
    public synchronized Boolean pullFile() {
        return syncFiles(SyncAction.PULL);
    }

    public synchronized Boolean pushFile() {
        return syncFiles(SyncAction.PUSH);
    }

    /**
     * Returns true only when the toolkit reports no failed file. Any exception is rethrown
     * unchecked after logging, and the finally block empties both lists either way.
     */
    private Boolean syncFiles(SyncAction syncAction) {
        try {
            LOGGER.log(Level.INFO, "[HA] Sync process started");
            LOGGER.log(Level.INFO, "[HA] File List : {0}", new Object[] {relativeFileList.toString()});
            LOGGER.log(Level.INFO, "[HA] Directory List : {0}", new Object[] {relativeDirList.toString()});
            FileSyncConfig fileSyncConfig = FileSyncConfig.builder().machineName(peerIp)
                    .isSameMachine(false)
                    .requiresLogging(true)
                    .loggingFilePath(Paths.get(SERVER_HOME, "logs", LOG_FILE_NAME).toString())
                    .config(getConnectionConfig())
                    .build();

            SynchronizationBuilder.Builder synchronizationBuilder = SynchronizationBuilder.builder()
                    .fileSyncConfig(fileSyncConfig)
                    .addEntities(getSyncEntities())
                    .syncAction(syncAction);

            // PULL copies from the peer's install path into SERVER_HOME, and PUSH copies the other
            // way.
            if(syncAction == SyncAction.PULL) {
                synchronizationBuilder.sourcePath(peerInstallPath);
                synchronizationBuilder.destinationPath(SERVER_HOME);
            } else if (syncAction == SyncAction.PUSH){
                synchronizationBuilder.sourcePath(SERVER_HOME);
                synchronizationBuilder.destinationPath(peerInstallPath);
            }

            FileSynchronizer fileSynchronizer = new DefaultFileSynchronizer();
            Result result = fileSynchronizer.sync(synchronizationBuilder.build());
            LOGGER.log(Level.INFO, "[HA] Sync process completed");
            return processResult(result);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[HA] Exception while syncing. {0}", ex);
            throw new RuntimeException(ex);
        } finally {
            LOGGER.log(Level.INFO, "[HA] Clearing Sync List");
            relativeDirList.clear();
            relativeFileList.clear();
        }
    }

    private Boolean processResult(Result result) {
        // An empty failure map means every entity synced. Otherwise each failed path is logged and
        // the result is false.
        if(result.getFileResultMap().isEmpty()) {
            return true;
        }
        result.getFileResultMap().forEach((s, syncFailResult) -> {
            LOGGER.log(Level.INFO, "[HA] Failed to sync file {0}. Exit code : {1}. File not copied : {2}", new Object[]{s, syncFailResult.getExitValue()});
        });
        return false;
    }

    private Config getConnectionConfig() {
        // Robocopy carries the share name and optional credentials. rsync gets only the user name,
        // with credentials turned off.
        if(SystemUtils.IS_OS_WINDOWS) {
            return RobocopyConfig.builder()
                    .shareName(shareName)
                    .useCredentials(useCredentials)
                    .username(userName)
                    .password(password)
                    .build();
        }
        return RsyncConfig.builder()
                .useCredentials(false)
                .username(userName)
                .build();
    }

    private SyncEntities getSyncEntities() {
        SyncEntities syncEntities = new SyncEntities();
        // Files and directories are copied in as they stand at sync time; directories keep their
        // chosen operation.
        relativeFileList.forEach(syncEntities::addFile);
        relativeDirList.forEach(syncEntities::addDirectory);
        return syncEntities;
    }

    private static void clearLogs() {
        Path logPath = Paths.get(SERVER_HOME, "logs", LOG_FILE_NAME);
        // The result of delete is not checked.
        if(logPath.toFile().exists()) {
            logPath.toFile().delete();
        }
    }
}
