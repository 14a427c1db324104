/*
 * Moves files between this node and a shared node only when the enable.pc.local.dfs config flag is
 * true, and it defaults to false when unset. Pulls also check for HA and skip with a log line when
 * it is configured. Transfers check only the flag.
 */
package com.adventnet.zoho.db.onpremise.server.distributedserver;

import com.adventnet.zoho.db.onpremise.ha.OPHAUtil;
import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.pc.common.filesync.PCGrpcFileTransfer;
import com.zoho.onprem.fw.pc.util.PCUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZAOPDistributedServerUtil {

    private static final Logger LOGGER = Logger.getLogger(ZAOPDistributedServerUtil.class.getName());

    public static void pullFromSharedNode(String relativeFile) {
        boolean isShareEnabled = PCUtil.getConfig().getBoolean("enable.pc.local.dfs", false);
        // HA is checked before the sharing flag, so an HA setup never pulls, even with sharing
        // enabled.
        if (OPHAUtil.isHAEnabled()) {
            LOGGER.log(Level.INFO, "[PC] HA is configured in this setup. Hence, Skipping pull action from shared node");
        } else if(isShareEnabled) {
            // The relative path is passed twice: once wrapped in default sync info and once on its
            // own.
            PCGrpcFileTransfer.getInstance().getFromSharedNode(FileSyncInfo.getDefaultFileSyncInfo(relativeFile), relativeFile);
        }
    }

    public static void transferToSharedNode(FileSyncInfo fileSyncInfo){
        boolean isShareEnabled = PCUtil.getConfig().getBoolean("enable.pc.local.dfs", false);
        if (isShareEnabled) {
            PCGrpcFileTransfer.getInstance().transferToSharedNode(fileSyncInfo);
        }
    }
}
