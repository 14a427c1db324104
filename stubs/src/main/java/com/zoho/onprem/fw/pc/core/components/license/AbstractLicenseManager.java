// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.license;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import com.zoho.onprem.fw.pc.common.component.config.entity.PCNode;
import com.zoho.onprem.fw.pc.common.component.controller.NodeController;
import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/**
 * Counts the nodes that are not deleted against the allowed count. Nodes over the count are put in
 * a grace period; when it ends they are marked as deleted.
 */
public abstract class AbstractLicenseManager<N extends PCNode> implements LicenseManager<N> {

    protected static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    @Override
    public abstract EntityManager<Long, N> getEntityManager();

    protected abstract NodeController<Boolean, N> getNodeController();

    protected abstract Long getServerTypeId();

    /** The licence's node allowance; none unless a subclass reads it from the licence. */
    @Override
    public Integer getAllowedNodesCount() throws Exception {
        return 0;
    }

    public Boolean isLicenseExpired() throws Exception {
        return Boolean.TRUE;
    }

    public Boolean isEnabled() throws Exception {
        return Boolean.FALSE;
    }

    protected String getLicenseReqProcessorName() {
        return getClass().getSimpleName();
    }

    protected Collection<N> getLiveNodes() throws Exception {
        return getEntityManager().getAll().stream()
                .filter(n -> n.getNodeStatus() != NodeStatus.DELETED && n.getNodeStatus() != NodeStatus.MARKED_AS_DELETED)
                .collect(Collectors.toList());
    }

    @Override
    public Integer getConfiguredNodesCount() throws Exception {
        return getLiveNodes().size();
    }

    @Override
    public boolean isLicenseViolated() throws Exception {
        return Boolean.TRUE.equals(isLicenseExpired()) || getConfiguredNodesCount() > getAllowedNodesCount();
    }

    @Override
    public boolean isExtendable() throws Exception {
        return !Boolean.TRUE.equals(isLicenseExpired()) && getConfiguredNodesCount() < getAllowedNodesCount();
    }

    @Override
    public boolean isInGracePeriod() throws Exception {
        return !getNodeIdsInGracePeriod().isEmpty();
    }

