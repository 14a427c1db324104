/*
 * Handles "update" requests that are keyed by a single node, removing some workspaces from it and
 * assigning others to it. All workspace IDs of each kind are collected into one node-namespace
 * association. When there are removals, the assignment is handed to the deletion queue as a
 * callback. Without removals, the assignment runs at once.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.action;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColumnarService;
import com.zoho.onprem.fw.controller.namespace.config.NodeNamespaceAssociation;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.annotation.WebServlet;

@WebServlet("/zaop/dist/controller/workspace/config/byNode")
public class NodeWorkspaceMapper extends AbstractWorkspaceConfigAction {

    private static final Logger LOGGER = Logger.getLogger(NodeWorkspaceMapper.class.getName());

    @Override
    protected void handleUpdate(ZDBRequest zdbRequest) throws Exception {
        // nodeId is required, and a missing value fails here before any queueing happens.
        final Long nodeId = zdbRequest.getRequiredLongParam("nodeId");
        final String workspaceIdsToRemove = zdbRequest.getParameter("workspaceIdsToRemove");
        // Presence is tested on the first value only, and then every repeated value is parsed; a
        // non-numeric ID throws NumberFormatException before anything is queued.
        if(Objects.nonNull(workspaceIdsToRemove) && !workspaceIdsToRemove.isEmpty()) {
            final NodeNamespaceAssociation.NodeNamespaceAssociationBuilder builder = NodeNamespaceAssociation.builder().nodeId(nodeId);
            Arrays.stream(zdbRequest.getParameterValues("workspaceIdsToRemove")).map(Long::parseLong).forEach(builder::addNamespaceId);
            final NodeNamespaceAssociation nodeNamespaceAssociation = builder.build();
            // Association is passed as a callback instead of being run here, so in this branch it
            // happens only when the manager invokes it after queueing the deletion.
            ZAOPColumnarService.getInstance().getColDBWorkspaceConfigManager().queueWorkspacesForDeletion(List.of(nodeNamespaceAssociation), () -> {
                associateWorkspace(nodeId, zdbRequest);
            });
            LOGGER.log(Level.INFO, "Workspaces added to the queue for Workspace node mapping deletion.");
        } else {
            associateWorkspace(nodeId, zdbRequest);
        }
    }

    /**
     * An empty or absent workspaceIdsToAssociate makes this a no-op, and in that case nothing is
     * queued or logged.
     */
    private void associateWorkspace(final Long nodeId, final ZDBRequest zdbRequest) throws Exception {
        final String workspaceIdsToAssociate = zdbRequest.getParameter("workspaceIdsToAssociate");
        if(Objects.nonNull(workspaceIdsToAssociate) && !workspaceIdsToAssociate.isEmpty()) {
            final NodeNamespaceAssociation.NodeNamespaceAssociationBuilder builder = NodeNamespaceAssociation.builder().nodeId(nodeId);
            // All listed workspace IDs go into one association for this node; for example, IDs 3
            // and 8 produce node N with namespaces [3, 8].
            Arrays.stream(zdbRequest.getParameterValues("workspaceIdsToAssociate")).map(Long::parseLong).forEach(builder::addNamespaceId);
            final NodeNamespaceAssociation nodeNamespaceAssociation = builder.build();
            ZAOPColumnarService.getInstance().getColDBWorkspaceConfigManager().queueWorkspacesToAssignToNodes(List.of(nodeNamespaceAssociation));
            LOGGER.log(Level.INFO, "Workspaces are queued to assign for Workspace Node mapping association.");
        }
    }
}
