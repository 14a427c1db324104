/*
 * Directory entry for a transfer; isMirror makes NetworkFileShare add it with MIRROR instead of
 * COPY.
 */
package com.adventnet.zoho.db.onpremise.fileshare;

import java.nio.file.Path;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
class OPDirSyncInfo implements OPNetworkSyncInfo {

    private final Path sourceDirPath;

    @Getter
    private final boolean isMirror;

    @Override
    public Path getSourcePath() {
        return this.sourceDirPath;
    }
}
