// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.multiapp.config.node;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class PCAppNodeDetails {
    private Long id;
    private Long serverID;
    private Integer appRole;
    private String installPath;
    private int deploymentType = 1;
    private Integer leaderPriority;
    private Integer replStatus;
    private Long replStatusUpdatedTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getServerID() {
        return serverID;
    }

    public void setServerID(Long serverID) {
        this.serverID = serverID;
    }

    public Integer getAppRole() {
        return appRole;
    }

    public void setAppRole(Integer appRole) {
        this.appRole = appRole;
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public int getDeploymentType() {
        return deploymentType;
    }

    public void setDeploymentType(int deploymentType) {
        this.deploymentType = deploymentType;
    }

    public Integer getLeaderPriority() {
        return leaderPriority;
    }

    public void setLeaderPriority(Integer leaderPriority) {
        this.leaderPriority = leaderPriority;
    }

    public Integer getReplStatus() {
        return replStatus;
    }

    public void setReplStatus(Integer replStatus) {
        this.replStatus = replStatus;
    }

    public Long getReplStatusUpdatedTime() {
        return replStatusUpdatedTime;
    }

    public void setReplStatusUpdatedTime(Long replStatusUpdatedTime) {
        this.replStatusUpdatedTime = replStatusUpdatedTime;
    }

    protected PCAppNodeDetails(PCAppNodeDetailsBuilder b) {
        this.id = b.id;
        this.serverID = b.serverID;
        this.appRole = b.appRole;
        this.installPath = b.installPath;
        this.deploymentType = b.deploymentType;
        this.leaderPriority = b.leaderPriority;
        this.replStatus = b.replStatus;
        this.replStatusUpdatedTime = b.replStatusUpdatedTime;
    }

    public static PCAppNodeDetailsBuilder builder() {
        return new PCAppNodeDetailsBuilder();
    }

    public static class PCAppNodeDetailsBuilder {
        private Long id;
        private Long serverID;
        private Integer appRole;
        private String installPath;
        private int deploymentType = 1;
        /** An ordinary node's priority unless one is given (2 marks the preferred leader). */
        private Integer leaderPriority = 1;
        private Integer replStatus;
        private Long replStatusUpdatedTime;

        public PCAppNodeDetailsBuilder id(Long id) {
            this.id = id;
            return this;
        }

        public PCAppNodeDetailsBuilder serverID(Long serverID) {
            this.serverID = serverID;
            return this;
        }

        public PCAppNodeDetailsBuilder appRole(Integer appRole) {
            this.appRole = appRole;
            return this;
        }

        public PCAppNodeDetailsBuilder installPath(String installPath) {
            this.installPath = installPath;
            return this;
        }

        public PCAppNodeDetailsBuilder deploymentType(int deploymentType) {
            this.deploymentType = deploymentType;
            return this;
        }

        public PCAppNodeDetailsBuilder leaderPriority(Integer leaderPriority) {
            this.leaderPriority = leaderPriority;
            return this;
        }

        public PCAppNodeDetailsBuilder replStatus(Integer replStatus) {
            this.replStatus = replStatus;
            return this;
        }

        public PCAppNodeDetailsBuilder replStatusUpdatedTime(Long replStatusUpdatedTime) {
            this.replStatusUpdatedTime = replStatusUpdatedTime;
            return this;
        }

        public PCAppNodeDetails build() {
            return new PCAppNodeDetails(this);
        }
    }

    public enum AppRole {
        PARENT(1), CHILD(2);

        private final int type;

        AppRole(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }
}
