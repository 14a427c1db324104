// Stand-in for the maker's toolkit library.
package com.zoho.toolkit.filesync;

import java.util.LinkedHashMap;
import java.util.Map;

/** The outcome of a sync: the paths that failed (none when all went). */
public class Result {

    private final Map<String, SyncFailResult> fileResultMap = new LinkedHashMap<>();

    public Map<String, SyncFailResult> getFileResultMap() {
        return fileResultMap;
    }

    void addFailure(String path, SyncFailResult failure) {
        fileResultMap.put(path, failure);
    }
}
