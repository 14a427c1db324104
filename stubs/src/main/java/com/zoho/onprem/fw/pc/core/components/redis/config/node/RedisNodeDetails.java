// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.redis.config.node;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class RedisNodeDetails {
    private Long id;
    private Integer nodeType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getNodeType() {
        return nodeType;
    }

    public void setNodeType(Integer nodeType) {
        this.nodeType = nodeType;
    }

    protected RedisNodeDetails(RedisNodeDetailsBuilder b) {
        this.id = b.id;
        this.nodeType = b.nodeType;
    }

    public static RedisNodeDetailsBuilder builder() {
        return new RedisNodeDetailsBuilder();
    }

    public static class RedisNodeDetailsBuilder {
        private Long id;
        private Integer nodeType;

        public RedisNodeDetailsBuilder id(Long id) {
            this.id = id;
            return this;
        }

        public RedisNodeDetailsBuilder nodeType(Integer nodeType) {
            this.nodeType = nodeType;
            return this;
        }

        public RedisNodeDetails build() {
            return new RedisNodeDetails(this);
        }
    }

    public enum NodeType {
        DEFAULT(1), ADDITIONAL(2);

        private final int type;

        NodeType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }
}
