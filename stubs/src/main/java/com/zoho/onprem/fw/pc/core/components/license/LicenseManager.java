// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.license;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.common.component.config.entity.PCNode;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** Keeps the number of nodes of one type within what the licence allows. */
public interface LicenseManager<N extends PCNode> {

    Integer getAllowedNodesCount() throws Exception;

    Integer getConfiguredNodesCount() throws Exception;

    boolean isLicenseViolated() throws Exception;

    boolean isExtendable() throws Exception;

    boolean isInGracePeriod() throws Exception;

    Set<Long> getNodeIdsInGracePeriod() throws Exception;

    void moveToGracePeriod(Set<Long> nodeIds, Integer gracePeriodDays) throws Exception;

    void upgradeComponent(Set<Long> nodeIds) throws Exception;

    void downgradeViolatedNodes() throws Exception;

    void upgradeViolatedNodes() throws Exception;

    void performGracePeriodAction() throws Exception;

    /** Whether the node runs on the licence, not in a grace period nor marked as deleted. */
    boolean isLicenseActive(Long nodeId) throws Exception;

    void markViolatedNodesAsDeleted() throws Exception;

    int daysUntilDeletion() throws Exception;

    int daysUntilDeletion(Long nodeId) throws Exception;

    EntityManager<Long, N> getEntityManager();

    /** The licence's view of the nodes, for the settings pages. */
    org.json.JSONObject fetchLicenseInfoAsJson() throws Exception;
}
