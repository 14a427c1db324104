// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.redis.config.node;

import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultNode;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** A Redis node. */
public class RedisNode extends PCDefaultNode {
    private RedisNodeDetails nodeDetails;

    public RedisNodeDetails getNodeDetails() {
        return nodeDetails;
    }

    public void setNodeDetails(RedisNodeDetails nodeDetails) {
        this.nodeDetails = nodeDetails;
    }

    public RedisNodeDetails.NodeType getNodeType() {
        return nodeDetails == null ? null : Arrays.stream(RedisNodeDetails.NodeType.values())
                .filter(t -> Objects.equals(nodeDetails.getNodeType(), t.getType())).findFirst().orElse(null);
    }

    /** The first Redis node of the installation (node type DEFAULT); the others join its cache cluster. */
    public boolean isDefaultNode() {
        return nodeDetails != null && Objects.equals(nodeDetails.getNodeType(), RedisNodeDetails.NodeType.DEFAULT.getType());
    }

    protected RedisNode(RedisNodeBuilder<?, ?> b) {
        super(b);
        this.nodeDetails = b.nodeDetails;
    }

    public static RedisNodeBuilder<?, ?> builder() {
        return new RedisNodeBuilderImpl();
    }

    private static final class RedisNodeBuilderImpl extends RedisNodeBuilder<RedisNode, RedisNodeBuilderImpl> {
        @Override
        protected RedisNodeBuilderImpl self() {
            return this;
        }

        @Override
        public RedisNode build() {
            return new RedisNode(this);
        }
    }

    public static abstract class RedisNodeBuilder<C extends RedisNode, B extends RedisNodeBuilder<C, B>> extends PCDefaultNode.PCDefaultNodeBuilder<C, B> {
        private RedisNodeDetails nodeDetails;

        public B nodeDetails(RedisNodeDetails nodeDetails) {
            this.nodeDetails = nodeDetails;
            return self();
        }

        protected abstract B self();

        public abstract C build();
    }
}
