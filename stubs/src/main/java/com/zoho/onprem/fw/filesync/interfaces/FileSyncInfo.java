// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.filesync.interfaces;

/** A file or folder to send between nodes, by its path relative to the server home. */
public interface FileSyncInfo {

    String getRelativePath();

    static FileSyncInfo getDefaultFileSyncInfo(String relativePath) {
        return () -> relativePath;
    }
}
