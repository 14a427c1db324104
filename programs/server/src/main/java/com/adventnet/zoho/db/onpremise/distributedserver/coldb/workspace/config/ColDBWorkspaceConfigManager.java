package com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.config;

import com.zoho.bi.serverframework.common.function.ThrowableBlockExecutor;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.onprem.fw.controller.namespace.config.NodeNamespaceAssociation;
import com.zoho.onprem.fw.entity.ROEntityManager;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * This interface provides methods to do activities related to self-source mapping with
 * particular ColDB including activation, provisioning, configuration and downgrade process. <p>
 * Instances of those classes shall be lightweight. They shall be garbage collected, upon needed.
 */
public interface ColDBWorkspaceConfigManager {

    /**
     * Method to execute the required instructions to undo self-space configuration. <p>
     * @param workspaceId Workspace ID of the Self-Source/Workspace, for which downgrade instruction has to be executed.
     * @param isInactiveOnly Whether to include only inactive workspaces for downgrade
     * @throws Exception Throws in case the downgrade is unsuccessful.
     */
    void markWorkspaceAsDowngrade(@Nonnull Long workspaceId, boolean isInactiveOnly) throws Exception;

    /**
     * Method to execute the required instructions to undo self-space configuration and update the database. <p>
     * @param zuid The owner ID.
     * @param workspaceId Workspace ID of the Self-Source/Workspace, for which downgrade instruction has to be executed.
     * @param isInactiveOnly Whether to include only inactive workspaces for downgrade
     * @throws Exception Throws in case the downgrade is unsuccessful.
     */
    void downgrade(@Nonnull Long zuid, @Nonnull Long workspaceId, boolean isInactiveOnly) throws Exception;

    /**
     * Method to mark the given workspace as deleted. <p>
     * @param workspaceId Workspace ID of the Self-Source/Workspace, which has to be marked as deleted.
     * @throws Exception Throws in case the operation is unsuccessful.
     */
    void markWorkspaceAsDeleted(@Nonnull Long workspaceId) throws Exception;

    /**
     * Method to delete workspace for an owner id
     *
     * @param zuid owner id of the space
     * @param workspaceId space id that needs to be deleted
     * @param deleteProcess - whether to mark table names for deletion or not
     * @param isInactiveOnly - whether to delete only inactive workspaces
     * @throws Exception throws exception when deletion fails
     */
    void deleteWorkspace(@Nonnull Long zuid, @Nonnull Long workspaceId, boolean deleteProcess, boolean isInactiveOnly) throws Exception;

    /**
     * Method to queue workspaces for the given controller nodes, for deletion
     *
     * @param nodeNamespaceAssociations - workspaces, nodes & namespaces
     * @param callback additional activities to be carried out with data-source.
     * @throws Exception throws exception when deletion fails
     */
    void queueWorkspacesForDeletion(@Nonnull Collection<NodeNamespaceAssociation> nodeNamespaceAssociations,
                                    ThrowableBlockExecutor callback) throws Exception;

    /**
     * Method to update workspaces to namespace mapping for the given controller nodes
     *
     * @param nodeNamespaceAssociations - workspaces, nodes & namespaces
     * @throws Exception throws exception when the assignment fails
     */
    void queueWorkspacesToAssignToNodes(@Nonnull Collection<NodeNamespaceAssociation> nodeNamespaceAssociations) throws Exception;

    /**
     * Method to delete workspace in the given node - this is delete request send to controller nodes
     * @param zuid - owner id id of the space
     * @param workspaceId - space id that is to be deleted
     * @param deleteInactiveTables - whether to delete in active tables or not
     * @throws Exception throw exception when deletion fails
     */
    void deleteWorkspaceFromNode(@Nonnull Long zuid, @Nonnull Long workspaceId, boolean deleteInactiveTables) throws Exception;

    /**
     * Method to move the given workspace data to ColDB
     * @param workspaceId workspaceId of the workspace that needs to be moved
     */
    void moveWorkspaceToColDB(@Nonnull Long workspaceId) throws Exception;

    /**
     * getter to get workspace entity manager
     * @return workspace entity manager
     */
    @Nonnull
    ROEntityManager<Long, ColDBWorkspace> getColDBWorkspaceEntityManager();

    /**
     * method to mark all workspaces for downgrade
     * @throws Exception throws exception
     */
    void markAllWorkspaceAsDowngrade() throws Exception;

    /**
     * Declared without documentation. Implementations throw on failure, like the other bulk
     * operations here.
     */
    void markAllWorkspacesAsDeleted() throws Exception;

    void enableColDBForAllWorkspaces() throws Exception;

    /**
     * Default implementation shared by every implementer. It runs the stored query named
     * GetAllActiveColDBConfiguredWorkspaces and returns the result as a list of workspace ids.
     */
    default Collection<Long> getAllConfiguredWorkspaces() throws Exception {
        // The SQL text is looked up by name at call time rather than written inline, so changing
        // the stored query changes what this method returns.
        String allConfiguredWS = SQLQueryAPI.getSQLString("GetAllActiveColDBConfiguredWorkspaces");
        return SQLQueryAPI.getAsList(allConfiguredWS, 1, null);
    }

    /**
     * Delegates to the implementation class, so callers depend only on this interface and share
     * one manager.
     */
    static ColDBWorkspaceConfigManager getInstance() {
        return ColDBWorkspaceConfigManagerImpl.getInstance();
    }
}
