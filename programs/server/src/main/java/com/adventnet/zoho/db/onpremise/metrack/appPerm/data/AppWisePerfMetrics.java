/*
 * Builds one performance-metrics map per server for the tracking upload. It groups every known
 * node by the server ID in its connection details. For each server, it asks UsageMultiAppMetrics
 * for metrics tagged with the customer ID, passing the primary app and primary controller node
 * IDs. A failure for one server is logged and only that server is skipped. A failure while
 * gathering servers, nodes or primary nodes ends collection, and whatever was collected so far is
 * returned.
 */
package com.adventnet.zoho.db.onpremise.metrack.appPerm.data;

import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColumnarService;
import com.adventnet.zoho.db.onpremise.distributedserver.common.node.ZAOPNode;
import com.adventnet.zoho.db.onpremise.distributedserver.common.node.ZAOPNodeAPI;
import com.adventnet.zoho.db.onpremise.usageMetrics.UsageMultiAppMetrics;
import com.me.tools.zcutil.METrack;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.server.PCServerAPI;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class AppWisePerfMetrics {
    private static final Logger LOGGER = Logger.getLogger(AppWisePerfMetrics.class.getName());
    /**
     * Read once when the class is initialised, so a customer ID set later is not seen here.
     */
    private static final String CUSTOMER_ID = METrack.getCustomerID();

    public List<Map<String, String>> fetchAppWisePerfMetrics() {
        List<Map<String, String>> appWisePerfMetricsList = new ArrayList<>();
        try {
            // Group the nodes by the server they run on
            Map<ServerEntity, List<ZAOPNode>> serverVsNodes = new HashMap<>();
            Collection<ZAOPNode> zaopNodes = ZAOPNodeAPI.getInstance().getNodeManager().getAll();
            // Every server gets a list, possibly empty; a node whose server ID matches no server
            // is left out.
            PCServerAPI.getINSTANCE().getServerManager().getAll().forEach(server ->
                    serverVsNodes.put(server, zaopNodes.stream().filter(node -> node.getNodeConnDetails().getServerId().equals(server.getId())).collect(Collectors.toList()))
            );
            PCAppNode primaryApp = PCAppDistribution.INSTANCE().getPrimaryAppNode();
            ControllerNode controllerNode = ZAOPColumnarService.getInstance().getControllerSettings().getPrimaryNode();
            // HashMap iteration order applies, so the order of rows in the result is not fixed.
            serverVsNodes.forEach((server, nodes) -> {
                // Servers without nodes add no row; for example, three servers where one has no
                // nodes give two rows.
                if (!nodes.isEmpty()) {
                    try {
                        UsageMultiAppMetrics usageMultiAppMetrics = new UsageMultiAppMetrics(server, nodes, primaryApp.getId(), controllerNode.getId());
                        appWisePerfMetricsList.add(usageMultiAppMetrics.getPerfMetrics(CUSTOMER_ID));
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Failed to fetch AppWisePerfMetrics data from server {0} due to exception - {1}", new Object[]{server.getServerName(), e});
                    }
                }
            });
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to fetch AppWisePerfMetrics data due to exception - {0}", e);
        }
        return appWisePerfMetricsList;
    }
}
