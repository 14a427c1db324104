/*
 * Keeps the columnar controller's stored address and caches in step when a server's IP changes;
 * added and deleted servers are ignored. The listener looks up the controller node under the
 * server's previous IP. For a non-bundled node it rewrites that IP in the controller metadata
 * database inside a transaction. It then marks the database config of every namespace tied to the
 * affected nodes as modified, stamps the controller settings with a new modified time and
 * reinitializes the global settings. A single shared instance is handed out through getInstance.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.controller;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColumnarService;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.controller.settings.ControllerSettings;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import com.zoho.onprem.fw.pc.core.components.server.event.ServerEventListener;
import com.zoho.onprem.fw.pc.core.components.server.event.ServerEventMessage;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.reports.columnardb.ColDBAdminUtil;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

class ColDBServerListener implements ServerEventListener {

    private static final Logger LOGGER = Logger.getLogger(ColDBServerListener.class.getName());

    private static final ColDBServerListener INSTANCE = new ColDBServerListener();

    private ColDBServerListener() {
    }

    static ColDBServerListener getInstance() {
        return INSTANCE;
    }

    @Override
    public void onServerAdded(ServerEntity serverEntity) throws Exception {
    }

    @Override
    public void onServerUpdated(ServerEventMessage serverEventMessage) throws Exception {
        // Only IP changes are acted on; any other update to the server returns without touching
        // settings.
        if (serverEventMessage.isIPUpdated()) {
            ServerEntity serverEntity = serverEventMessage.getServerEntity();
            Long serverId = serverEntity.getId();
            String newIp = serverEntity.getIp();
            String oldIp = serverEventMessage.getOldServerEntity().getIp();
            // The node is found by the previous IP. A null result, whether from no match or from a
            // failed lookup, ends handling with nothing rewritten or reset.
            ControllerNode controllerNode = getControllerNode(oldIp);
            if (controllerNode == null) {
                LOGGER.log(Level.INFO, "No ControllerNode found for the old IP {0}", oldIp);
                return;
            }
            boolean isBundled = controllerNode.getControllerNodeDetails().isBundled();
            // A bundled node gets no IP rewrite, only the cache resets below. For a non-bundled
            // node, if the changed server is also the one hosting the bundled node, that node's
            // namespaces are reset as well.
            if (!isBundled) {
                ControllerNode bundledNode = getControllerSettings().getBundledNode();
                Long bundledNodeServerId = bundledNode.getNodeConnDetails().getServerId();
                if (serverId.equals(bundledNodeServerId)) {
                    resetNamespaceSettings(bundledNode.getId());
                }
                // If this throws, the exception leaves onServerUpdated and the namespace and
                // controller resets below are skipped.
                updateIpAddress(oldIp, newIp);
            }
            resetNamespaceSettings(controllerNode.getId());
            resetControllerSettings();
        }
    }

    /**
     * Converts any lookup failure into null so the caller has one "not found" path; only the IP is
     * logged, not the exception.
     */
    private ControllerNode getControllerNode(String ip) {
        try {
            return getControllerSettings().getControllerNode(ip);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error while fetching ControllerNode for ip {0}", ip);
            return null;
        }
    }

    /**
     * Takes no node argument, so it is called once per IP change after the per-node namespace
     * resets, whichever nodes were touched.
     */
    private void resetControllerSettings() {
        CodeBlockExecutor.executeSilently((ThrowableBlockExecutor) () -> {
            LOGGER.log(Level.INFO, "Resetting ControllerSettings");
            ZAOPColumnarService.getInstance().getControllerSettings().setModifiedTime(System.currentTimeMillis());
            ZDBGlobalSettings.initializeZDBGlobalSettings(false, true);
            LOGGER.log(Level.INFO, "Reset ControllerSettings completed");
        });
    }

    /**
     * Looks up the namespace ids attached to the node and flags them all in one call; an empty
     * collection skips the call.
     */
    private void resetNamespaceSettings(Long nodeId) {
        CodeBlockExecutor.executeSilently((ThrowableBlockExecutor) () -> {
            LOGGER.log(Level.INFO, "Resetting NamespaceSettings for nodeId :: {0}", nodeId);
            Collection<Long> dbIds = ZAOPColumnarService.getInstance().getColDBNamespaceSettings().getAssociatedNamespaceIdsByNodeId(nodeId);
            if (!dbIds.isEmpty()) {
                ZDBCacheAPI.setDBConfigModified(dbIds.toArray(new Long[0]));
            }
            LOGGER.log(Level.INFO, "Reset NamespaceSettings completed for nodeId :: {0}", nodeId);
        });
    }


    /**
     * The SQL text is built from the named query with the old and new IP bound as parameters
     * before the transaction starts, so only the update runs inside it. A failure propagates to
     * onServerUpdated.
     */
    private void updateIpAddress(String oldIp, String newIp) throws Exception {
        LOGGER.log(Level.INFO, "Updating ControllerNode IP from {0} to {1}", new Object[]{oldIp, newIp});
        Adapter adapter = ColDBAdminUtil.getColDBControllerMetaAdapter();
        String updateQuery = SQLQueryAPI.getSQLString("UpdateIPFromColDBNode", new Object[][]{{"CONTROLLER_OLD_IP", oldIp}, {"CONTROLLER_NEW_IP", newIp}});
        TransactionUtil.invokeInTransaction(callBackData -> {
            SQLQueryAPI.executeUpdate(updateQuery, adapter);
            return true;
        }, null);
        LOGGER.log(Level.INFO, "Updated ControllerNode IP from {0} to {1}", new Object[]{oldIp, newIp});
    }

    private ControllerSettings getControllerSettings() {
        return ZAOPColumnarService.getInstance().getControllerSettings();
    }

    @Override
    public void onServerDeleted(ServerEntity serverEntity) throws Exception {
    }
}
