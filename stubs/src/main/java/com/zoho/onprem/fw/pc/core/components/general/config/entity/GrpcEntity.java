// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.general.config.entity;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class GrpcEntity {
    private Long id;
    private Integer grpcPort;
    private String accessToken;
    private boolean useInterceptor;
    private Long sslId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getGrpcPort() {
        return grpcPort;
    }

    public void setGrpcPort(Integer grpcPort) {
        this.grpcPort = grpcPort;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /** The SSL details (certificate and key) that the node's gRPC server uses. */
    public Long getSslId() {
        return sslId;
    }

    public void setSslId(Long sslId) {
        this.sslId = sslId;
    }

    public boolean isUseInterceptor() {
        return useInterceptor;
    }

    public void setUseInterceptor(boolean useInterceptor) {
        this.useInterceptor = useInterceptor;
    }

    protected GrpcEntity(GrpcEntityBuilder b) {
        this.id = b.id;
        this.grpcPort = b.grpcPort;
        this.accessToken = b.accessToken;
        this.useInterceptor = b.useInterceptor;
    }

    public static GrpcEntityBuilder builder() {
        return new GrpcEntityBuilder();
    }

    public static class GrpcEntityBuilder {
        private Long id;
        private Integer grpcPort;
        private String accessToken;
        private boolean useInterceptor;

        public GrpcEntityBuilder id(Long id) {
            this.id = id;
            return this;
        }

        public GrpcEntityBuilder grpcPort(Integer grpcPort) {
            this.grpcPort = grpcPort;
            return this;
        }

        public GrpcEntityBuilder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public GrpcEntityBuilder useInterceptor(boolean useInterceptor) {
            this.useInterceptor = useInterceptor;
            return this;
        }

        public GrpcEntity build() {
            return new GrpcEntity(this);
        }
    }
}
