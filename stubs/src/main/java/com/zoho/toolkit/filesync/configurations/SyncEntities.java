// Stand-in for the maker's toolkit library.
package com.zoho.toolkit.filesync.configurations;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The files and folders of a sync, relative to its source and destination paths. */
public class SyncEntities {

    private final List<String> files = new ArrayList<>();
    private final Map<String, SyncOperation> directories = new LinkedHashMap<>();

    public SyncEntities addFile(String relativePath) {
        files.add(relativePath);
        return this;
    }

    public SyncEntities addDirectory(String relativePath, SyncOperation operation) {
        directories.put(relativePath, operation);
        return this;
    }

    public List<String> getFiles() {
        return files;
    }

    public Map<String, SyncOperation> getDirectories() {
        return directories;
    }
}
