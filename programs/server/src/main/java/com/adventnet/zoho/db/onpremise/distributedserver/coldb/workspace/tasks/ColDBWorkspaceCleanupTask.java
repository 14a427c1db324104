/*
 * Removes a deleted workspace's sync entry from one controller node when the deletion queue hands
 * over an entry. The namespace ID is used as the workspace ID, and the removal runs with its two
 * log lines inside a single transaction whose callback returns true.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.tasks;

import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.onprem.fw.controller.namespace.config.queue.ColDBDataCleanupTask;
import com.zoho.onprem.fw.controller.namespace.config.queue.NamespaceDeletionQueueEntry;
import com.zoho.reports.columnardb.ColDBAdminUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ColDBWorkspaceCleanupTask extends ColDBDataCleanupTask {
    private static final Logger LOGGER = Logger.getLogger(ColDBWorkspaceCleanupTask.class.getName());
    @Override
    protected void cleanup(NamespaceDeletionQueueEntry namespaceDeletionQueueEntry) throws Exception {
        TransactionUtil.invokeInTransaction(callback -> {
            long workspaceId = namespaceDeletionQueueEntry.getNamespaceId();
            long nodeId = namespaceDeletionQueueEntry.getNodeId();
            LOGGER.log(Level.INFO,"Cleaning up task for Workspace with id -> {0} from controller node -> {1} initiated", new Object[] {workspaceId, nodeId}); //No I18N
            // If the removal throws, the success line is not logged and the exception propagates
            // out of cleanup.
            ColDBAdminUtil.removeDBIDSyncEntry(workspaceId, nodeId);
            LOGGER.log(Level.INFO,"Successfully deleted Workspace with id -> {0} from controller node -> {1}", new Object[] {workspaceId, nodeId}); //No I18N
            return true;
        }, null);
    }
}
