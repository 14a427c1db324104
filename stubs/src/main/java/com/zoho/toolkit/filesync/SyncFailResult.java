// Stand-in for the maker's toolkit library.
package com.zoho.toolkit.filesync;

import com.zoho.toolkit.filesync.internal.ErrorCode;
import java.util.Map;

/** A path that failed to sync: the copy tool's exit value and, by file name, why each file was not copied. */
public class SyncFailResult {

    private final int exitValue;
    private final Map<String, ErrorCode> filesNotCopied;

    public SyncFailResult(int exitValue, Map<String, ErrorCode> filesNotCopied) {
        this.exitValue = exitValue;
        this.filesNotCopied = Map.copyOf(filesNotCopied);
    }

    public int getExitValue() {
        return exitValue;
    }

    public Map<String, ErrorCode> getFilesNotCopied() {
        return filesNotCopied;
    }

    @Override
    public String toString() {
        return "exit " + exitValue + " " + filesNotCopied;
    }
}
