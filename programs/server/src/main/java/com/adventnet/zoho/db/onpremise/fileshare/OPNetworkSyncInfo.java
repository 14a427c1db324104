/*
 * Describes one transfer item; the factories check the path on disk to choose the file or
 * directory kind.
 */
package com.adventnet.zoho.db.onpremise.fileshare;

import java.nio.file.Files;
import java.nio.file.Path;

public interface OPNetworkSyncInfo {

    public Path getSourcePath();

    static OPNetworkSyncInfo ofFile(Path sourceFilePath) {
        // A missing path is not a directory, so ofFile accepts it while ofDirectory rejects it.
        if (Files.isDirectory(sourceFilePath)) {
            throw new RuntimeException("Provided path is a directory, use ofDirectory instead");
        }
        return new OPFileSyncInfo(sourceFilePath);
    }

    static OPNetworkSyncInfo ofDirectory(Path sourceDirPath, boolean isMirror) {
        if (!Files.isDirectory(sourceDirPath)) {
            throw new RuntimeException("Provided path is not a directory");
        }
        return new OPDirSyncInfo(sourceDirPath, isMirror);
    }
}
