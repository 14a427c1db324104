// Stand-in for the maker's toolkit library.
package com.zoho.toolkit.grpc.filesync;

import java.util.List;

/** The outcome of a file transfer over a channel, with the files that did not go. */
public class FileTransferResult {

    public enum TransferredResult {
        SUCCESS,
        PARTIAL,
        FAILED
    }

    private final TransferredResult transferredResult;
    private final List<String> failedFiles;

    public FileTransferResult(TransferredResult transferredResult, List<String> failedFiles) {
        this.transferredResult = transferredResult;
        this.failedFiles = List.copyOf(failedFiles);
    }

    public TransferredResult transferredResult() {
        return transferredResult;
    }

    public List<String> getFailedFiles() {
        return failedFiles;
    }

    @Override
    public String toString() {
        return transferredResult + (failedFiles.isEmpty() ? "" : " " + failedFiles);
    }
}
