/*
 * Runs file and directory transfers between this machine and a remote host. An instance is built
 * either from a Windows or Linux NetworkConfig, which it turns into a Robocopy or rsync
 * FileSyncConfig with logging on, or from a prebuilt FileSyncConfig wrapped by
 * MickeyWrappedNetworkConfig and used as is. The local and remote roots are read once at
 * construction; transferFile then maps the direction onto them, adds each requested entry and runs
 * one synchronization.
 */
package com.adventnet.zoho.db.onpremise.fileshare;

import com.zoho.onprem.fw.util.FileUtils;
import com.zoho.onprem.fw.util.factory.InstanceFactory;
import com.zoho.toolkit.filesync.DefaultFileSynchronizer;
import com.zoho.toolkit.filesync.DefaultSyncErrorHandler;
import com.zoho.toolkit.filesync.Result;
import com.zoho.toolkit.filesync.SyncAction;
import com.zoho.toolkit.filesync.configurations.FileSyncConfig;
import com.zoho.toolkit.filesync.configurations.SyncOperation;
import com.zoho.toolkit.filesync.configurations.SynchronizationBuilder;
import com.zoho.toolkit.filesync.internal.Config;
import com.zoho.toolkit.filesync.robocopy.RobocopyConfig;
import com.zoho.toolkit.filesync.robocopy.RobocopyLog;
import com.zoho.toolkit.filesync.rsync.RsyncConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NetworkFileShare {

    private final NetworkConfig networkConfig;
    private final FileSyncConfig fileSyncConfig;
    private final String localPath;
    private final String remotePath;

    /**
     * The cast holds because MickeyWrappedNetworkConfig.create returns a new instance of that
     * class; the supplied FileSyncConfig is kept as given, without the logging setup of the other
     * constructor.
     */
    public static NetworkFileShare create(@Nonnull FileSyncConfig fileSyncConfig, String host, String remoteInstallationDir) {
        return new MickeyNetworkFileShare((MickeyWrappedNetworkConfig) MickeyWrappedNetworkConfig.create(fileSyncConfig, host, remoteInstallationDir));
    }

    /**
     * Only WindowsNetworkConfig or LinuxNetworkConfig get through; any other type, the wrapped
     * kind included, ends in UnsupportedOperationException from getMickeyNetworkConfig.
     */
    public static NetworkFileShare create(@Nonnull NetworkConfig networkConfig, @Nullable Path logPath) {
        return new NetworkFileShare(networkConfig, logPath);
    }

    NetworkFileShare(@Nonnull NetworkConfig networkConfig, @Nullable Path logPath) {
        this.networkConfig = networkConfig;
        // A null logPath falls back to SERVER_HOME/logs/file_share.log; the config's own
        // getLogFilePath is not read here.
        String logFilePath = (Objects.isNull(logPath) ? getDefaultLogFilePath() : logPath).toString();
        this.fileSyncConfig = FileSyncConfig.builder()
                                    .machineName(networkConfig.getHost())
                                    .config(getMickeyNetworkConfig(networkConfig))
                                    .errorHandler(new DefaultSyncErrorHandler())
                                    .requiresLogging(true)
                                    .loggingFilePath(logFilePath)
                                    .build();

        this.localPath = networkConfig.getLocalLocation().toString();
        this.remotePath = networkConfig.getRemoteLocation().toString();
    }

    /**
     * Reached only through MickeyNetworkFileShare; the network config supplies just the two root
     * paths, while all sync settings come from the given FileSyncConfig.
     */
    private NetworkFileShare(@Nonnull NetworkConfig networkConfig, @Nonnull FileSyncConfig fileSyncConfig) {
        this.networkConfig = networkConfig;
        this.fileSyncConfig = fileSyncConfig;
        this.localPath = networkConfig.getLocalLocation().toString();
        this.remotePath = networkConfig.getRemoteLocation().toString();
    }

    /**
     * Syncs files and directories between the local and the remote location.
     * Source path should be an absolute path of the files/directories.
     *
     * @param fullSourcePaths List of directories/files that needs to be transferred
     * @param type Direction of the sync
     * @return Result indicating the sync status.
     */
    public Result transferFile(@Nonnull List<OPNetworkSyncInfo> fullSourcePaths, @Nonnull SyncType type) {
        // Example: PULL copies from remotePath into localPath, PUSH copies from localPath into
        // remotePath.
        SyncAction syncAction = type == SyncType.PULL ? SyncAction.PULL : SyncAction.PUSH;
        SynchronizationBuilder.Builder builder = SynchronizationBuilder.builder()
                .fileSyncConfig(fileSyncConfig)
                .syncAction(syncAction);
        if (syncAction.equals(SyncAction.PULL)) {
            builder.destinationPath(this.localPath)
                    .sourcePath(this.remotePath);
        } else {
            builder.destinationPath(this.remotePath)
                    .sourcePath(this.localPath);
        }
        // Entries are added in list order; an empty list builds a synchronization with no items.
        fullSourcePaths.forEach(networkSyncInfo -> {
            Path sourcePath = networkSyncInfo.getSourcePath();
            // File or directory is decided by the kind of entry. A directory entry is an
            // OPDirSyncInfo, whose mirror flag picks MIRROR or COPY.
            if (networkSyncInfo instanceof OPDirSyncInfo dirSyncInfo) {
                builder.addDirectory(sourcePath.toString(), dirSyncInfo.isMirror() ? SyncOperation.MIRROR : SyncOperation.COPY);
            } else {
                builder.addFile(sourcePath.toString());
            }
        });

        // A fresh synchronizer runs each transfer, and its Result is returned unchanged.
        DefaultFileSynchronizer fileSynchronizer = new DefaultFileSynchronizer();
        return fileSynchronizer.sync(builder.build());
    }

    private static Config getMickeyNetworkConfig(NetworkConfig networkConfig) {
        // Windows configs map to Robocopy with RobocopyLog.BOTH logging; the password is copied
        // into a char array only when getPassword returns one, that is, when useCredential is set.
        if (networkConfig instanceof WindowsNetworkConfig winConfig) {
            RobocopyConfig.Builder builder = RobocopyConfig.builder()
                                                .shareName(winConfig.getShareName())
                                                .requiresRobocopyLogging(RobocopyLog.BOTH)
                                                .useCredentials(winConfig.isUseCredential())
                                                .username(winConfig.getUserName());
            winConfig.getPassword().ifPresent(pass -> builder.password(pass.toCharArray()));
            return builder.build();
        } else if (networkConfig instanceof LinuxNetworkConfig linuxConfig) {
            // Linux configs map to rsync with the configured username and credentials turned off.
            return RsyncConfig.builder()
                    .username(linuxConfig.getUsername())
                    .useCredentials(false)
                    .build();
        }
        throw new UnsupportedOperationException("unsupported network config instance");
    }

    /**
     * Example: with SERVER_HOME at /opt/app this yields /opt/app/logs/file_share.log.
     */
    private static Path getDefaultLogFilePath() {
        return Paths.get(FileUtils.SERVER_HOME, "logs", "file_share.log");
    }

    /**
     * Exists to reach the private constructor that keeps a prebuilt FileSyncConfig; it adds no
     * behaviour.
     */
    static class MickeyNetworkFileShare extends NetworkFileShare {

        MickeyNetworkFileShare(@Nonnull MickeyWrappedNetworkConfig networkConfig) {
            super(networkConfig, networkConfig.getFileSyncConfig());
        }
    }
}
