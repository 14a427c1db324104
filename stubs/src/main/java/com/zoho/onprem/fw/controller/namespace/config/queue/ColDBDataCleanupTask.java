// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.controller.namespace.config.queue;

import com.zoho.onprem.fw.controller.namespace.config.ColDBNamespaceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Cleans up the data of namespaces queued for deletion, one node at a time; failed entries are queued again. */
public abstract class ColDBDataCleanupTask {

    private static final Logger LOGGER = Logger.getLogger(ColDBDataCleanupTask.class.getName());

    protected abstract void cleanup(NamespaceDeletionQueueEntry namespaceDeletionQueueEntry) throws Exception;

    public void execute() {
        List<NamespaceDeletionQueueEntry> failed = new ArrayList<>();
        NamespaceDeletionQueueEntry entry;
        while ((entry = ColDBNamespaceManager.getInstance().pollDeletion()) != null) {
            try {
                cleanup(entry);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Cleaning up namespace " + entry.getNamespaceId() + " on node " + entry.getNodeId() + " failed", e);
                failed.add(entry);
            }
        }
        failed.forEach(ColDBNamespaceManager.getInstance()::queueDeletion);
    }
}
