// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.leaderservice.handlers;

import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.pc.common.filesync.PCGrpcFileTransfer;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.util.PCUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Brings back the critical files that a former leader could not hand over: the files listed (one
 * relative path a line) in conf/PC/pending_critical_files.txt are fetched from the shared node;
 * the ones fetched leave the list.
 */
public final class LeaderPromotionHandler {

    private static final Logger LOGGER = Logger.getLogger(LeaderPromotionHandler.class.getName());

    private LeaderPromotionHandler() {
    }

    static Path pendingList() {
        return PCUtil.getPCConfPath().resolve("pending_critical_files.txt");
    }

    public static synchronized void recoverPendingCriticalFiles() throws IOException {
        Path list = pendingList();
        if (!PCAppDistribution.INSTANCE().isDistributed() || !Files.exists(list)) {
            return;
        }
        List<String> stillPending = new ArrayList<>();
        for (String relativePath : Files.readAllLines(list, StandardCharsets.UTF_8)) {
            if (relativePath.trim().isEmpty()) {
                continue;
            }
            try {
                PCGrpcFileTransfer.getInstance().getFromSharedNode(FileSyncInfo.getDefaultFileSyncInfo(relativePath.trim()), relativePath.trim());
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "[PC] Unable to recover " + relativePath, e);
                stillPending.add(relativePath.trim());
            }
        }
        if (stillPending.isEmpty()) {
            Files.delete(list);
        } else {
            Files.write(list, stillPending, StandardCharsets.UTF_8);
        }
    }
}