    @Override
    public Set<Long> getNodeIdsInGracePeriod() throws Exception {
        return getEntityManager().getAll().stream().filter(n -> n.getNodeStatus() == NodeStatus.IN_GRACE_PERIOD)
                .map(PCNode::getId).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public Set<Long> getChildNodeIds() throws Exception {
        return getLiveNodes().stream().map(PCNode::getId).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public void moveToGracePeriod(Set<Long> nodeIds, Integer gracePeriodDays) throws Exception {
        long now = System.currentTimeMillis();
        List<N> changed = new ArrayList<>();
        for (Long id : nodeIds) {
            N node = getEntityManager().getOrThrow(id);
            node.setNodeStatus(NodeStatus.IN_GRACE_PERIOD.getStatusCode());
            node.setGracePeriodTracker(PCNodeGracePeriodTracker.builder().gracePeriodStartDate(now)
                    .gracePeriodExpiryDate(now + DAY_MILLIS * (gracePeriodDays == null ? 0 : gracePeriodDays)).build());
            changed.add(node);
        }
        getEntityManager().updateAll(changed);
    }

    /**
     * Puts the live nodes over the allowed count (the latest added first) in a grace period of the
     * given days; nodes already in one keep theirs.
     */
    public void moveToGracePeriod(Integer gracePeriodDays) throws Exception {
        long excess = getConfiguredNodesCount() - (Boolean.TRUE.equals(isLicenseExpired()) ? 0 : getAllowedNodesCount());
        Set<Long> inGrace = getNodeIdsInGracePeriod();
        excess -= inGrace.size();
        if (excess <= 0) {
            return;
        }
        Set<Long> nodeIds = getLiveNodes().stream().filter(n -> !inGrace.contains(n.getId())).map(PCNode::getId)
                .sorted(Comparator.reverseOrder()).limit(excess).collect(Collectors.toCollection(LinkedHashSet::new));
        moveToGracePeriod(nodeIds, gracePeriodDays);
    }

    @Override
    public boolean isLicenseActive(Long nodeId) throws Exception {
        return getEntityManager().get(nodeId).map(n -> n.getNodeStatus() == NodeStatus.ACTIVE).orElse(false);
    }

    public boolean isInGracePeriod(Long nodeId) throws Exception {
        return getNodeIdsInGracePeriod().contains(nodeId);
    }

    @Override
    public void upgradeComponent(Set<Long> nodeIds) throws Exception {
        List<N> changed = new ArrayList<>();
        for (Long id : nodeIds) {
            N node = getEntityManager().getOrThrow(id);
            node.setNodeStatus(NodeStatus.ACTIVE.getStatusCode());
            node.setGracePeriodTracker(PCNodeGracePeriodTracker.builder().gracePeriodStartDate(0L).gracePeriodExpiryDate(0L).build());
            changed.add(node);
        }
        getEntityManager().updateAll(changed);
    }

    @Override
    public void downgradeViolatedNodes() throws Exception {
        markViolatedNodesAsDeleted();
    }

    @Override
    public void upgradeViolatedNodes() throws Exception {
        if (!isLicenseViolated()) {
            upgradeComponent(getNodeIdsInGracePeriod());
        }
    }

    @Override
    public void markViolatedNodesAsDeleted() throws Exception {
        markViolatedNodesAsDeleted(new EntityUpdateHandler.DefaultHandler<>());
    }

    /** Nodes whose grace period has ended are marked as deleted. */
    public void markViolatedNodesAsDeleted(EntityUpdateHandler<Long, N> handler) throws Exception {
        long now = System.currentTimeMillis();
        List<N> expired = getEntityManager().getAll().stream().filter(n -> n.getNodeStatus() == NodeStatus.IN_GRACE_PERIOD
                && n.getGracePeriodTracker() != null && n.getGracePeriodTracker().getGracePeriodExpiryDate() != null
                && n.getGracePeriodTracker().getGracePeriodExpiryDate() <= now).collect(Collectors.toList());
        expired.forEach(n -> n.setNodeStatus(NodeStatus.MARKED_AS_DELETED.getStatusCode()));
        if (!expired.isEmpty()) {
            getEntityManager().updateAll(expired, handler);
        }
    }

    @Override
    public void performGracePeriodAction() throws Exception {
        markViolatedNodesAsDeleted();
    }

    /**
     * allowedNodesCount, configuredNodesCount, isLicenseExpired, isEnabled, isLicenseViolated,
     * isExtendable, nodesInGracePeriod and daysUntilDeletion.
     */
    @Override
    public org.json.JSONObject fetchLicenseInfoAsJson() throws Exception {
        return new org.json.JSONObject().put("allowedNodesCount", getAllowedNodesCount()).put("configuredNodesCount", getConfiguredNodesCount())
                .put("isLicenseExpired", isLicenseExpired()).put("isEnabled", isEnabled()).put("isLicenseViolated", isLicenseViolated())
                .put("isExtendable", isExtendable()).put("nodesInGracePeriod", new org.json.JSONArray(getNodeIdsInGracePeriod()))
                .put("daysUntilDeletion", daysUntilDeletion());
    }

    /** Whole days left until the node's grace period ends; 0 when it is in none. */
    @Override
    public int daysUntilDeletion(Long nodeId) throws Exception {
        N node = getEntityManager().getOrThrow(nodeId);
        if (node.getNodeStatus() != NodeStatus.IN_GRACE_PERIOD || node.getGracePeriodTracker() == null || node.getGracePeriodTracker().getGracePeriodExpiryDate() == null) {
            return 0;
        }
        return (int) Math.max(0, (node.getGracePeriodTracker().getGracePeriodExpiryDate() - System.currentTimeMillis()) / DAY_MILLIS);
    }

    /** Whole days left until the first grace period ends; 0 when none is running. */
    @Override
    public int daysUntilDeletion() throws Exception {
        long now = System.currentTimeMillis();
        return getEntityManager().getAll().stream().filter(n -> n.getNodeStatus() == NodeStatus.IN_GRACE_PERIOD && n.getGracePeriodTracker() != null
                && n.getGracePeriodTracker().getGracePeriodExpiryDate() != null)
                .mapToInt(n -> (int) Math.max(0, (n.getGracePeriodTracker().getGracePeriodExpiryDate() - now) / DAY_MILLIS)).min().orElse(0);
    }
}
