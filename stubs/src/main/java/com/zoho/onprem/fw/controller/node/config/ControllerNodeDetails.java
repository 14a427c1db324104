// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.controller.node.config;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class ControllerNodeDetails {
    private Long id;
    private Long serverId;
    private Integer controllerType;
    private Integer colDBType;
    private String buildPath;
    private boolean isBundled;
    private ColDBConnectionDetails colDBConnectionDetails;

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

    public ControllerType getControllerType() {
        return ControllerType.fromType(controllerType);
    }

    public void setControllerType(Integer controllerType) {
        this.controllerType = controllerType;
    }

    public Integer getColDBType() {
        return colDBType;
    }

    public void setColDBType(Integer colDBType) {
        this.colDBType = colDBType;
    }

    public String getBuildPath() {
        return buildPath;
    }

    public void setBuildPath(String buildPath) {
        this.buildPath = buildPath;
    }

    public boolean isBundled() {
        return isBundled;
    }

    public void setBundled(boolean isBundled) {
        this.isBundled = isBundled;
    }

    public ColDBConnectionDetails getColDBConnectionDetails() {
        return colDBConnectionDetails;
    }

    public void setColDBConnectionDetails(ColDBConnectionDetails colDBConnectionDetails) {
        this.colDBConnectionDetails = colDBConnectionDetails;
    }

    protected ControllerNodeDetails(ControllerNodeDetailsBuilder b) {
        this.id = b.id;
        this.serverId = b.serverId;
        this.controllerType = b.controllerType;
        this.colDBType = b.colDBType;
        this.buildPath = b.buildPath;
        this.isBundled = b.isBundled;
        this.colDBConnectionDetails = b.colDBConnectionDetails;
    }

    public static ControllerNodeDetailsBuilder builder() {
        return new ControllerNodeDetailsBuilder();
    }

    public static class ControllerNodeDetailsBuilder {
        private Long id;
        private Long serverId;
        private Integer controllerType;
        private Integer colDBType;
        private String buildPath;
        private boolean isBundled;
        private ColDBConnectionDetails colDBConnectionDetails;

        public ControllerNodeDetailsBuilder id(Long id) {
            this.id = id;
            return this;
        }

        public ControllerNodeDetailsBuilder serverId(Long serverId) {
            this.serverId = serverId;
            return this;
        }

        public ControllerNodeDetailsBuilder controllerType(Integer controllerType) {
            this.controllerType = controllerType;
            return this;
        }

        public ControllerNodeDetailsBuilder colDBType(Integer colDBType) {
            this.colDBType = colDBType;
            return this;
        }

        public ControllerNodeDetailsBuilder buildPath(String buildPath) {
            this.buildPath = buildPath;
            return this;
        }

        public ControllerNodeDetailsBuilder isBundled(boolean isBundled) {
            this.isBundled = isBundled;
            return this;
        }

        public ControllerNodeDetailsBuilder colDBConnectionDetails(ColDBConnectionDetails colDBConnectionDetails) {
            this.colDBConnectionDetails = colDBConnectionDetails;
            return this;
        }

        public ControllerNodeDetails build() {
            return new ControllerNodeDetails(this);
        }
    }
}
