// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.common.filesync;

import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.pc.common.filesync.dfs.config.DFSNode;
import com.zoho.onprem.fw.pc.common.filesync.dfs.config.DFSNodeService;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import com.zoho.toolkit.grpc.commons.client.GrpcChannelConfig;
import com.zoho.toolkit.grpc.filesync.FileTransfer;
import com.zoho.toolkit.grpc.filesync.FileTransferResult;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Sends files of this server's home to other nodes, and gets files from the shared (file store)
 * node, through the node's agent (see FileTransfer). A transfer that fails throws.
 */
public final class PCGrpcFileTransfer {

    private static final PCGrpcFileTransfer INSTANCE = new PCGrpcFileTransfer();

    private PCGrpcFileTransfer() {
    }

    public static PCGrpcFileTransfer getInstance() {
        return INSTANCE;
    }

    private static Path serverHome() {
        return Paths.get(System.getProperty("server.home", System.getProperty("user.dir")));
    }

    public void transferToNode(FileSyncInfo file, String destination, GrpcChannel channel) {
        check(FileTransfer.newFileTransfer("base_dir", channel).sendFile(serverHome().resolve(file.getRelativePath()), destination), file);
    }

    public void transferToSharedNode(FileSyncInfo file) {
        try (GrpcChannel channel = sharedNodeChannel()) {
            transferToNode(file, file.getRelativePath(), channel);
        }
    }

    public void getFromSharedNode(FileSyncInfo file, String destination) {
        try (GrpcChannel channel = sharedNodeChannel()) {
            check(FileTransfer.newFileTransfer("base_dir", channel).getFile(file.getRelativePath(), serverHome().resolve(destination)), file);
        }
    }

    private static void check(FileTransferResult result, FileSyncInfo file) {
        if (result.transferredResult() != FileTransferResult.TransferredResult.SUCCESS) {
            throw new IllegalStateException("Transfer of " + file.getRelativePath() + " failed: " + result);
        }
    }

    private static GrpcChannel sharedNodeChannel() {
        DFSNode node;
        try {
            node = DFSNodeService.INSTANCE().getNodeConfigManager().getAll().stream().filter(DFSNode::isEnabled).findFirst()
                    .orElseThrow(() -> new IllegalStateException("No shared file store node is configured"));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read the shared file store node", e);
        }
        Integer port = node.getGrpcEntity() == null ? null : node.getGrpcEntity().getGrpcPort();
        if (port == null) {
            throw new IllegalStateException("The shared file store node has no gRPC port");
        }
        return GrpcChannel.newChannel("shared_node_" + node.getId(), GrpcChannelConfig.builder().hostAddress(node.getHost()).port(port).build()).createChannel();
    }
}
