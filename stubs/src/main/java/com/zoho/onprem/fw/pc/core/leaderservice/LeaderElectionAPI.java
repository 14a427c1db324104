// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.leaderservice;

import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;
import com.zoho.onprem.fw.pc.core.components.multiapp.leaderelection.impl.DefaultAppLeaderConfigSupplier;

import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Leader election of the application nodes: the enabled node with the highest leader priority
 * leads. When this node becomes or stops being the leader, the supplier's listener is told.
 */
public final class LeaderElectionAPI {

    private static final LeaderElectionAPI INSTANCE = new LeaderElectionAPI();

    private volatile boolean restartLater;
    private volatile DefaultAppLeaderConfigSupplier configSupplier = new DefaultAppLeaderConfigSupplier();
    private volatile Boolean leader;

    private LeaderElectionAPI() {
    }

    public static LeaderElectionAPI getINSTANCE() {
        return INSTANCE;
    }

    public void setConfigSupplier(DefaultAppLeaderConfigSupplier configSupplier) {
        this.configSupplier = configSupplier;
    }

    /** Whether new priorities take effect only at the next restart, rather than by electing now. */
    public boolean isRestartLater() {
        return restartLater;
    }

    public void setRestartLater(boolean restartLater) {
        this.restartLater = restartLater;
        if (!restartLater) {
            elect();
        }
    }

    /** Stores the leader priority of each given node (node id to priority). */
    public void updateNodePriorities(Map<Long, Integer> nodePriorities) throws Exception {
        for (Map.Entry<Long, Integer> entry : nodePriorities.entrySet()) {
            PCAppNode node = PCAppNodeService.INSTANCE().getNodeConfigManager().getOrThrow(entry.getKey());
            node.getPcAppNodeDetails().setLeaderPriority(entry.getValue());
            PCAppNodeService.INSTANCE().getNodeConfigManager().update(node);
        }
    }

    public Optional<Long> getLeaderNodeId() throws Exception {
        return PCAppNodeService.INSTANCE().getNodeConfigManager().getAll().stream()
                .filter(PCAppNode::isEnabled)
                .max(Comparator.comparing((PCAppNode node) -> node.getPcAppNodeDetails() == null || node.getPcAppNodeDetails().getLeaderPriority() == null ? 0 : node.getPcAppNodeDetails().getLeaderPriority())
                        .thenComparing(PCAppNode::getId, Comparator.reverseOrder()))
                .map(PCAppNode::getId);
    }

    /** Elects the leader and tells the listener when this node's part changed. */
    public synchronized void elect() {
        try {
            boolean isLeader = Objects.equals(getLeaderNodeId().orElse(null), PCAppDistribution.INSTANCE().getNodeId());
            if (leader == null || leader != isLeader) {
                leader = isLeader;
                if (isLeader) {
                    configSupplier.getLeaderEventListener().handleNodePromotion();
                } else {
                    configSupplier.getLeaderEventListener().handleNodeDemotion();
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("[PC] Leader election failed", e);
        }
    }
}
