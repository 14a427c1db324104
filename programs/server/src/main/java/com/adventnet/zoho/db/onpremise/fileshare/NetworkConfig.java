package com.adventnet.zoho.db.onpremise.fileshare;

import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.toolkit.filesync.configurations.FileSyncConfig;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface NetworkConfig {

    public String getHost();

    public Optional<Path> getLogFilePath();

    /**
     * The directory on the remote host used as the root of the file sync.
     */
    @Nonnull
    public Path getRemoteLocation();

    /**
     * The directory on this machine used as the root of the file sync.
     */
    @Nonnull
    public Path getLocalLocation();

    /**
     * Returns a fresh builder on each call.
     */
    public static LinuxNetworkConfig.LinuxNetworkConfigBuilder<?, ?> linuxBuilder() {
        return LinuxNetworkConfig.builder();
    }

    public static WindowsNetworkConfig.WindowsNetworkConfigBuilder<?, ?> windowsBuilder() {
        return WindowsNetworkConfig.builder();
    }

    /**
     * Builds a NetworkConfig instance from a fileSync config.
     *
     * @param fileSyncConfig The pre-built fileSync config
     * @return NetworkConfig instance
     */
    static NetworkConfig fromFileSyncConfig(@Nonnull String remoteHost, @Nonnull FileSyncConfig fileSyncConfig, @Nullable Path remoteInstallationPath) {
        // On Linux a remote installation path is required and a null one throws. On other systems
        // the remote directory is the empty string, so getRemoteLocation returns an empty path.
        if (OSCheckUtil.isLinux()) {
            Objects.requireNonNull(remoteInstallationPath);
            return MickeyWrappedNetworkConfig.create(fileSyncConfig, remoteHost, remoteInstallationPath.toString());
        }
        return MickeyWrappedNetworkConfig.create(fileSyncConfig, remoteHost, "");
    }

}
