/*
 * Serves a JSON snapshot of the cluster topology. Each enabled node except HA-type nodes is keyed
 * by its id as a string and carries its name, server type, host server, role, metrics and a
 * reachabilityStatus map from other node ids to booleans. performAction builds the whole response
 * in buildConnectivityStatusJson, which runs fixed-order passes over one shared JSONObject.
 * Per-node passes first fill node fields and record directed links, sometimes into entries of
 * nodes not yet visited. Then node status is derived from incoming links, links are mirrored back
 * onto DATABASE, REDIS and DFS nodes, and each node's links are summarised into one code.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.occ;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColumnarService;
import com.adventnet.zoho.db.onpremise.distributedserver.common.action.ZAOPAction;
import com.adventnet.zoho.db.onpremise.distributedserver.common.action.ZAOPActionContext;
import com.adventnet.zoho.db.onpremise.distributedserver.common.node.ZAOPNode;
import com.adventnet.zoho.db.onpremise.distributedserver.common.node.ZAOPNodeAPI;
import com.adventnet.zoho.db.onpremise.distributedserver.license.MultiAppLicenseManager;
import com.adventnet.zoho.db.onpremise.distributedserver.util.PCCommonUtils;
import com.adventnet.zoho.db.onpremise.settings.SettingsManager;
import com.zoho.onprem.fw.action.HttpContentType;
import com.zoho.onprem.fw.action.HttpResponse;
import com.zoho.onprem.fw.action.HttpStatus;
import com.zoho.onprem.fw.controller.ControllerService;
import com.zoho.onprem.fw.controller.metrics.ControllerMetric;
import com.zoho.onprem.fw.controller.metrics.ControllerMetricsService;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.functions.ThrowableBiConsumer;
import com.zoho.onprem.fw.functions.ThrowableTriConsumer;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricEntity;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsCollectable;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsService;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.common.filesync.dfs.config.DFSNode;
import com.zoho.onprem.fw.pc.common.filesync.dfs.config.DFSNodeService;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.NodeReachabilityStatus;
import com.zoho.onprem.fw.pc.core.components.general.metrics.DefaultAppMetric;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeDetails;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;
import com.zoho.onprem.fw.pc.core.components.multiapp.metrics.AppMetricsService;
import com.zoho.onprem.fw.pc.core.components.multiapp.utils.CommonUtils;
import com.zoho.onprem.fw.pc.core.components.rdb.PCRdbAPI;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBRole;
import com.zoho.onprem.fw.pc.core.components.rdb.metrics.DBMetric;
import com.zoho.onprem.fw.pc.core.components.rdb.metrics.DBMetricsServiceFactory;
import com.zoho.onprem.fw.pc.core.components.redis.PCRedisAPI;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import com.zoho.onprem.fw.pc.core.components.redis.metrics.PCRedisMetric;
import com.zoho.onprem.fw.pc.core.components.redis.metrics.RedisMetricsService;
import com.zoho.onprem.fw.pc.core.components.server.PCServerAPI;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.annotation.WebServlet;

import org.json.JSONObject;

/**
 * Maps the request path to this action; every request recomputes the whole topology, and nothing
 * is kept between calls.
 */
@WebServlet("/zaop/dist/occ/getComponentConnectivity")
public class TopologyViewAction extends ZAOPAction<ZAOPActionContext> {

    @Override
    protected ZAOPActionContext createRequestContext(ZDBRequest zdbRequest) {
        // No per-request state is needed, so a fresh empty context is returned each time.
        return new ZAOPActionContext();
    }

    @Override
    protected HttpResponse performAction(ZDBRequest zdbRequest) throws Exception {
        // An exception thrown by buildConnectivityStatusJson propagates out of performAction, so
        // no response is created here in that case.
        return HttpResponse.create(buildConnectivityStatusJson(), HttpContentType.APPLICATION_JSON, HttpStatus.OK);
    }

