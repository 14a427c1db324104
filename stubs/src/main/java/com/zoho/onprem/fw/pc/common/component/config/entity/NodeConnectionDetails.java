// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.common.component.config.entity;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class NodeConnectionDetails {
    private Long id;
    private Long serverId;
    private Integer port;
    private boolean secureConnection;
    private Long sslId;
    private NodeCredential nodeCredential;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public boolean isSecureConnection() {
        return secureConnection;
    }

    public void setSecureConnection(boolean secureConnection) {
        this.secureConnection = secureConnection;
    }

    public Long getSslId() {
        return sslId;
    }

    public void setSslId(Long sslId) {
        this.sslId = sslId;
    }

    public NodeCredential getNodeCredential() {
        return nodeCredential;
    }

    public void setNodeCredential(NodeCredential nodeCredential) {
        this.nodeCredential = nodeCredential;
    }

    protected NodeConnectionDetails(NodeConnectionDetailsBuilder b) {
        this.id = b.id;
        this.serverId = b.serverId;
        this.port = b.port;
        this.secureConnection = b.secureConnection;
        this.sslId = b.sslId;
        this.nodeCredential = b.nodeCredential;
    }

    public static NodeConnectionDetailsBuilder builder() {
        return new NodeConnectionDetailsBuilder();
    }

    public static class NodeConnectionDetailsBuilder {
        private Long id;
        private Long serverId;
        private Integer port;
        private boolean secureConnection;
        private Long sslId;
        private NodeCredential nodeCredential;

        public NodeConnectionDetailsBuilder id(Long id) {
            this.id = id;
            return this;
        }

        public NodeConnectionDetailsBuilder serverId(Long serverId) {
            this.serverId = serverId;
            return this;
        }

        public NodeConnectionDetailsBuilder port(Integer port) {
            this.port = port;
            return this;
        }

        public NodeConnectionDetailsBuilder secureConnection(boolean secureConnection) {
            this.secureConnection = secureConnection;
            return this;
        }

        public NodeConnectionDetailsBuilder sslId(Long sslId) {
            this.sslId = sslId;
            return this;
        }

        public NodeConnectionDetailsBuilder nodeCredential(NodeCredential nodeCredential) {
            this.nodeCredential = nodeCredential;
            return this;
        }

        public NodeConnectionDetails build() {
            return new NodeConnectionDetails(this);
        }
    }
}
