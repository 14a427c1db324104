// Stand-in for the maker's toolkit library.
package com.zoho.toolkit.filesync.rsync;

import com.zoho.toolkit.filesync.internal.ErrorCode;

/** The exit values of rsync. */
public enum RsyncErrorCode implements ErrorCode {
    SYNTAX_ERROR(1, "Syntax or usage error"),
    PROTOCOL_INCOMPATIBILITY(2, "Protocol incompatibility"),
    FILE_SELECTION_ERROR(3, "Errors selecting input/output files or directories"),
    ACTION_NOT_SUPPORTED(4, "Requested action not supported"),
    PROTOCOL_START_ERROR(5, "Error starting client-server protocol"),
    SOCKET_IO_ERROR(10, "Error in socket I/O"),
    FILE_IO_ERROR(11, "Error in file I/O"),
    PROTOCOL_DATA_ERROR(12, "Error in rsync protocol data stream"),
    DIAGNOSTICS_ERROR(13, "Errors with program diagnostics"),
    IPC_ERROR(14, "Error in IPC code"),
    SIGNAL_RECEIVED(20, "Received SIGUSR1 or SIGINT"),
    WAITPID_ERROR(21, "Some error returned by waitpid()"),
    MEMORY_ERROR(22, "Error allocating core memory buffers"),
    PARTIAL_TRANSFER(23, "Partial transfer due to error"),
    VANISHED_SOURCE_FILES(24, "Partial transfer due to vanished source files"),
    MAX_DELETE_REACHED(25, "The --max-delete limit stopped deletions"),
    TIMEOUT(30, "Timeout in data send/receive"),
    CONNECTION_TIMEOUT(35, "Timeout waiting for daemon connection"),
    REMOTE_SHELL_ERROR(255, "Remote shell (SSH) connection failed"),
    UNKNOWN(-1, "Unknown error");

    private final int exitValue;
    private final String message;

    RsyncErrorCode(int exitValue, String message) {
        this.exitValue = exitValue;
        this.message = message;
    }

    @Override
    public int getExitValue() {
        return exitValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public static RsyncErrorCode of(int exitValue) {
        for (RsyncErrorCode code : values()) {
            if (code.exitValue == exitValue) {
                return code;
            }
        }
        return UNKNOWN;
    }
}