    /** Each enabled node other than HA with its details and links, and the load balancer's address. */
    public JSONObject buildConnectivityStatusJson() throws Exception {
        JSONObject resp = new JSONObject();
        // The criteria selects rows where PCNode.IS_ENABLED is true; HA nodes are dropped
        // afterwards in the stream filter.
        Collection<ZAOPNode> allNodes = ZAOPNodeAPI.getInstance().getNodeManager()
            .getAll(
                () -> new Criteria(Column.getColumn("PCNode", "IS_ENABLED"), true,
                    0)).stream()
            .filter(node -> node.getServerType() != ServerType.HA).collect(Collectors.toList());
        CodeBlockExecutor.forEachSafely(allNodes, item -> {
            ZAOPNode node = item;
            String nodeId = String.valueOf(node.getId());
            // Earlier nodes may already have created an entry for this id that holds only
            // reachabilityStatus links; passing it in lets prepareNodeJson fill the missing fields
            // without losing those links.
            JSONObject nodeInfoJson = prepareNodeJson(node, resp.optJSONObject(nodeId));
            resp.put(nodeId, nodeInfoJson);
            // Runs after the put, so links recorded for this node land in the same object as
            // nodeInfoJson rather than in a new entry created by getOrCreateReachabilityStatus.
            setNodeSpecificInfo(resp, node, nodeInfoJson);
        });
        // Entries never filled by prepareNodeJson belong to nodes that are not shown.
        resp.keySet().stream().filter(id -> !resp.getJSONObject(id).has("serverType"))
            .collect(Collectors.toList()).forEach(resp::remove);
        // The three passes depend on this order. Status is set from the raw links, the mirroring
        // pass reads each node's status, and the connection summary reads the final links.
        updateNodeStatuses(resp);
        processDBAndRedisReachabilityStatuses(resp);
        processAndUpdateConnectionStatus(resp);
        // These top-level keys are not node objects, so they are added only after every pass has
        // called getJSONObject on each key of resp.
        resp.put("loadBalancerURL", SettingsManager.getAdvSettingsManager().getAliasUrl());
        resp.put("isBundledDB", CommonUtils.isBundledDB());
        return resp;
    }

    // connectionStatus: -1 = no links, 1 = all links reachable,
    //                    3 = no link reachable, 2 = some links reachable
    private void processAndUpdateConnectionStatus(JSONObject resp) {
        // Example: links {7:true, 9:false} start at -1. Link 7 sets 1 and continues, then 9 sees
        // 1, sets 2 and stops. All-false links give 3 and all-true links give 1. A node with an
        // empty map keeps the -1 stored by prepareNodeJson.
        for (String nodeId : resp.keySet()) {
            JSONObject nodeJson = resp.getJSONObject(nodeId);
            JSONObject reachabilityStatuses = nodeJson.getJSONObject("reachabilityStatus");
            boolean isReachable;

            for (String childNodeId : reachabilityStatuses.keySet()) {
                isReachable = reachabilityStatuses.getBoolean(childNodeId);
                // Re-read on every link, so each step sees the code written by the previous one;
                // the default -1 matches the value prepareNodeJson already stores.
                int previousStatus = nodeJson.optInt("connectionStatus", -1);
                if (!isReachable) {
                    if (previousStatus == -1) {
                        nodeJson.put("connectionStatus", 3);
                        continue;
                    }

                    // Once both a reachable and an unreachable link have been seen the result is
                    // 2, which later links cannot change, so the loop stops here and in the
                    // matching branch below.
                    if (previousStatus == 1) {
                        nodeJson.put("connectionStatus", 2);
                        break;
                    }

                } else {
                    if (previousStatus == -1) {
                        nodeJson.put("connectionStatus", 1);
                        continue;
                    }

                    if (previousStatus == 3) {
                        nodeJson.put("connectionStatus", 2);
                        break;
                    }
                }
            }
        }
    }

