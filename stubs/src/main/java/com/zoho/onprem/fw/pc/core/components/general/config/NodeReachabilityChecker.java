// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.general.config;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.common.component.task.monitor.HealthChecker;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ReachabilityNotifier;
import com.zoho.onprem.fw.entity.EntityManagerFactory;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.NodeReachabilityStatus;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/**
 * Pings every enabled node of one type; the result is recorded as this application node's view of
 * it, and a node whose reachability changed gets its active status updated and the registered
 * notifiers told.
 */
public abstract class NodeReachabilityChecker<N extends PCDefaultNode> implements HealthChecker<N> {

    private final List<ReachabilityNotifier<N>> notifiers = new java.util.concurrent.CopyOnWriteArrayList<>();

    protected abstract EntityManager<Long, N> getNodeConfigManager();

    public void addNotifier(ReachabilityNotifier<N> notifier) {
        notifiers.add(notifier);
    }

    @Override
    public void check() throws Exception {
        for (N node : getNodeConfigManager().getAll()) {
            if (node.isEnabled()) {
                updateActiveStatus(node, node.ping());
            }
        }
    }

    public void updateActiveStatus(ActiveStatus status, N node) throws Exception {
        updateActiveStatus(node, status == ActiveStatus.ACTIVE);
    }

    public void updateActiveStatus(N node, boolean reachable) throws Exception {
        ActiveStatus status = reachable ? ActiveStatus.ACTIVE : ActiveStatus.INACTIVE;
        recordStatus(node, status);
        if (node.getActiveStatus() != status || node.getActiveStatusCode() == null) {
            node.setActiveStatusCode(status.getStatusCode());
            node.setModifiedTime(System.currentTimeMillis());
            getNodeConfigManager().update(node);
            for (ReachabilityNotifier<N> n : notifiers) {
                if (reachable) {
                    n.onReachable(node);
                } else {
                    n.onNotReachable(node);
                }
            }
        }
    }

    private static void recordStatus(PCDefaultNode node, ActiveStatus status) throws Exception {
        EntityManager<Long, NodeReachabilityStatus> statuses = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(NodeReachabilityStatus.class);
        Long appId = PCAppDistribution.INSTANCE().getNodeId();
        long now = System.currentTimeMillis();
        Optional<NodeReachabilityStatus> recorded = statuses.getAll().stream()
                .filter(s -> Objects.equals(s.getAppId(), appId) && Objects.equals(s.getNodeId(), node.getId()) && Objects.equals(s.getServerType(), node.getServerType()))
                .findFirst();
        if (recorded.isPresent()) {
            recorded.get().setReachabilityStatus(status);
            recorded.get().setStatusUpdatedTime(now);
            statuses.update(recorded.get());
        } else {
            statuses.add(NodeReachabilityStatus.builder().nodeId(node.getId()).appId(appId).reachabilityStatus(status)
                    .statusUpdatedTime(now).serverTypeId(node.getServerTypeId()).build());
        }
    }
}
