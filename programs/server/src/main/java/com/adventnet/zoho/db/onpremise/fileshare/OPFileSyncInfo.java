/*
 * Single-file transfer entry; anything not an OPDirSyncInfo is added to a sync as a file.
 */
package com.adventnet.zoho.db.onpremise.fileshare;

import java.nio.file.Path;

import lombok.AllArgsConstructor;

@AllArgsConstructor
class OPFileSyncInfo implements OPNetworkSyncInfo {

    private final Path sourceFilePath;

    @Override
    public Path getSourcePath() {
        return sourceFilePath;
    }
}
