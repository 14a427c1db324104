// Stand-in for the maker's toolkit library.
package com.zoho.toolkit.grpc.filesync;

import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends files to, and gets files from, the agent at the other end of a channel, paths taken
 * relative to the agent's folder of the given mapping. The agent is not part of this build: a
 * transfer whose agent can't be reached, or that no agent here can serve, is reported FAILED.
 */
public class FileTransfer {

    private static final Logger LOGGER = Logger.getLogger(FileTransfer.class.getName());

    private final String mapping;
    private final GrpcChannel channel;

    private FileTransfer(String mapping, GrpcChannel channel) {
        this.mapping = mapping;
        this.channel = channel;
    }

    public static FileTransfer newFileTransfer(String mapping, GrpcChannel channel) {
        return new FileTransfer(mapping, channel);
    }

    public FileTransferResult sendFile(Path localFile, String remotePath) {
        return transfer(localFile.toString(), "send " + localFile + " to " + mapping + ":" + remotePath);
    }

    public FileTransferResult getFile(String remotePath, Path localFile) {
        return transfer(remotePath, "get " + mapping + ":" + remotePath + " into " + localFile);
    }

    private FileTransferResult transfer(String file, String what) {
        try {
            channel.checkReachable();
            LOGGER.log(Level.SEVERE, "Unable to {0}: no agent file service in this build", what);
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Unable to " + what, e);
        }
        return new FileTransferResult(FileTransferResult.TransferredResult.FAILED, List.of(file));
    }
}
