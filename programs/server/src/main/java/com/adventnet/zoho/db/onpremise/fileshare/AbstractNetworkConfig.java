/*
 * Carries the host, optional log path and the local and remote sync roots shared by the
 * platform-specific configs, set through the Lombok super-builder their builders extend.
 */
package com.adventnet.zoho.db.onpremise.fileshare;

import com.zoho.onprem.fw.util.FileUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.experimental.SuperBuilder;

@SuperBuilder
public class AbstractNetworkConfig implements NetworkConfig {

    @Nullable
    private final Path logFilePath;
    @Nonnull
    private final String host;
    private final Path localLocation;
    private final Path remoteLocation;

    @Override
    @Nonnull
    public String getHost() {
        return host;
    }

    @Override
    public Optional<Path> getLogFilePath() {
        return Optional.ofNullable(logFilePath);
    }

    @Nonnull
    @Override
    public Path getRemoteLocation() {
        // An unset remote location fails here with a NullPointerException, so a config built
        // without it breaks NetworkFileShare construction, which reads this eagerly.
        return Objects.requireNonNull(remoteLocation, "remoteLocation is not set on network config");
    }

    // Falls back to the server home when no local location was given.
    @Nonnull
    @Override
    public Path getLocalLocation() {
        return Objects.isNull(localLocation) ? Paths.get(FileUtils.SERVER_HOME) : localLocation;
    }
}