    /**
     * For every DATABASE, REDIS or DFS node N, copies each other node C's link toward N back onto
     * N as a link to C. Example: app 5 has reachabilityStatus {9:true} and status true, so node 9
     * gets {5:true}. Had app 5's status been false, node 9 would get {5:false}.
     */
    private void processDBAndRedisReachabilityStatuses(JSONObject resp) {
        for (String nodeId : resp.keySet()) {
            JSONObject node = resp.getJSONObject(nodeId);
            // serverType holds ServerType.getServerId() as written by prepareNodeJson, so it is
            // compared against the same ids.
            long serverType = node.getLong("serverType");
            if (serverType == ServerType.DATABASE.getServerId() || serverType == ServerType.REDIS
                .getServerId() || serverType == ServerType.DFS.getServerId()) {
                for (String childNodeId : resp.keySet()) {
                    if (!nodeId.equals(childNodeId)) {
                        JSONObject childNode = resp.getJSONObject(childNodeId);
                        JSONObject reachabilityStatuses = childNode.getJSONObject(
                            "reachabilityStatus");
                        if (reachabilityStatuses.has(nodeId)) {
                            // The link counts only if C itself was marked active by
                            // updateNodeStatuses, which has already run.
                            boolean reachabilityStatus =
                                reachabilityStatuses.getBoolean(nodeId) && childNode.getBoolean(
                                    "status");
                            // Overwrites any value already stored on N for C, such as one mirrored
                            // earlier for a parent app node.
                            putActiveStatus(Long.parseLong(nodeId), Long.parseLong(childNodeId),
                                resp, reachabilityStatus);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds type-specific fields and, for app and controller nodes, records outgoing links. Each
     * branch loads the node's own config by id; nodes of any other type keep only the common
     * fields from prepareNodeJson.
     */
    private void setNodeSpecificInfo(JSONObject response, ZAOPNode zaopNode, JSONObject nodeInfoJson)
        throws Exception {
        ServerType serverType = zaopNode.getServerType();
        if (serverType == ServerType.APPSERVER) {
            PCAppNode appNode = PCAppNodeService.INSTANCE().getNodeConfigManager()
                .getOrThrow(zaopNode.getId());
            int role = appNode.getPcAppNodeDetails().getAppRole();
            nodeInfoJson.put("inGracePeriod",
                MultiAppLicenseManager.getInstance().isInGracePeriod(appNode.getId()));
            // preferredLeader is true only when the leader priority equals 2; the raw priority is
            // also sent as leaderPriority.
            nodeInfoJson.put("preferredLeader",
                appNode.getPcAppNodeDetails().getLeaderPriority().intValue() == 2);
            nodeInfoJson.put("leaderPriority", appNode.getPcAppNodeDetails().getLeaderPriority());
            nodeInfoJson.put("nodeType", role);
            handleReachabilityStatusForAppNode(zaopNode, role, response);
            // The writer casts each entity to DefaultAppMetric, so the entities this service
            // returns must be of that type.
            setMetricsInfo(nodeInfoJson, zaopNode, (MetricsService) AppMetricsService.INSTANCE(),
                (metric, metricJson) -> setCommonAppMetrics((DefaultAppMetric) metric,
                    metricJson));
        } else if (serverType == ControllerService.SERVER_TYPE) {
            ControllerNode controllerNode = ZAOPColumnarService.getInstance()
                .getControllerNodeService().getNodeConfigManager().getOrThrow(zaopNode.getId());
            // Here nodeType carries the controller type number, while for app nodes it carries the
            // app role, so readers must interpret it per serverType.
            int role = controllerNode.getControllerNodeDetails().getControllerType().getType();
            nodeInfoJson.put("nodeType", role);
            handleReachabilityStatusForControllerNode(zaopNode, role, response);
            setMetricsInfo(nodeInfoJson, zaopNode,
                (MetricsService) ControllerMetricsService.INSTANCE(), (entity, json) -> {
                    ControllerMetric metric = (ControllerMetric) entity;
                    JSONObject metricJson = json;
                    setCommonAppMetrics(metric, metricJson);
                    // Controllers get the shared app metrics plus data size and table count.
                    metricJson.put("zrop.settings.cstore.js.Ws.dataSize",
                            PCCommonUtils.convertBytesToHumanReadable(metric.getDataSize()))
                        .put("zrop.dist.server.metric.js.no.ofTables",
                            metric.getTableCount());

                });
        } else if (serverType == ServerType.REDIS) {
            RedisNode redisNode = PCRedisAPI.INSTANCE().getRedisNodeService().getNodeConfigManager()
                .getOrThrow(zaopNode.getId());
            int type = redisNode.getNodeType().getType();
            nodeInfoJson.put("nodeType", type);
            setMetricsInfo(nodeInfoJson, zaopNode, (MetricsService) RedisMetricsService.INSTANCE(),
                (entity, json) -> {
                    PCRedisMetric metric = (PCRedisMetric) entity;
                    JSONObject metricJson = json;
                    Long allocatedMemory = metric.getAllocatedMemory();
                    // Available memory is allocated minus used; for example, 1000 allocated and
                    // 400 used bytes give 600 before conversion.
                    metricJson.put("zrop.dist.server.metric.js.allocated.memory",
                            PCCommonUtils.convertBytesToHumanReadable(allocatedMemory))
                        .put("zrop.dist.server.metric.js.avail.memory",
                            PCCommonUtils.convertBytesToHumanReadable(
                                allocatedMemory - metric.getUsedMemory()))
                        .put("zrop.dist.server.metric.js.con.clients",
                            metric.getConnectedClients())
                        .put("zrop.dist.server.metric.js.uptime",
                            formatUpTime(metric.getUptime()));

                });
        } else if (serverType == ServerType.DATABASE) {
            DBNode dbNode = PCRdbAPI.INSTANCE().getRdbNodeService().getNodeConfigManager()
                .getOrThrow(zaopNode.getId());
            // For database nodes nodeType is the DB role id.
            int dbRole = dbNode.getDbNodeDetails().getRole().getRoleId();
            nodeInfoJson.put("nodeType", dbRole);
            setMetricsInfo(nodeInfoJson, zaopNode, DBMetricsServiceFactory.INSTANCE()
                    .getDbMetricsService(),
                (entity, json) -> {
                    DBMetric metric = entity;
                    JSONObject metricJson = json;
                    metricJson.put("zrop.settings.cstore.js.Ws.dataSize",
                        PCCommonUtils.convertBytesToHumanReadable(metric.getDataSize()))
                        .put("zrop.dist.server.metric.js.no.ofTables",
                            metric.getTableCount())
                        .put("zrop.dist.server.metric.js.uptime",
                            formatUpTime(metric.getUptime()));
                });
        } else if (serverType == ServerType.DFS) {
            // DFS nodes get no metrics object. Their replication status and two replication times
            // sit directly on the node JSON, with the times as formatted strings or N/A.
            DFSNode node = DFSNodeService.INSTANCE().getNodeConfigManager()
                .getOrThrow(zaopNode.getId());
            nodeInfoJson.put("zrop.dist.dfs.js.replication.status",
                    node.getPcDfsReplicationStatus().getReplicationStatus())
                .put("zrop.dist.dfs.js.last.replication.attempted",
                    formatTimestamp(node.getPcDfsReplicationStatus().getLastAttemptedTime()))
                .put("zrop.dist.dfs.js.last.replication.success",
                    formatTimestamp(node.getPcDfsReplicationStatus().getLastSuccessTime()));
        }
    }

    /**
     * Parent app nodes record links to every other node they report, and for REDIS or DATABASE
     * targets they also write the reverse link on the target's entry. Other app nodes record links
     * to parent app nodes and to every non-app target, and skip links to non-parent app nodes.
     */
    private void handleReachabilityStatusForAppNode(ZAOPNode zaopNode, int role,
        JSONObject response) throws Exception {
        Long appId = zaopNode.getId();
        if (role == PCAppNodeDetails.AppRole.PARENT.getType()) {
            processReachabilityStatus(zaopNode, appId, (childNodeId, isReachable, nodeReachabilityStatus) -> {
                putActiveStatus(appId, childNodeId, response, isReachable);
                if (nodeReachabilityStatus.getServerType() == ServerType.REDIS
                    || nodeReachabilityStatus.getServerType() == ServerType.DATABASE) {
                    putActiveStatus(childNodeId, appId, response, isReachable);
                }
            });
        } else {
            processReachabilityStatus(zaopNode, appId, (childNodeId, isReachable, nodeReachabilityStatus) -> {
                if (nodeReachabilityStatus.getServerType() == ServerType.APPSERVER) {
                    // Loads the target app's config to read its role; a link from a non-parent app
                    // to another non-parent app is left out of the map.
                    PCAppNode childApp = PCAppNodeService.INSTANCE().getNodeConfigManager()
                        .getOrThrow(nodeReachabilityStatus.getNodeId());
                    if (childApp.getPcAppNodeDetails().getAppRole().intValue() == PCAppNodeDetails.AppRole.PARENT.getType()) {
                        putActiveStatus(appId, childNodeId, response, isReachable);
                    }
                } else {
                    putActiveStatus(appId, childNodeId, response, isReachable);
                }
            });
        }
    }

    /**
     * Sets response[source].reachabilityStatus[target] to isReachable, creating the source entry
     * if that node has not been visited yet. A later write for the same pair replaces the earlier
     * value.
     */
    private void putActiveStatus(Long sourceNodeId, Long targetNodeId, JSONObject response,
        boolean isReachable) {
        String nodeId = String.valueOf(sourceNodeId);
        getOrCreateReachabilityStatus(nodeId, response)
            .put(String.valueOf(targetNodeId), isReachable);
    }
    /**
     * Turns each reachability record into (target id, ACTIVE or not, record) and hands it to the
     * consumer; records pointing at the node itself are skipped.
     */
    private void processReachabilityStatus(ZAOPNode zaopNode, Long appId, ThrowableTriConsumer<Long, Boolean, NodeReachabilityStatus> consumer) throws Exception {
        NullSafeExecutor.acceptIfPresentSafely(zaopNode.getNodeReachabilityStatuses(), statuses -> {
            for (NodeReachabilityStatus nodeReachabilityStatus : statuses) {
                Long childNodeId = nodeReachabilityStatus.getNodeId();
                if (!childNodeId.equals(appId)) {
                    // Any status other than ACTIVE counts as unreachable.
                    boolean isReachable = nodeReachabilityStatus.getReachabilityStatus()
                        == ActiveStatus.ACTIVE;
                    consumer.accept(childNodeId, isReachable, nodeReachabilityStatus);
                }
            } });

    }

    /**
     * Controllers keep only links to parent app nodes, the default Redis node and the primary DB
     * node; links to all other targets are dropped.
     */
    private void handleReachabilityStatusForControllerNode(ZAOPNode zaopNode, int role,
        JSONObject response) throws Exception {
        Long controllerId = zaopNode.getId();
        processReachabilityStatus(zaopNode, controllerId, (childNodeId, isReachable, nodeReachabilityStatus) -> {
            if (nodeReachabilityStatus.getServerType() == ServerType.APPSERVER) {
                PCAppNode childApp = PCAppNodeService.INSTANCE().getNodeConfigManager()
                    .getOrThrow(nodeReachabilityStatus.getNodeId());
                if (childApp.getPcAppNodeDetails().getAppRole().intValue() == PCAppNodeDetails.AppRole.PARENT.getType()) {
                    putActiveStatus(controllerId, childNodeId, response, isReachable);
                }
            } else if (nodeReachabilityStatus.getServerType() == ServerType.REDIS) {
                RedisNode redisNode = PCRedisAPI.INSTANCE().getRedisNodeService()
                    .getNodeConfigManager().getOrThrow(childNodeId);
                if (redisNode.isDefaultNode()) {
                    putActiveStatus(controllerId, childNodeId, response, isReachable);
                }
            } else if (nodeReachabilityStatus.getServerType() == ServerType.DATABASE) {
                DBNode dbNode = PCRdbAPI.INSTANCE().getRdbNodeService().getNodeConfigManager()
                    .getOrThrow(childNodeId);
                if (dbNode.getDbNodeDetails().getRole() == DBRole.PRIMARY) {
                    putActiveStatus(controllerId, childNodeId, response, isReachable);
                }
            }
        });
    }

    /**
     * Creates a bare entry holding only reachabilityStatus when the id has no entry yet;
     * buildConnectivityStatusJson later completes it through prepareNodeJson or removes it.
     */
    private JSONObject getOrCreateReachabilityStatus(String nodeId, JSONObject response) {
        if (!response.has(nodeId)) {
            response.put(nodeId, new JSONObject());
        }
        JSONObject nodeResp = response.getJSONObject(nodeId);
        // An existing map is reused, so links written by several sources accumulate in one object.
        return NullSafeExecutor
            .orElseGet(nodeResp.optJSONObject("reachabilityStatus"), () -> {
                JSONObject reachabilityStatus = new JSONObject();
                nodeResp.put("reachabilityStatus", reachabilityStatus);
                return reachabilityStatus;
            }
            );
    }

    /**
     * A node is active if any other node holds a true link to it. Nodes are visited in sorted
     * order, and an inactive node has all its outgoing links set to false before later nodes are
     * checked. Example: nothing reaches A, only A reaches B, and A sorts first. A's link to B is
     * cleared before B is checked, so B also stays inactive.
     */
    private void updateNodeStatuses(JSONObject nodes) {
        Map<String, JSONObject> sortedMap = getAsSortedMap(nodes);
        for (Map.Entry<String, JSONObject> entry : sortedMap.entrySet()) {
            boolean activeStatus = false;
            JSONObject node = entry.getValue();
            String nodeId = entry.getKey();

            for (String childNodeId : nodes.keySet()) {
                if (!nodeId.equals(childNodeId)) {
                    JSONObject childNode = nodes.getJSONObject(childNodeId);
                    JSONObject childNodeReachabilityStatus = childNode
                        .getJSONObject("reachabilityStatus");
                    for (String nodeKey : childNodeReachabilityStatus.keySet()) {
                        if (nodeId.equals(nodeKey) && childNodeReachabilityStatus.optBoolean(nodeKey)) {
                            activeStatus = true;
                            break;
                        }
                    }
                    if (activeStatus) {
                        // status is only ever raised to true here; it starts as false from
                        // prepareNodeJson.
                        node.put("status", true);
                        break;
                    }
                }
            }

            if (!activeStatus) {
                JSONObject reachabilityStatuses = node.getJSONObject("reachabilityStatus");
                for (String nodeIdKey : reachabilityStatuses.keySet()) {
                    reachabilityStatuses.put(nodeIdKey, Boolean.FALSE);
                }
            }
        }
    }

    /* Returns the sorted Map based on the serverType and then by nodeName */
    private Map<String, JSONObject> getAsSortedMap(JSONObject nodes) {
        // The comparator reads fields from nodes, so every key must already have serverType and
        // nodeName, which the removal step in buildConnectivityStatusJson ensures.
        Map<String, JSONObject> sortedMap = new TreeMap<>((nodeId1, nodeId2) -> {
            JSONObject node1 = nodes.getJSONObject(nodeId1);
            JSONObject node2 = nodes.getJSONObject(nodeId2);
            int serverTypeComparison = Integer.compare(node1.getInt("serverType"),
                node2.getInt("serverType"));
            if (serverTypeComparison == 0) {
                return node1.getString("nodeName").compareTo(node2.getString("nodeName"));
            } else {
                return serverTypeComparison;
            }
        });
        nodes.keySet().forEach(nodeId -> sortedMap.put(nodeId, nodes.getJSONObject(nodeId)));
        return sortedMap;
    }

    private <M extends MetricsCollectable, ME extends MetricEntity> void setMetricsInfo(
        JSONObject nodeInfoJson, ZAOPNode node, MetricsService<M, ME> metricsService,
        ThrowableBiConsumer<ME, JSONObject> jsonWriter) {
        // A metrics object is always attached, and stays empty when the service has no recent
        // metrics for this node.
        JSONObject metricsJson = new JSONObject();
        nodeInfoJson.put("metrics", metricsJson);
        Optional<ME> metricEntity = metricsService.getRecentMetrics(node.getId());
        metricEntity.ifPresent(me -> {
            // A Consumer lambda cannot throw checked exceptions, so the writer call goes through
            // runAsUnchecked.
            CodeBlockExecutor.runAsUnchecked(() -> jsonWriter.accept(me, metricsJson));
        });
    }

    private void setCommonAppMetrics(DefaultAppMetric appMetric, JSONObject metricJson)
        throws Exception {
        // Example: 2048 allocated and 512 used bytes give 1536 available before conversion to a
        // readable size.
        Long allocatedAppMemory = appMetric.getAllocatedAppMemory();
        long appAvailableMemory = allocatedAppMemory - appMetric.getUsedAppMemory();
        // CPU usage becomes the number with a % suffix, or the text unavailable when it is missing
        // or negative.
        metricJson


            .put("zrop.dist.server.metric.js.allocated.memory",
                    PCCommonUtils.convertBytesToHumanReadable(allocatedAppMemory))
            .put("zrop.dist.server.metric.js.avail.appMemory",
                    PCCommonUtils.convertBytesToHumanReadable(appAvailableMemory))
            .put("zrop.dist.server.metric.js.totalRAM",
                    PCCommonUtils.convertBytesToHumanReadable(appMetric.getSystemTotalMemory()))
            .put("zrop.dist.server.metric.js.avail.RAM",
                    PCCommonUtils.convertBytesToHumanReadable(appMetric.getSystemAvailableMemory()))
            .put("zrop.dist.server.metric.js.total.DiskSpace",
                    PCCommonUtils.convertBytesToHumanReadable(appMetric.getDiskTotalSpace()))
            .put("zrop.dist.server.metric.js.avail.DiskSpace",
                    PCCommonUtils.convertBytesToHumanReadable(appMetric.getDiskAvailableSpace()))
            .put("zrop.dist.server.metric.js.cpuUsage",
                    !Objects.isNull(appMetric.getCpuUsage()) && appMetric.getCpuUsage() >= 0
                        ? appMetric.getCpuUsage() + " %" : "unavailable")
            .put("zrop.dist.server.metric.js.uptime", formatUpTime(appMetric.getUptime()));

    }

    /**
     * Treats the argument as a start time in epoch milliseconds. Elapsed time is truncated to
     * whole hours before dividing by 24, so 37 hours 50 minutes becomes 37 / 24 = 1.54, shown as
     * 1.5 days.
     */
    private String formatUpTime(Long startTime) {
        double upTimeDays = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - startTime)
            / 24.0;
        // Format the value to one decimal place
        return String.format("%.1f days", upTimeDays);
    }

    private String formatTimestamp(Long timestamp) {
        // Missing or non-positive times read N/A instead of a date near the epoch.
        if (timestamp == null || timestamp <= 0) {
            return "N/A";
        }
        // SimpleDateFormat is not thread-safe, so a new one is made per call; it formats in the
        // JVM default time zone.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(new Date(timestamp));
    }

    /**
     * Fills only keys absent from the entry, so values in a pre-existing entry are kept. The
     * defaults are an empty link map, status false and connectionStatus -1.
     */
    private JSONObject prepareNodeJson(ZAOPNode node, JSONObject nodeInfoJson) {
        JSONObject finalNodeInfoJson = NullSafeExecutor.getOrDefault(nodeInfoJson,
            new JSONObject());
        NullSafeExecutor.executeIfNotPresent(finalNodeInfoJson.opt("nodeName"),
            () -> finalNodeInfoJson.put("nodeName", node.getNodeName()));
        NullSafeExecutor.executeIfNotPresent(finalNodeInfoJson.opt("serverType"),
            () -> finalNodeInfoJson.put("serverType", node.getServerType().getServerId()));
        NullSafeExecutor.executeIfNotPresent(finalNodeInfoJson.opt("reachabilityStatus"),
            () -> finalNodeInfoJson.put("reachabilityStatus", new JSONObject()));
        NullSafeExecutor.executeIfNotPresent(finalNodeInfoJson.opt("status"),
            () -> finalNodeInfoJson.put("status", false));
        NullSafeExecutor.executeIfNotPresent(finalNodeInfoJson.opt("connectionStatus"),
            () -> finalNodeInfoJson.put("connectionStatus", -1));
        // The host server row is looked up on every call, even when serverName and serverIP are
        // already set; orElseThrow throws NoSuchElementException when no PCServerTable row has the
        // node's server id.
        Criteria serverCri = new Criteria(Column.getColumn("PCServerTable", "ID"),
            node.getNodeConnDetails().getServerId(), 0);
        ServerEntity server = CodeBlockExecutor.getWithUncheckedException(
            () -> PCServerAPI.getINSTANCE().getServerManager().getByCriteria(serverCri)
                .orElseThrow());
        NullSafeExecutor.executeIfNotPresent(finalNodeInfoJson.opt("serverName"),
            () -> finalNodeInfoJson.put("serverName", server.getServerName()));
        NullSafeExecutor.executeIfNotPresent(finalNodeInfoJson.opt("serverIP"),
            () -> finalNodeInfoJson.put("serverIP", server.getIp()));
        return finalNodeInfoJson;
    }
}
