// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.controller.namespace.config;

import com.zoho.onprem.fw.controller.namespace.config.queue.NamespaceDeletionQueueEntry;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerFactory;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.functions.ThrowableConsumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Assigns namespaces to controller nodes and takes them off again. Each change is stored as
 * {@link ColDBNamespaceMapping} rows; the caller's action runs after the change, and a failing
 * action undoes it. Queued assignments and deletions wait for the assigner and cleanup tasks.
 */
public final class ColDBNamespaceManager {

    private static final ColDBNamespaceManager INSTANCE = new ColDBNamespaceManager();

    private final EntityManager<Long, ColDBNamespaceMapping> mappings = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(ColDBNamespaceMapping.class);
    private final Queue<ColDBNamespaceMapping> assignmentQueue = new ConcurrentLinkedQueue<>();
    private final Queue<NamespaceDeletionQueueEntry> deletionQueue = new ConcurrentLinkedQueue<>();

    private ColDBNamespaceManager() {
    }

    public static ColDBNamespaceManager getInstance() {
        return INSTANCE;
    }

    EntityManager<Long, ColDBNamespaceMapping> getMappings() {
        return mappings;
    }

    public synchronized void assignNamespaceToNodes(Set<Long> nodeIds, Long namespaceId, ThrowableConsumer<Supplier<Collection<ColDBNamespaceMapping>>> postAction) throws Exception {
        List<ColDBNamespaceMapping> added = new ArrayList<>();
        for (Long nodeId : nodeIds) {
            added.add(new ColDBNamespaceMapping(nodeId, namespaceId));
        }
        addAndRun(added, postAction);
    }

    public synchronized void assignNamespacesToNode(Long nodeId, Set<Long> namespaceIds, ThrowableConsumer<Supplier<Collection<ColDBNamespaceMapping>>> postAction) throws Exception {
        List<ColDBNamespaceMapping> added = new ArrayList<>();
        for (Long namespaceId : namespaceIds) {
            added.add(new ColDBNamespaceMapping(nodeId, namespaceId));
        }
        addAndRun(added, postAction);
    }

    public synchronized void queueNamespacesToAssignToNodes(Collection<NodeNamespaceAssociation> associations, ThrowableConsumer<Supplier<Collection<ColDBNamespaceMapping>>> postAction) throws Exception {
        List<ColDBNamespaceMapping> queued = new ArrayList<>();
        for (NodeNamespaceAssociation association : associations) {
            for (Long namespaceId : association.getNamespaceIds()) {
                if (!isAssigned(association.getNodeId(), namespaceId)) {
                    queued.add(new ColDBNamespaceMapping(association.getNodeId(), namespaceId));
                }
            }
        }
        postAction.accept(() -> queued);
        assignmentQueue.addAll(queued);
    }

    public synchronized void deleteNamespaceFromAllNode(Long namespaceId, ThrowableBlockExecutor postAction) throws Exception {
        deleteAndRun(mappings.getAll().stream().filter(m -> Objects.equals(m.getNamespaceId(), namespaceId)).collect(Collectors.toList()), postAction);
    }

    public synchronized void deleteNamespaceByNodeId(Long nodeId, Long namespaceId, ThrowableBlockExecutor postAction) throws Exception {
        deleteAndRun(mappings.getAll().stream().filter(m -> Objects.equals(m.getNodeId(), nodeId) && Objects.equals(m.getNamespaceId(), namespaceId)).collect(Collectors.toList()), postAction);
    }

    /** Takes the namespaces off their nodes now and queues their data for cleanup on those nodes. */
    public synchronized void queueNamespacesForDeletion(Collection<NodeNamespaceAssociation> associations, ThrowableBlockExecutor postAction) throws Exception {
        List<ColDBNamespaceMapping> removed = new ArrayList<>();
        for (NodeNamespaceAssociation association : associations) {
            mappings.getAll().stream().filter(m -> Objects.equals(m.getNodeId(), association.getNodeId()) && association.getNamespaceIds().contains(m.getNamespaceId())).forEach(removed::add);
        }
        deleteAndRun(removed, postAction);
        removed.forEach(m -> deletionQueue.add(new NamespaceDeletionQueueEntry(m.getNodeId(), m.getNamespaceId())));
    }

    ColDBNamespaceMapping pollAssignment() {
        return assignmentQueue.poll();
    }

    public NamespaceDeletionQueueEntry pollDeletion() {
        return deletionQueue.poll();
    }

    public void queueDeletion(NamespaceDeletionQueueEntry entry) {
        deletionQueue.add(entry);
    }

    /** Stores a mapping taken from the assignment queue, unless the node already has the namespace. */
    synchronized boolean store(ColDBNamespaceMapping mapping) throws Exception {
        if (isAssigned(mapping.getNodeId(), mapping.getNamespaceId())) {
            return false;
        }
        mappings.add(mapping);
        return true;
    }

    private boolean isAssigned(Long nodeId, Long namespaceId) throws Exception {
        return mappings.getAll().stream().anyMatch(m -> Objects.equals(m.getNodeId(), nodeId) && Objects.equals(m.getNamespaceId(), namespaceId));
    }

    private void addAndRun(List<ColDBNamespaceMapping> candidates, ThrowableConsumer<Supplier<Collection<ColDBNamespaceMapping>>> postAction) throws Exception {
        List<ColDBNamespaceMapping> added = new ArrayList<>();
        for (ColDBNamespaceMapping mapping : candidates) {
            if (!isAssigned(mapping.getNodeId(), mapping.getNamespaceId())) {
                mappings.add(mapping);
                added.add(mapping);
            }
        }
        try {
            postAction.accept(() -> added);
        } catch (Exception e) {
            mappings.deleteAll(added.stream().map(ColDBNamespaceMapping::getId).collect(Collectors.toList()));
            throw e;
        }
    }

    private void deleteAndRun(List<ColDBNamespaceMapping> removed, ThrowableBlockExecutor postAction) throws Exception {
        mappings.deleteAll(removed.stream().map(ColDBNamespaceMapping::getId).collect(Collectors.toList()));
        try {
            postAction.execute();
        } catch (Exception e) {
            for (ColDBNamespaceMapping mapping : removed) {
                mappings.add(mapping);
            }
            throw e;
        }
    }
}
