// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.server;

import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Table;
import com.zoho.onprem.fw.util.IPUtils;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** A machine of the distribution. */
@Table(name = "PCServerTable")
public class ServerEntity implements Entity<Long> {
    @Column(name = "ID", isIdentifier = true) private Long id;
    @Column(name = "NAME") private String serverName;
    @Column(name = "SERVER_IP") private String ip;
    @Column(name = "HOSTNAME") private String hostname;
    @Column(name = "OS_TYPE") private Integer osType;
    @Column(name = "ACTIVE_STATUS") private Integer activeStatus;
    @Column(name = "ENABLED") private boolean enabled;
    @Column(name = "CREATED_TIME") private Long createdTime;
    @Column(name = "MODIFIED_TIME") private Long modifiedTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public Integer getOsType() {
        return osType;
    }

    public void setOsType(Integer osType) {
        this.osType = osType;
    }

    public ActiveStatus getActiveStatus() {
        return ActiveStatus.fromStatusCode(activeStatus);
    }

    public void setActiveStatus(Integer activeStatus) {
        this.activeStatus = activeStatus;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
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

    protected ServerEntity(ServerEntityBuilder b) {
        this.id = b.id;
        this.serverName = b.serverName;
        this.ip = b.ip;
        this.hostname = b.hostname;
        this.osType = b.osType;
        this.activeStatus = b.activeStatus;
        this.enabled = b.enabled;
        this.createdTime = b.createdTime;
        this.modifiedTime = b.modifiedTime;
    }

    public static ServerEntityBuilder builder() {
        return new ServerEntityBuilder();
    }

    public static class ServerEntityBuilder {
        private Long id;
        private String serverName;
        private String ip;
        private String hostname;
        private Integer osType;
        private Integer activeStatus;
        private boolean enabled;
        private Long createdTime;
        private Long modifiedTime;

        public ServerEntityBuilder id(Long id) {
            this.id = id;
            return this;
        }

        public ServerEntityBuilder serverName(String serverName) {
            this.serverName = serverName;
            return this;
        }

        public ServerEntityBuilder ip(String ip) {
            this.ip = ip;
            return this;
        }

        public ServerEntityBuilder hostname(String hostname) {
            this.hostname = hostname;
            return this;
        }

        public ServerEntityBuilder osType(Integer osType) {
            this.osType = osType;
            return this;
        }

        public ServerEntityBuilder activeStatus(Integer activeStatus) {
            this.activeStatus = activeStatus;
            return this;
        }

        public ServerEntityBuilder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public ServerEntityBuilder createdTime(Long createdTime) {
            this.createdTime = createdTime;
            return this;
        }

        public ServerEntityBuilder modifiedTime(Long modifiedTime) {
            this.modifiedTime = modifiedTime;
            return this;
        }

        public ServerEntity build() {
            return new ServerEntity(this);
        }
    }

    /** The address the default server is registered with: this machine's. */
    public static String getDefaultIP() {
        return IPUtils.getLocalIpAddress();
    }

    public String getHostName() {
        return hostname;
    }

    public String getHost() {
        return ip != null ? ip : hostname;
    }
}
