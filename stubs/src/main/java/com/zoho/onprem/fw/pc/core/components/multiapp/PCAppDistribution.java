// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.multiapp;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeDetails;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;
import com.zoho.onprem.fw.pc.core.components.rdb.PCRdbAPI;
import com.zoho.onprem.fw.pc.core.components.redis.PCRedisAPI;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBRole;
import com.zoho.onprem.fw.pc.core.components.server.PCServerAPI;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/**
 * This application server's place in the distribution. On first use, this machine is registered
 * as the default server (by its address), this application as the primary node, which then monitors the other nodes,
 * and the database of the default data source as the primary database node; those registered
 * before (the node store keeps them in their tables) are used again.
 */
public class PCAppDistribution {

    private static final PCAppDistribution INSTANCE = new PCAppDistribution();

    private volatile Long serverId;
    private volatile Long nodeId;

    private PCAppDistribution() {
    }

    public static PCAppDistribution INSTANCE() {
        return INSTANCE;
    }

    private synchronized void register() {
        if (nodeId != null) {
            return;
        }
        try {
            long now = System.currentTimeMillis();
            EntityManager<Long, ServerEntity> servers = PCServerAPI.getINSTANCE().getServerManager();
            String ip = ServerEntity.getDefaultIP();
            ServerEntity server = servers.getAll().stream().filter(s -> ip.equals(s.getIp())).findFirst().orElse(null);
            if (server == null) {
                server = ServerEntity.builder().serverName(ip).ip(ip).hostname(java.net.InetAddress.getLocalHost().getHostName())
                        .enabled(true).activeStatus(ActiveStatus.ACTIVE.getStatusCode()).createdTime(now).modifiedTime(now).build();
                servers.add(server);
            }
            serverId = server.getId();
            nodeId = PCAppNodeService.INSTANCE().getNodeConfigManager().getAll().stream().filter(n -> Objects.equals(n.getServerId(), serverId))
                    .map(PCAppNode::getId).findFirst().orElse(null);
            if (nodeId == null) {
                PCAppNode node = PCAppNode.builder().nodeName("NODE_1").serverTypeId(ServerType.APPSERVER.getServerId())
                        .createdTime(now).modifiedTime(now).activeStatusCode(ActiveStatus.ACTIVE.getStatusCode())
                        .nodeConnDetails(NodeConnectionDetails.builder().serverId(serverId).port(getConfigInt("app.port", 8443)).secureConnection(true).build())
                        .pcAppNodeDetails(PCAppNodeDetails.builder().serverID(serverId).appRole(PCAppNodeDetails.AppRole.PARENT.getType())
                                .installPath(PCUtil.getServerHome().toString()).build())
                        .build();
                node.setNodeStatus(NodeStatus.ACTIVE.getStatusCode());
                nodeId = PCAppNodeService.INSTANCE().getNodeConfigManager().add(node);
            }
            EntityManager<Long, DBNode> dbNodes = PCRdbAPI.INSTANCE().getRdbNodeService().getNodeConfigManager();
            if (dbNodes.getAll().stream().noneMatch(n -> Objects.equals(n.getRole(), DBRole.PRIMARY.getRoleId()))) {
                dbNodes.add(DBNode.builder().nodeName("DB_1").serverTypeId(ServerType.DATABASE.getServerId()).createdTime(now).modifiedTime(now)
                        .activeStatusCode(ActiveStatus.ACTIVE.getStatusCode()).nodeConnDetails(NodeConnectionDetails.builder().serverId(serverId).build())
                        .role(DBRole.PRIMARY.getRoleId()).build());
            }
            monitorNodes();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to register this application node", e);
        }
    }

    /** Every minute this node checks the Redis, database and column-store controller nodes, recording whether it reaches each. */
    private static void monitorNodes() {
        java.util.concurrent.Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "PCNodeMonitor");
            thread.setDaemon(true);
            return thread;
        }).scheduleWithFixedDelay(() -> {
            CodeBlockExecutor.executeSilently(() -> PCRedisAPI.INSTANCE().getRedisNodeService().getNodeReachabilityChecker().check());
            CodeBlockExecutor.executeSilently(() -> PCRdbAPI.INSTANCE().getRdbNodeService().getNodeReachabilityChecker().check());
            CodeBlockExecutor.executeSilently(() -> com.zoho.onprem.fw.controller.ControllerAPI.INSTANCE().getNodeService().getNodeReachabilityChecker().check());
        }, 1, 1, java.util.concurrent.TimeUnit.MINUTES);
    }

    private static int getConfigInt(String key, int def) {
        return PCUtil.getConfig().getInt(key, def);
    }

    public Long getServerId() {
        register();
        return serverId;
    }

    public Long getNodeId() {
        register();
        return nodeId;
    }

    public PCAppNode getCurrentNode() {
        return CodeBlockExecutor.getWithUncheckedException(() -> PCAppNodeService.INSTANCE().getNodeConfigManager().getOrThrow(getNodeId()));
    }

    /** The node with the parent role; this node when no other holds it. */
    public PCAppNode getPrimaryAppNode() {
        register();
        return CodeBlockExecutor.getWithUncheckedException(() -> PCAppNodeService.INSTANCE().getNodeConfigManager().getAll()).stream()
                .filter(n -> n.getPcAppNodeDetails() != null && Objects.equals(n.getPcAppNodeDetails().getAppRole(), PCAppNodeDetails.AppRole.PARENT.getType()))
                .findFirst().orElse(getCurrentNode());
    }

    public boolean isPrimaryApp() {
        return Objects.equals(getPrimaryAppNode().getId(), getNodeId());
    }

    public Collection<PCAppNode> getPeerNodes() {
        Long self = getNodeId();
        return CodeBlockExecutor.getWithUncheckedException(() -> PCAppNodeService.INSTANCE().getNodeConfigManager().getAll()).stream().filter(n -> !Objects.equals(n.getId(), self)).collect(Collectors.toList());
    }

    public DBNode getPrimaryDBNode() throws Exception {
        register();
        return PCRdbAPI.INSTANCE().getRdbNodeService().getNodeConfigManager().getAll().stream()
                .filter(n -> Objects.equals(n.getRole(), DBRole.PRIMARY.getRoleId())).findFirst()
                .orElseThrow(() -> new NoSuchElementException("No primary database node"));
    }

    public boolean isDistributed() {
        return PCUtil.getConfig().getBoolean("node.deployment.is_distributed", false);
    }

    public int getGRPCPort() {
        return PCUtil.getConfig().getInt("deployment.grpc.port", 5378);
    }

    /** Sets a value of the distribution settings; the path's slashes become dots. */
    public void updateDistributionConfig(String path, String value) throws IOException {
        String key = path.replaceAll("^/+", "").replace('/', '.');
        Path file = PCUtil.getPCConfPath().resolve("pc_global.properties");
        Properties props = new Properties();
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file)) {
                props.load(r);
            }
        }
        props.setProperty(key, value);
        Files.createDirectories(file.getParent());
        try (Writer w = Files.newBufferedWriter(file)) {
            props.store(w, null);
        }
        PCUtil.reload();
    }
}
