/*
 * Adapts an already-built FileSyncConfig, plus a host and remote directory, to the NetworkConfig
 * interface, so NetworkFileShare can reuse that sync config instead of assembling its own. It
 * reports no log file and uses the server home as its local root.
 */
package com.adventnet.zoho.db.onpremise.fileshare;

import com.zoho.onprem.fw.util.FileUtils;
import com.zoho.toolkit.filesync.configurations.FileSyncConfig;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor(access = AccessLevel.PUBLIC)
@Getter(AccessLevel.PACKAGE)
class MickeyWrappedNetworkConfig implements NetworkConfig {

    private final FileSyncConfig fileSyncConfig;
    private final String remoteHost;
    @Getter
    private final String remoteInstallationDir;

    @Override
    public String getHost() {
        return this.remoteHost;
    }

    @Override
    public Optional<Path> getLogFilePath() {
        return Optional.empty();
    }

    @Nonnull
    @Override
    public Path getRemoteLocation() {
        // A null directory becomes an empty path here rather than failing, unlike the remote
        // location of AbstractNetworkConfig.
        return Paths.get(remoteInstallationDir == null ? "" : remoteInstallationDir);
    }

    @Nonnull
    @Override
    public Path getLocalLocation() {
        return Paths.get(FileUtils.SERVER_HOME);
    }

    static NetworkConfig create(FileSyncConfig fileSyncConfig, String remoteHost, String remoteInstallationDir) {
        return new MickeyWrappedNetworkConfig(fileSyncConfig, remoteHost, remoteInstallationDir);
    }
}
