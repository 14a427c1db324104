package com.adventnet.zoho.db.onpremise.distributedserver.common.node;

import com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework.AutoMLApi;
import com.adventnet.zoho.db.onpremise.microservices.services.codestudio.framework.CSApi;
import com.adventnet.zoho.db.onpremise.microservices.services.nlpPyServer.framework.NLPPYServerApi;
import com.zoho.onprem.fw.controller.ControllerService;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerFactory;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.component.config.entity.PCNode;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ZAOPNodeAPI
{
    private static final Logger LOGGER = Logger.getLogger(ZAOPNodeAPI.class.getName());

    private static final ZAOPNodeAPI INSTANCE = new ZAOPNodeAPI();

    /**
     * This is the node count a server type may reach before the setup counts as multi server. It
     * is also the default for types missing from the map below.
     */
    private static final int UNLISTED_SERVICE_ALLOWED_NODES = 1;

    private final EntityManager<Long, ZAOPNode> nodeManager;

    private ZAOPNodeAPI()
    {
        this.nodeManager = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(ZAOPNode.class);
    }

    public static ZAOPNodeAPI getInstance()
    {
        return INSTANCE;
    }

    public EntityManager<Long, ZAOPNode> getNodeManager() {
        return nodeManager;
    }

    /**
     * Every listed type currently allows the same count as an unlisted type. The map only changes
     * the outcome once a type is given a different limit.
     */
    private static Map<ServerType, Integer> simplexAllowedNodesByService()
    {
        Map<ServerType, Integer> allowedTypeVsCount = new HashMap<>();
        allowedTypeVsCount.put(ServerType.APPSERVER, UNLISTED_SERVICE_ALLOWED_NODES);
        allowedTypeVsCount.put(ServerType.DATABASE, UNLISTED_SERVICE_ALLOWED_NODES);

        allowedTypeVsCount.put(ControllerService.SERVER_TYPE, UNLISTED_SERVICE_ALLOWED_NODES);
        allowedTypeVsCount.put(AutoMLApi.SERVER_TYPE, UNLISTED_SERVICE_ALLOWED_NODES);
        allowedTypeVsCount.put(NLPPYServerApi.SERVER_TYPE, UNLISTED_SERVICE_ALLOWED_NODES);
        allowedTypeVsCount.put(CSApi.SERVER_TYPE, UNLISTED_SERVICE_ALLOWED_NODES);

        return allowedTypeVsCount;
    }

    /**
     * Tells whether multi server is configured.
     * <p>
     * The criteria to consider multi server is that at least one server type has more nodes than the allowed count.
     *
     * @return {@code true} if multi server is configured, else {@code false}
     *
     * @throws Exception if the nodes cannot be fetched
     */
    public boolean isMultiServerConfigured() throws Exception {
        Map<ServerType, Integer> allowedNodesByService = simplexAllowedNodesByService();

        // Nodes without a server type are left out. With no nodes at all, the map is empty and the
        // method returns false.
        Map<ServerType, Long> nodeCountByServerType = getNodeManager().getAll()
                .stream()
                .filter(node -> node.getServerType() != null)
                .collect(Collectors.groupingBy(PCNode::getServerType, Collectors.counting()));
        for (Map.Entry<ServerType, Long> serverTypeCount : nodeCountByServerType.entrySet()) {
            int allowedNodes = allowedNodesByService.getOrDefault(serverTypeCount.getKey(), UNLISTED_SERVICE_ALLOWED_NODES);
            // Returns on the first type over its limit. For example, two APPSERVER nodes against a
            // limit of 1 gives true.
            if (serverTypeCount.getValue() > allowedNodes) {
                LOGGER.log(Level.INFO, "[PC] Multi server is configured, server type {0} holds {1} nodes where a simplex setup allows {2}", new Object[]{ serverTypeCount.getKey().getServerId(), serverTypeCount.getValue(), allowedNodes });
                return true;
            }
        }
        LOGGER.log(Level.INFO, "[PC] Multi server is not configured, nodes per server type :: {0}", nodeCountByServerId(nodeCountByServerType));
        return false;
    }

    /**
     * Converts the given node counts by server type to node counts by server type ID, in ascending order of server type ID.
     *
     * @param nodeCountByServerType often used to log observed node count by server type ID
     */
    private static Map<Long, Long> nodeCountByServerId(Map<ServerType, Long> nodeCountByServerType)
    {
        // The TreeMap orders entries by server ID so the log reads the same each time. Two types
        // sharing an ID would leave only the last count.
        Map<Long, Long> byServerId = new TreeMap<>();
        nodeCountByServerType.forEach((serverType, count) -> byServerId.put(serverType.getServerId(), count));
        return byServerId;
    }
}
