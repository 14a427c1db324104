// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.general.config.entity;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Table;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

@Table(name = "PCNodeReachabilityStatus")
public class NodeReachabilityStatus implements Entity<Long> {
    @Column(name = "ID", isIdentifier = true) private Long id;
    @Column(name = "NODE_ID") private Long nodeId;
    @Column(name = "APP_ID") private Long appId;
    @Column(name = "STATUS") private ActiveStatus reachabilityStatus;
    @Column(name = "UPDATED_TIME") private Long statusUpdatedTime;
    @Column(name = "SERVER_TYPE_ID") private Long serverTypeId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public ActiveStatus getReachabilityStatus() {
        return reachabilityStatus;
    }

    public void setReachabilityStatus(ActiveStatus reachabilityStatus) {
        this.reachabilityStatus = reachabilityStatus;
    }

    public Long getStatusUpdatedTime() {
        return statusUpdatedTime;
    }

    public void setStatusUpdatedTime(Long statusUpdatedTime) {
        this.statusUpdatedTime = statusUpdatedTime;
    }

    /** The type of the node this status is about. */
    public ServerType getServerType() {
        return serverTypeId == null ? null : ServerType.getServerType(serverTypeId);
    }

    protected NodeReachabilityStatus(NodeReachabilityStatusBuilder b) {
        this.id = b.id;
        this.nodeId = b.nodeId;
        this.appId = b.appId;
        this.reachabilityStatus = b.reachabilityStatus;
        this.statusUpdatedTime = b.statusUpdatedTime;
        this.serverTypeId = b.serverTypeId;
    }

    public static NodeReachabilityStatusBuilder builder() {
        return new NodeReachabilityStatusBuilder();
    }

    public static class NodeReachabilityStatusBuilder {
        private Long id;
        private Long nodeId;
        private Long appId;
        private ActiveStatus reachabilityStatus;
        private Long statusUpdatedTime;
        private Long serverTypeId;

        public NodeReachabilityStatusBuilder id(Long id) {
            this.id = id;
            return this;
        }

        public NodeReachabilityStatusBuilder nodeId(Long nodeId) {
            this.nodeId = nodeId;
            return this;
        }

        public NodeReachabilityStatusBuilder appId(Long appId) {
            this.appId = appId;
            return this;
        }

        public NodeReachabilityStatusBuilder reachabilityStatus(ActiveStatus reachabilityStatus) {
            this.reachabilityStatus = reachabilityStatus;
            return this;
        }

        public NodeReachabilityStatusBuilder statusUpdatedTime(Long statusUpdatedTime) {
            this.statusUpdatedTime = statusUpdatedTime;
            return this;
        }

        public NodeReachabilityStatusBuilder serverTypeId(Long serverTypeId) {
            this.serverTypeId = serverTypeId;
            return this;
        }

        public NodeReachabilityStatus build() {
            return new NodeReachabilityStatus(this);
        }
    }
}
