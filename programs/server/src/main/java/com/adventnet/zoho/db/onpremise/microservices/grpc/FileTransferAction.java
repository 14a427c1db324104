/*
 * Sends a local file to a remote endpoint over a gRPC channel through the file-sync toolkit, under
 * a named mapping, and logs the result at FINE level.
 */
package com.adventnet.zoho.db.onpremise.microservices.grpc;

import com.adventnet.zoho.db.onpremise.microservices.ServiceConstants;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import com.zoho.toolkit.grpc.filesync.FileTransfer;
import com.zoho.toolkit.grpc.filesync.FileTransferResult;

import java.io.File;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileTransferAction implements ServiceConstants {
    private final GrpcChannel channel;
    private static final Logger LOGGER = Logger.getLogger(FileTransferAction.class.getName());
    private final String mapping;

    /**
     * The mapping is handed to each transfer unchanged; the one-argument constructor fixes it to
     * base_dir.
     */
    public FileTransferAction(GrpcChannel channel, String mapping) {
        this.channel = channel;
        this.mapping = mapping;
    }

    public FileTransferAction(GrpcChannel channel) {
        this.channel = channel;
        this.mapping = "base_dir";
    }

    public void sendFile(String srcPath, String destPath) throws Exception {

            // The source is taken relative to START_PATH, and toRealPath throws if that path does
            // not exist, so a missing file fails before any transfer starts; for example srcPath
            // conf/a.xml becomes START_PATH/conf/a.xml.
            FileTransferResult result =
                    FileTransfer.newFileTransfer(this.mapping, this.channel)
                            .sendFile(
                                    Paths.get(START_PATH + File.separator + srcPath).toRealPath(),
                                    destPath);
            LOGGER.log(
                    Level.FINE,
                    " File transfer completed from source {0} to destination {1} with status {2}",
                    new Object[] {srcPath, destPath, result});

    }
}
