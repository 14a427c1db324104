// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.common.component.config.entity;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Table;
import com.zoho.onprem.fw.pc.common.component.config.HealthCheckableNode;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.GrpcEntity;
import com.zoho.onprem.fw.pc.core.components.license.PCNodeGracePeriodTracker;
import com.zoho.onprem.fw.pc.core.components.server.PCServerAPI;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import com.zoho.onprem.fw.util.IPUtils;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** A node of the distribution: a service of some server type running on one server. */
@Table(name = "PCNode")
public class PCNode implements Entity<Long>, HealthCheckableNode {
    @Column(name = "ID", isIdentifier = true) private Long id;
    @Column(name = "NAME") private String nodeName;
    @Column(name = "SERVER_TYPE_ID") private Long serverTypeId;
    @Column(name = "CREATED_TIME") private Long createdTime;
    @Column(name = "MODIFIED_TIME") private Long modifiedTime;
    @Column(name = "IS_ENABLED") private boolean isEnabled = true;
    @Column(name = "VERSION") private String version;
    @Column(name = "ACTIVE_STATUS") private Integer activeStatusCode;
    @Column(name = "NODE_STATUS") private Integer nodeStatus;
    private NodeConnectionDetails nodeConnDetails;
    private GrpcEntity grpcEntity;
    private PCNodeGracePeriodTracker gracePeriodTracker;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public Long getServerTypeId() {
        return serverTypeId;
    }

    public void setServerTypeId(Long serverTypeId) {
        this.serverTypeId = serverTypeId;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public Long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Integer getActiveStatusCode() {
        return activeStatusCode;
    }

    public void setActiveStatusCode(Integer activeStatusCode) {
        this.activeStatusCode = activeStatusCode;
    }

    public NodeConnectionDetails getNodeConnDetails() {
        return nodeConnDetails;
    }

    public void setNodeConnDetails(NodeConnectionDetails nodeConnDetails) {
        this.nodeConnDetails = nodeConnDetails;
    }

    public void setNodeConnectionDetails(NodeConnectionDetails nodeConnDetails) {
        this.nodeConnDetails = nodeConnDetails;
    }

    public GrpcEntity getGrpcEntity() {
        return grpcEntity;
    }

    public void setGrpcEntity(GrpcEntity grpcEntity) {
        this.grpcEntity = grpcEntity;
    }

    public PCNodeGracePeriodTracker getGracePeriodTracker() {
        return gracePeriodTracker;
    }

    public void setGracePeriodTracker(PCNodeGracePeriodTracker gracePeriodTracker) {
        this.gracePeriodTracker = gracePeriodTracker;
    }

    protected PCNode(PCNodeBuilder<?, ?> b) {
        this.id = b.id;
        this.nodeName = b.nodeName;
        this.serverTypeId = b.serverTypeId;
        this.createdTime = b.createdTime;
        this.modifiedTime = b.modifiedTime;
        this.isEnabled = b.isEnabled;
        this.version = b.version;
        this.activeStatusCode = b.activeStatusCode;
        this.nodeStatus = b.nodeStatus;
        this.nodeConnDetails = b.nodeConnDetails;
        this.grpcEntity = b.grpcEntity;
        this.gracePeriodTracker = b.gracePeriodTracker;
    }

    public static PCNodeBuilder<?, ?> builder() {
        return new PCNodeBuilderImpl();
    }

    private static final class PCNodeBuilderImpl extends PCNodeBuilder<PCNode, PCNodeBuilderImpl> {
        @Override
        protected PCNodeBuilderImpl self() {
            return this;
        }

        @Override
        public PCNode build() {
            return new PCNode(this);
        }
    }

    public static abstract class PCNodeBuilder<C extends PCNode, B extends PCNodeBuilder<C, B>> {
        private Long id;
        private String nodeName;
        private Long serverTypeId;
        private Long createdTime;
        private Long modifiedTime;
        private boolean isEnabled = true;
        private String version;
        private Integer activeStatusCode;
        private Integer nodeStatus;
        private NodeConnectionDetails nodeConnDetails;
        private GrpcEntity grpcEntity;
        private PCNodeGracePeriodTracker gracePeriodTracker;

        public B id(Long id) {
            this.id = id;
            return self();
        }

        public B nodeName(String nodeName) {
            this.nodeName = nodeName;
            return self();
        }

        public B serverTypeId(Long serverTypeId) {
            this.serverTypeId = serverTypeId;
            return self();
        }

        public B createdTime(Long createdTime) {
            this.createdTime = createdTime;
            return self();
        }

        public B modifiedTime(Long modifiedTime) {
            this.modifiedTime = modifiedTime;
            return self();
        }

        public B isEnabled(boolean isEnabled) {
            this.isEnabled = isEnabled;
            return self();
        }

        public B version(String version) {
            this.version = version;
            return self();
        }

        public B activeStatusCode(Integer activeStatusCode) {
            this.activeStatusCode = activeStatusCode;
            return self();
        }

        public B nodeStatus(Integer nodeStatus) {
            this.nodeStatus = nodeStatus;
            return self();
        }

        public B nodeConnDetails(NodeConnectionDetails nodeConnDetails) {
            this.nodeConnDetails = nodeConnDetails;
            return self();
        }

        public B grpcEntity(GrpcEntity grpcEntity) {
            this.grpcEntity = grpcEntity;
            return self();
        }

        public B gracePeriodTracker(PCNodeGracePeriodTracker gracePeriodTracker) {
            this.gracePeriodTracker = gracePeriodTracker;
            return self();
        }

        protected abstract B self();

        public abstract C build();
    }

    public ServerType getServerType() {
        return serverTypeId == null ? null : ServerType.getServerType(serverTypeId);
    }

    public NodeStatus getNodeStatus() {
        return NodeStatus.fromStatusCode(nodeStatus);
    }

    public void setNodeStatus(Integer nodeStatus) {
        this.nodeStatus = nodeStatus;
    }

    public ActiveStatus getActiveStatus() {
        return ActiveStatus.fromStatusCode(activeStatusCode);
    }

    public boolean isActive() {
        return getActiveStatus() == ActiveStatus.ACTIVE;
    }

    /** The server this node runs on, from the server registry. */
    public ServerEntity getServerEntity() {
        Long serverId = nodeConnDetails == null ? null : nodeConnDetails.getServerId();
        return serverId == null ? null : CodeBlockExecutor.getWithUncheckedException(() -> PCServerAPI.getINSTANCE().getServerManager().get(serverId).orElse(null));
    }

    public Long getServerId() {
        return nodeConnDetails == null ? null : nodeConnDetails.getServerId();
    }

    public String getHost() {
        ServerEntity server = getServerEntity();
        return server == null ? IPUtils.getLocalIpAddress() : server.getHost();
    }
}
