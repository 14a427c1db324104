/*
 * Handles "update" requests that are keyed by a single workspace, removing it from some nodes and
 * assigning it to others. Each listed node ID gets its own association that holds only this
 * workspace. The removal-then-association order is the same as the node-keyed variant: with
 * removals the assignment is passed as a callback to the deletion queue, otherwise it runs
 * directly.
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
import java.util.stream.Collectors;

import javax.servlet.annotation.WebServlet;

@WebServlet("/zaop/dist/controller/workspace/config/byWorkspace")
public class WorkspaceNodeMapper extends AbstractWorkspaceConfigAction {

    private static final Logger LOGGER = Logger.getLogger(WorkspaceNodeMapper.class.getName());

    @Override
    protected void handleUpdate(ZDBRequest zdbRequest) throws Exception {
        // workspaceId is required, so a missing value fails before any parsing or queueing.
        final Long workspaceId = zdbRequest.getRequiredLongParam("workspaceId");
        final String nodeIdsToRemove = zdbRequest.getParam("nodeIdsToRemove");
        if(Objects.nonNull(nodeIdsToRemove) && !nodeIdsToRemove.isEmpty()) {
            // One association per node ID: removing workspace 42 from nodes 5 and 7 gives (5,[42])
            // and (7,[42]). A non-numeric node ID throws NumberFormatException before anything is
            // queued.
            final List<NodeNamespaceAssociation> associationList =
                    Arrays.stream(zdbRequest.getParameterValues("nodeIdsToRemove")).map(Long::parseLong).map(nodeId ->
                            NodeNamespaceAssociation.builder().addNamespaceId(workspaceId).nodeId(nodeId).build()).collect(Collectors.toList());
            // Association is deferred into the deletion call's callback, so when removals are
            // present it runs only if the manager invokes that callback.
            ZAOPColumnarService.getInstance().getColDBWorkspaceConfigManager().queueWorkspacesForDeletion(associationList, () -> {
                associateWorkspace(workspaceId, zdbRequest);
            });
            LOGGER.log(Level.INFO, "Workspaces queued for Workspace Node mapping deletion");
        }
        else {
            associateWorkspace(workspaceId, zdbRequest);
        }
    }

    /**
     * Absent or empty nodeIdsToAssociate leaves the mapping unchanged, and nothing is queued.
     */
    private void associateWorkspace(final Long workspaceId, final ZDBRequest zdbRequest) throws Exception {
        final String nodeIdsToAssociate = zdbRequest.getParam("nodeIdsToAssociate");
        if(Objects.nonNull(nodeIdsToAssociate) && !nodeIdsToAssociate.isEmpty()) {
            final List<NodeNamespaceAssociation> associationList =
                    Arrays.stream(zdbRequest.getParameterValues("nodeIdsToAssociate")).map(Long::parseLong).map(nodeId ->
                            NodeNamespaceAssociation.builder().addNamespaceId(workspaceId).nodeId(nodeId).build()).collect(Collectors.toList());
            // Every node gets its own single-workspace association, and all of them are queued in
            // one call.
            ZAOPColumnarService.getInstance().getColDBWorkspaceConfigManager().queueWorkspacesToAssignToNodes(associationList);
            LOGGER.log(Level.INFO, "Workspaces queued to assign for Workspace Node mapping association");
        }
    }
}
