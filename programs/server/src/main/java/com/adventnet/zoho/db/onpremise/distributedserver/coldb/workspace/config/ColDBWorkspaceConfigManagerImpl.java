/*
 * Manages which workspaces use ColDB: it downgrades, deletes, enables and assigns workspaces. It
 * writes status and timestamp rows through named SQL templates and drives ColDBNamespaceManager to
 * add or remove node-namespace associations. Most database work runs inside TransactionUtil
 * callbacks, and many paths end by flagging the workspace config in ZDBCacheAPI as modified. Force
 * variants read a workspace's associated node ids before the deletion transaction, then clean up
 * each node afterwards through ZAOPColDBUtil. Node-level and queued deletions also refresh the
 * modified time kept by ColDBUserNodeMapping.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.config;

import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColDBUtil;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColumnarService;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPPgToColDBMigrationTask;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.cache.ColDBUserNodeMapping;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.tasks.ColDBWorkspaceAssignerTask;
import com.adventnet.zoho.db.onpremise.server.util.ZropException;
import com.adventnet.zoho.db.redis.AutoDowngradeTask;
import com.adventnet.zoho.db.redis.UserMovementTask;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.payments.ZDBPaymentUtil;
import com.zoho.bi.serverframework.common.function.ThrowableBlockExecutor;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.onprem.fw.controller.namespace.config.ColDBNamespaceManager;
import com.zoho.onprem.fw.controller.namespace.config.NodeNamespaceAssociation;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.entity.EntityManagerFactory;
import com.zoho.onprem.fw.entity.ROEntityManager;
import com.zoho.reports.columnardb.ColDBAdminActions;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.integ.AdapterUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

class ColDBWorkspaceConfigManagerImpl implements ColDBWorkspaceConfigManager {
    private static final Logger LOGGER = Logger.getLogger(ColDBWorkspaceConfigManagerImpl.class.getName());
    private static final ColDBWorkspaceConfigManagerImpl INSTANCE = new ColDBWorkspaceConfigManagerImpl();
    /**
     * Non-cacheable read-only entity manager for ColDBWorkspace, built once with the singleton and
     * handed out by getColDBWorkspaceEntityManager.
     */
    private final ROEntityManager<Long, ColDBWorkspace> roEntityManager = EntityManagerFactory.INSTANCE().createNonCacheableROEntityManager(ColDBWorkspace.class);

    private ColDBWorkspaceConfigManagerImpl() {
    }

    public static ColDBWorkspaceConfigManagerImpl getInstance() {
        return INSTANCE;
    }

    /**
     * This method is used to disable all the workspace
     * @throws Exception : might occur due to database issue or syntax issue
     */

    @Override
    public void markAllWorkspaceAsDowngrade() throws Exception {
        Map<Long, Boolean> workspaceSystemFlagMap = new HashMap<>();
        // Every configured workspace is treated as non-system here; this flag is what disableColDB
        // writes as IS_SYSTEM_WS.
        getAllConfiguredWorkspaces().forEach(workspaceId -> workspaceSystemFlagMap.put(workspaceId, false));
        markWorkspaceAsDowngrade(workspaceSystemFlagMap);
    }

    @Override
    public void markWorkspaceAsDowngrade(@Nonnull final Long workspaceId, boolean isSystemWorkspace) throws Exception {
        // Map.of rejects a null key, so a null workspaceId fails before any database work.
        markWorkspaceAsDowngrade(Map.of(workspaceId, isSystemWorkspace));
    }

    private void markWorkspaceAsDowngrade(final Map<Long, Boolean> workspaceSystemFlagMap) throws Exception {
        // A null or empty map does nothing and opens no transaction.
        if (Objects.nonNull(workspaceSystemFlagMap) && !workspaceSystemFlagMap.isEmpty()) {
            // Inside one callback with the workspace-config timeout, disableColDB runs first, then
            // updateStatus writes status 6 for the same ids.
            TransactionUtil.invokeInTransaction(callBackData -> {
                        disableColDB(workspaceSystemFlagMap);
                        final Long[] workspaceIds = workspaceSystemFlagMap.keySet().toArray(new Long[0]);
                        updateStatus(workspaceIds, 6);
                        return true;
                    }, null,
                    ZAOPColDBUtil.getTxnTimeoutForWorkspaceConfig());
        }
    }

    @Override
    public void downgrade(@Nonnull final Long workspaceId, @Nonnull final Long zuId, boolean isForceDowngrade) throws Exception {
        // Node ids are read before the transaction, while the namespace associations still exist;
        // without force the list is empty.
        final Collection<Long> nodeIds = getNodeIds(isForceDowngrade, workspaceId);
        TransactionUtil.invokeInNewTransaction(callBackData -> {
            // false selects the path in _deleteWorkspace that removes the database from the column
            // store rather than only its sync entries.
            _deleteWorkspace(workspaceId, zuId, false);
            // disableColDB runs as the post action of namespace deletion, with the workspace
            // recorded as non-system.
            ColDBNamespaceManager.getInstance().deleteNamespaceFromAllNode(workspaceId, () -> disableColDB(Map.of(workspaceId, false)));
            return true;
        }, null);
        // Force cleanup runs after the transaction returns, using the node list captured before
        // it.
        if (isForceDowngrade) {
            forceDelete(workspaceId, nodeIds);
        }
    }

    private Collection<Long> getNodeIds(boolean isForceAction, final Long workspaceId) throws Exception {
        return !isForceAction ? List.of() : ZAOPColumnarService.getInstance().getColDBNamespaceSettings().getAssociatedNodeIdsByNamespaceId(workspaceId);
    }

    /**
     * An empty collection does nothing.
     */
    private void forceDelete(final Long workspaceId, final Collection<Long> nodeIds) {
        for (final Long nodeId : nodeIds) {
            forceDelete(nodeId, workspaceId);
        }
    }

    /**
     * Parameter order here is (nodeId, workspaceId), the reverse of the collection overload.
     */
    private void forceDelete(final Long nodeId, final Long workspaceId) {
        final ControllerNode controllerNode = ZAOPColumnarService.getInstance().getControllerSettings().getControllerNode(nodeId);
        ZAOPColDBUtil.cleanupDeletedWorkspaces(controllerNode, workspaceId);
    }

    /**
     * This method is used to disable the workspace and insert respective workspace details into the ColDBDisabledWorkspaces Table
     *
     * @param workspaceSystemFlagMap the collection of workspace id and system flags for which to disable this feature
     *                   System Flag: Signifies whether the workspace is a system workspace or not.
     * @throws Exception if exception occur
     */
    private void disableColDB(final Map<Long, Boolean> workspaceSystemFlagMap) throws Exception {
        Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
        final Long[] workspaceIds = workspaceSystemFlagMap.keySet().toArray(new Long[0]);
        // The status for all ids is read in one query; getAsHashmap fills the map from columns 1
        // and 2 as id to status.
        String query = SQLQueryAPI.getSQLString("GetStatusForDBIds", new Object[][]{{"DBIDS", workspaceIds}});
        HashMap<Long, Integer> dbIDVsStatus = new HashMap();
        SQLQueryAPI.getAsHashmap(query, dbIDVsStatus, 1, 2, false, adapter);
        StringBuilder insertQuery = new StringBuilder();
        // One insert per workspace is appended with a ';' separator, so all rows reach the
        // database in a single executeUpdate. For example, ids 10 and 11 give
        // "insert10;insert11;". Each row takes its own currentTimeMillis.
        for (final Map.Entry<Long, Boolean> entry : workspaceSystemFlagMap.entrySet()) {
            final long workspaceId = entry.getKey();
            // Only a looked-up status of 1 is recorded as active; any other value is recorded as
            // inactive.
            boolean isActive = dbIDVsStatus.get(workspaceId) == 1;
            final boolean isSystemWorkspace = entry.getValue();
            insertQuery.append(SQLQueryAPI.getSQLString("ColDBDisabledWSInsertQuery", new Object[][]{{"DBID", workspaceId}, {"STATUS", isActive}, {"IS_SYSTEM_WS", isSystemWorkspace}, {"ASSIGNED_TIME", System.currentTimeMillis()}}));
            insertQuery.append(";");
        }
        SQLQueryAPI.executeUpdate(insertQuery.toString(), adapter);
        // After the inserts, all QTs of these workspaces are flagged for refresh in a second
        // statement.
        query = SQLQueryAPI.getSQLString("SetRefreshForAllQTsByWorkspaceIds", new Object[][]{{"DBIDS", workspaceIds}});
        SQLQueryAPI.executeUpdate(query, adapter);
        LOGGER.log(Level.INFO, "Workspaces have been successfully added to the disable list. DB IDs -> {0}", workspaceIds);
    }

    /**
     * This method fetches all the configured workspaces and updates their status to deleted.
     */
    @Override
    public void markAllWorkspacesAsDeleted() throws Exception {
        // Snapshot copy of the configured ids; List.copyOf rejects null elements.
        final List<Long> workspaceIds = List.copyOf(getAllConfiguredWorkspaces());
        markWorkspaceAsDeleted(workspaceIds);
    }

    @Override
    public void markWorkspaceAsDeleted(@Nonnull final Long workspaceId) throws Exception {
        markWorkspaceAsDeleted(List.of(workspaceId));
    }

    private void markWorkspaceAsDeleted(final List<Long> workspaceIds) throws Exception {
        // Status 7 goes through the same updateStatus path as the downgrade status.
        updateStatus(workspaceIds.toArray(new Long[0]), 7);
    }

    private void updateStatus(final Long[] workspaceIds, final int status) throws Exception {
        // Null or empty arrays are skipped, so no transaction opens and no cache flag is set.
        if (Objects.nonNull(workspaceIds) && 0 < workspaceIds.length) {
            TransactionUtil.invokeInTransaction(callBackData -> {
                                Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
                                // One statement gives every id the same status and timestamp, then
                                // all ids are flagged modified in the cache.
                                String sql = SQLQueryAPI.getSQLString("OPUpdateStatusForColDBConfiguredDBs", new Object[][]{{"DBIDS", workspaceIds}, {"STATUS_FLAG", status}, {"ASSIGNED_TIME", System.currentTimeMillis()}});
                                SQLQueryAPI.executeUpdate(sql, adapter);
                                ZDBCacheAPI.setDBConfigModified(workspaceIds);
                                return true;
                            }, null,
                    ZAOPColDBUtil.getTxnTimeoutForWorkspaceConfig());
        }
    }

    @Override
    public void deleteWorkspace(@Nonnull final Long workspaceId, @Nonnull final Long zuId, final boolean isDeletedWorkspace, boolean isForceDelete) throws Exception {
        // Same flow as downgrade, except the caller picks the delete path and the namespace post
        // action is empty.
        final Collection<Long> nodeIds = getNodeIds(isForceDelete, workspaceId);
        TransactionUtil.invokeInNewTransaction(callBackData -> {
                    _deleteWorkspace(workspaceId, zuId, isDeletedWorkspace);
                    ColDBNamespaceManager.getInstance().deleteNamespaceFromAllNode(workspaceId, () -> {
                    });
                    return true;
                }, null);
        if (isForceDelete) {
            forceDelete(workspaceId, nodeIds);
        }
    }

    private void _deleteWorkspace(@Nonnull final Long workspaceId, @Nonnull final Long zuId, final boolean isDeletedWorkspace) throws Exception {
        // true means the workspace itself is already deleted, so only its sync entries are
        // removed; false removes the database from the column store.
        if (isDeletedWorkspace) {
            AutoDowngradeTask.removeSyncEntriesForDeletedDatabase(workspaceId, zuId, true);
            LOGGER.log(Level.INFO, "ColDB meta entries are deleted successfully for deleted workspace. WS-ID -> {0}", workspaceId);
        } else {
            ColDBAdminActions.removeDBFromColStore(workspaceId, zuId);
            LOGGER.log(Level.INFO, "CDC tables and ColDB meta entries are deleted successfully for downgraded workspace. WS-ID -> {0}", workspaceId);
        }
        // Flagged modified on both paths.
        ZDBCacheAPI.setDBConfigModified(workspaceId);
    }

    @Override
    public void queueWorkspacesForDeletion(@Nonnull final Collection<NodeNamespaceAssociation> nodeNamespaceAssociations, final ThrowableBlockExecutor postAction) throws Exception {
        // The post action given to the namespace manager gathers the affected workspace ids into a
        // set, so an id shared by several associations is updated once.
        ColDBNamespaceManager.getInstance().queueNamespacesForDeletion(nodeNamespaceAssociations, () -> {
            final Set<Long> updatedWorkspaceIds = new HashSet<>();
            nodeNamespaceAssociations.forEach(nodeNamespaceAssociation -> updatedWorkspaceIds.addAll(nodeNamespaceAssociation.getNamespaceIds()));
            // run post action
            postAction.execute();
            // postAction runs before the modified time is written, so an exception from it skips
            // updateModifiedTime.
            final Long[] workspaceIds = updatedWorkspaceIds.toArray(new Long[0]); {
                updateModifiedTime(workspaceIds);
            }
        });
    }

    @Override
    public void moveWorkspaceToColDB(@Nonnull final Long workspaceId) throws Exception {
        // Config is fetched with a null request.
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(workspaceId, null);
        // Workspaces created by any service other than "opservice" (case ignored) are assigned to
        // nodes. Those from "opservice" are instead marked downgraded as system workspaces, but
        // only when their zsoId is positive.
        if (!("opservice".equalsIgnoreCase(dbConfig.getCreatedByService()))) {
            final Set<Long> nodeList = new HashSet<>();
            // The primary controller is always included; the set drops duplicates from the
            // configured list.
            ControllerNode primaryNode = ZAOPColDBUtil.getPrimaryController();
            nodeList.add(primaryNode.getId());
            // An empty property means primary only, "*" means every controller node, and anything
            // else is a comma-separated id list. For example, "3,5" with primary 1 gives {1,3,5}.
            String nodeIDs = ZDBGeneralUtil.getPropFromConfiguration("zrop.coldb.mc.default.node.list", "").trim();
            if (!nodeIDs.isEmpty()) {
                if (nodeIDs.equals("*")) {
                    ZAOPColumnarService.getInstance().getControllerSettings().getAllControllerNodes().forEach(controllerNode -> nodeList.add(controllerNode.getId()));
                } else {
                    String[] nodeIDArr = nodeIDs.split(",");
                    Arrays.stream(nodeIDArr).forEach(nodeId -> {
                        // Each entry goes to Long.parseLong untrimmed, so entries must be bare
                        // digits with no spaces.
                        final ControllerNode controllerNode = ZAOPColumnarService.getInstance().getControllerSettings().getControllerNode(Long.parseLong(nodeId));
                        nodeList.add(controllerNode.getId());
                    });
                }
            }
            assignWorkspaceToNodes(workspaceId, nodeList);
            LOGGER.log(Level.INFO, "Workspace has been moved to COLDB successfully. WS-ID - {0}", workspaceId);
        } else {
            // A zsoId of zero or less leaves the workspace untouched.
            if (0L < dbConfig.getZsoId()) {
                markWorkspaceAsDowngrade(workspaceId, true);
            }
        }

    }

    private void assignWorkspaceToNodes(@Nonnull final Long workspaceId, @Nonnull final Set<Long> nodeIds) throws Exception {
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(workspaceId, ZDBPaymentUtil.getDummyRequest());
        String createdByService = dbConfig.getCreatedByService();
        long zuID = dbConfig.getDBOwnerZuId();
        // If user movement is disabled for this owner and service, a ZropException is thrown and
        // nothing is assigned.
        if (!UserMovementTask.isMovementDisabled(zuID, createdByService)) {
            TransactionUtil.invokeInTransaction(callBackData -> {
                        // The assigner task runs as the namespace manager's callback inside the
                        // transaction, with the same node set.
                        ColDBNamespaceManager.getInstance().assignNamespaceToNodes(nodeIds, workspaceId, supplier -> ColDBWorkspaceAssignerTask.assignWorkspace(nodeIds, workspaceId, zuID));
                        return true;
                    }, null,
                    ZAOPColDBUtil.getTxnTimeoutForWorkspaceConfig());
        } else {
            throw new ZropException("ColDB disabled for this workspace.");
        }
    }

    @Override
    public void deleteWorkspaceFromNode(@Nonnull final Long nodeId, @Nonnull final Long workspaceId, boolean isForceDelete) throws Exception {
        // Removing the sync entry and updating the modified time run as the post action of
        // removing this node's namespace.
        ColDBNamespaceManager.getInstance().deleteNamespaceByNodeId(nodeId, workspaceId, () -> {
            ColDBAdminUtil.removeDBIDSyncEntry(workspaceId, nodeId);
            final Long[] workspaceIds = {workspaceId}; {
                updateModifiedTime(workspaceIds);
                LOGGER.log(Level.INFO, "ColDB meta entries are deleted successfully. WS-ID -> {0}, Node-ID -> {1}", new Object[]{workspaceId, nodeId});
            }
        });
        // Force cleanup runs only after the namespace deletion call returns.
        if (isForceDelete) {
            forceDelete(nodeId, workspaceId);
        }
    }

    private void updateModifiedTime(Long[] workspaceIds) throws Exception {
        Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
        // One timestamp feeds both the SQL row and ColDBUserNodeMapping, so the two stay equal.
        final long currentTime = System.currentTimeMillis();
        String sql = SQLQueryAPI.getSQLString("UpdateModifiedTimeForColDBConfiguredDBs", new Object[][]{{"DBIDS", workspaceIds}, {"ASSIGNED_TIME", currentTime}});
        SQLQueryAPI.executeUpdate(sql, adapter);
        ZDBCacheAPI.setDBConfigModified(workspaceIds);
        ColDBUserNodeMapping.getInstance().setModifiedTime(currentTime);
        LOGGER.log(Level.INFO, "Modified time updated for workspace with ids :: {0}", new Object[]{Arrays.toString(workspaceIds)});
    }

    @Override
    public void queueWorkspacesToAssignToNodes(@Nonnull final Collection<NodeNamespaceAssociation> nodeNamespaceAssociations) throws Exception {
        // The callback is empty; only the queueing in the namespace manager happens.
        ColDBNamespaceManager.getInstance().queueNamespacesToAssignToNodes(nodeNamespaceAssociations, supplier -> {
        });
    }

    /**
     * In order to enable columnar-db for all workspaces, below steps needs to be followed,
     * 1). truncate ColDBDisabledWorkspaces table.
     * 2). Migrate all the workspaces that exists in ZAB to columnar-db.
     */
    @Override
    public void enableColDBForAllWorkspaces() throws Exception {
        // Truncation runs in its own transaction and finishes before migration begins.
        TransactionUtil.invokeInTransaction(callBackData -> {
            String query = SQLQueryAPI.getSQLString("truncateTable", new Object[][]{{"TABLENAME", "ColDBDisabledWorkspaces"}}, true) + ";\n";
            SQLQueryAPI.execute(query, null);
            return true;
        }, null, ZAOPColDBUtil.getTxnTimeoutForWorkspaceConfig());

        // Migration runs on a new thread, so this method returns before it ends; failures are only
        // logged and never reach the caller.
        new Thread(() -> {
            try {
                ZAOPPgToColDBMigrationTask.migrateWorkspaceToColDB();
                LOGGER.log(Level.INFO, "ColDB enabled for all workspace.");
            } catch (final Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while migrating workspace to ColDB.", e);
            }
        }).start();
    }

    @Override
    @Nonnull
    public ROEntityManager<Long, ColDBWorkspace> getColDBWorkspaceEntityManager() {
        return roEntityManager;
    }

    private ColDBUserNodeMapping getColDBUserNodeMapping() {
        return ZAOPColumnarService.getInstance().getColDBUserNodeMapping();
    }
}
