// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.controller.node.config;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class ColDBConnectionDetails {
    private Long id;
    private Long serverId;
    private Integer port;
    private String username;
    private String password;
    private Long instanceId;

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

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    protected ColDBConnectionDetails(ColDBConnectionDetailsBuilder b) {
        this.id = b.id;
        this.serverId = b.serverId;
        this.port = b.port;
        this.username = b.username;
        this.password = b.password;
        this.instanceId = b.instanceId;
    }

    /** The store instance this connection reaches, once the controller has registered it. */
    public Long getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(Long instanceId) {
        this.instanceId = instanceId;
    }

    public static ColDBConnectionDetailsBuilder builder() {
        return new ColDBConnectionDetailsBuilder();
    }

    public static class ColDBConnectionDetailsBuilder {
        private Long id;
        private Long serverId;
        private Integer port;
        private String username;
        private String password;
        private Long instanceId;

        public ColDBConnectionDetailsBuilder id(Long id) {
            this.id = id;
            return this;
        }

        public ColDBConnectionDetailsBuilder serverId(Long serverId) {
            this.serverId = serverId;
            return this;
        }

        public ColDBConnectionDetailsBuilder port(Integer port) {
            this.port = port;
            return this;
        }

        public ColDBConnectionDetailsBuilder username(String username) {
            this.username = username;
            return this;
        }

        public ColDBConnectionDetailsBuilder password(String password) {
            this.password = password;
            return this;
        }

        public ColDBConnectionDetailsBuilder instanceId(Long instanceId) {
            this.instanceId = instanceId;
            return this;
        }

        public ColDBConnectionDetails build() {
            return new ColDBConnectionDetails(this);
        }
    }
}
