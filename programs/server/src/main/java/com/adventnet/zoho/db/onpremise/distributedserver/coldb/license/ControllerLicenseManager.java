/*
 * Adapts the framework's controller license manager to this product. It reports the license
 * processor name, expiry, multi-server enablement, and the allowed node count from the ZROP module
 * properties. When violating nodes are marked as deleted, or when ControllerConfigActionAPI
 * removes deleted nodes, deAssociateWorkspaces collects the workspace namespaces mapped to those
 * nodes and queues them for deletion, leaving out the primary controller's. A single shared
 * instance is reached through getInstance.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.tools.prevalent.Wield;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColDBUtil;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColumnarService;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.cache.ColDBUserNodeMapping;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.config.ColDBWorkspace;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.config.ColDBWorkspaceConfigManager;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.zoho.onprem.fw.controller.license.AbstractControllerLicenseManager;
import com.zoho.onprem.fw.controller.namespace.config.ColDBNamespaceMapping;
import com.zoho.onprem.fw.controller.namespace.config.NodeNamespaceAssociation;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.pc.common.component.config.entity.PCNode;
import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ControllerLicenseManager extends AbstractControllerLicenseManager {

    private static final Logger LOGGER = Logger.getLogger(ControllerLicenseManager.class.getName());

    public static final String SERVER_HOME = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");

    private static final ControllerLicenseManager INSTANCE = new ControllerLicenseManager();

    public static ControllerLicenseManager getInstance() {
        return INSTANCE;
    }

    private ControllerLicenseManager () {}

    @Override
    public String getLicenseReqProcessorName() {
        // Ties this manager to ControllerLiceReqProcessor through its fixed processor name.
        return ControllerLiceReqProcessor.getReqProcessorName();
    }

    @Override
    public Boolean isLicenseExpired() throws Exception {
        return ZROPLicense.getInstance().isLicenseExpired();
    }

    @Override
    public Boolean isEnabled() throws Exception {
        return ZROPLicenseUtil.isMultiServerLicenseEnabled();
    }

    @Override
    public Integer getAllowedNodesCount() throws Exception {
        // One is added to the property value: "2" gives 3, and a missing property defaults to "0"
        // and gives 1. A non-numeric value throws NumberFormatException.
        return Integer.parseInt(Wield.getInstance().getModuleProperties("ZROP").getProperty("UP_ADD_APPSERVER_COUNT", "0")) + 1;
    }

    @Override
    public void upgradeComponent(Set<Long> nodeIds) throws Exception {
        super.upgradeComponent(nodeIds);
        // After the base upgrade, stamps the user-node mapping with the current time as its
        // modified time.
        ColDBUserNodeMapping.getInstance().setModifiedTime(System.currentTimeMillis());
    }

    @Override
    public void markViolatedNodesAsDeleted() throws Exception {
        // Only afterUpdate does work: once the base class has updated the violating nodes, it
        // reads every node whose status matches MARKED_AS_DELETED and de-associates their
        // workspaces. The other callbacks are empty, so onFail does not rethrow.
        EntityUpdateHandler<Long, ControllerNode> entityUpdateHandler = new EntityUpdateHandler<>() {
            @Override
            public void beforeUpdate(ThrowableSupplier<Collection<ControllerNode>> throwableSupplier) throws Exception {}

            @Override
            public void afterUpdate(Set<Long> set) throws Exception {
                Criteria criteria = new Criteria(Column.getColumn("PCNode", "NODE_STATUS"), NodeStatus.MARKED_AS_DELETED.getStatusCode(), 0);
                deAssociateWorkspaces(getEntityManager().getAll(() -> criteria).stream()
                        .map(PCNode::getId)
                        .collect(Collectors.toSet()));
            }

            @Override
            public void onSuccess(Set<Long> set) {

            }

            @Override
            public void onFail(Exception e) throws Exception {
            }
        };
        markViolatedNodesAsDeleted(entityUpdateHandler);
    }

    @Override
    public void markViolatedNodesAsDeleted(EntityUpdateHandler<Long, ControllerNode> entityUpdateHandler) throws Exception {
        // Adds nothing to the base behavior; the no-argument overload supplies the handler.
        super.markViolatedNodesAsDeleted(entityUpdateHandler);
    }

    /**
     * De-associates the workspaces of the given nodes, except those mapped to the primary controller.
     * */
    public void deAssociateWorkspaces(Set<Long> nodeIds){
        // A null or empty set only logs and returns.
        if (nodeIds != null && !nodeIds.isEmpty()) {
            try {
                Map<Long, List<Long>> nodeIdToWorkspaceIdsMap = new HashMap<>();
                // Copies all workspace entities into a list before scanning their namespace
                // mappings.
                List<ColDBWorkspace> colDBWorkspaces = new ArrayList<>(ColDBWorkspaceConfigManager.getInstance().getColDBWorkspaceEntityManager().getAll());
                ControllerNode primaryController;
                try {
                    // A RuntimeException here logs a warning and returns without de-associating
                    // anything; other exceptions reach the outer catch.
                    primaryController = ZAOPColDBUtil.getPrimaryController();
                } catch (RuntimeException e){
                    LOGGER.log(Level.WARNING, "[PC] Exception while fetching primary controller, skipping workspace de-association {0}", new Object[]{e.getMessage()});
                    return;
                }
                Long defaultNodeId = primaryController.getId();
                // Builds a map from node id to namespace ids, using every mapping not on the
                // primary controller. With primary 1 and a workspace mapped to nodes 1 and 5 as
                // namespace 40, the map becomes {5: [40]}.
                colDBWorkspaces.forEach(workspace -> {
                    workspace.getNamespaceMappings().forEach((ColDBNamespaceMapping colDBNamespaceMapping) -> {
                        if (!colDBNamespaceMapping.getNodeId().equals(defaultNodeId)) {
                            nodeIdToWorkspaceIdsMap.computeIfAbsent(colDBNamespaceMapping.getNodeId(), k -> new ArrayList<>()).add(colDBNamespaceMapping.getNamespaceId());
                        }
                    });
                });
                List<NodeNamespaceAssociation> associationList = new ArrayList<>();
                // Keeps only requested ids that the entity manager still lists, so ids of nodes it
                // no longer has are dropped.
                getEntityManager().getAll().stream()
                        .filter(controllerNode -> nodeIds.contains(controllerNode.getId()))
                        .map(PCNode::getId)
                        .forEach(nodeId -> {
                            List<Long> workspaceIds = nodeIdToWorkspaceIdsMap.get(nodeId);
                            LOGGER.log(Level.INFO, "[PC] Going to de-associate workspaces for nodes : {0}, workspace List : {1}", new Object[]{nodeId, workspaceIds});
                            // A node with no non-primary mappings is logged with a null list and
                            // contributes nothing.
                            if(workspaceIds != null){
                                workspaceIds.forEach(workspaceId ->{
                                    // One association per namespace, each naming the node it is
                                    // removed from.
                                    NodeNamespaceAssociation namespaceAssociation = NodeNamespaceAssociation.builder()
                                            .addNamespaceId(workspaceId)
                                            .nodeId(nodeId)
                                            .build();
                                    associationList.add(namespaceAssociation);
                                });
                            }
                        });
                // Nothing is queued when no associations were built; the queue call gets a no-op
                // callback.
                if (!associationList.isEmpty()) {
                    ZAOPColumnarService.getInstance().getColDBWorkspaceConfigManager().queueWorkspacesForDeletion(associationList,() -> {});
                }
            } catch (Exception ex) {
                // Any failure is logged and rethrown unchecked, so callers such as
                // unmapDeletedNodes stop before deleting nodes.
                LOGGER.log(Level.INFO, "[PC] Exception while de-associating workspaces for nodes", ex);
                throw new RuntimeException(ex);
            }
        }else {
            LOGGER.log(Level.INFO, "[PC] No nodes to de-associate workspaces");
        }
    }
}
