// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.multiapp.config.node;

import com.zoho.onprem.fw.entity.EntityManagerFactory;
import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultNode;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.NodeReachabilityStatus;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** An application server node. */
public class PCAppNode extends PCDefaultNode {
    private PCAppNodeDetails pcAppNodeDetails;

    public PCAppNodeDetails getPcAppNodeDetails() {
        return pcAppNodeDetails;
    }

    public void setPcAppNodeDetails(PCAppNodeDetails pcAppNodeDetails) {
        this.pcAppNodeDetails = pcAppNodeDetails;
    }

    protected PCAppNode(PCAppNodeBuilder<?, ?> b) {
        super(b);
        this.pcAppNodeDetails = b.pcAppNodeDetails;
    }

    public static PCAppNodeBuilder<?, ?> builder() {
        return new PCAppNodeBuilderImpl();
    }

    private static final class PCAppNodeBuilderImpl extends PCAppNodeBuilder<PCAppNode, PCAppNodeBuilderImpl> {
        @Override
        protected PCAppNodeBuilderImpl self() {
            return this;
        }

        @Override
        public PCAppNode build() {
            return new PCAppNode(this);
        }
    }

    public static abstract class PCAppNodeBuilder<C extends PCAppNode, B extends PCAppNodeBuilder<C, B>> extends PCDefaultNode.PCDefaultNodeBuilder<C, B> {
        private PCAppNodeDetails pcAppNodeDetails;

        public B pcAppNodeDetails(PCAppNodeDetails pcAppNodeDetails) {
            this.pcAppNodeDetails = pcAppNodeDetails;
            return self();
        }

        protected abstract B self();

        public abstract C build();
    }

    /** The reachability this node has recorded for every node. */
    public Collection<NodeReachabilityStatus> getReachabilityStatusOfAllNodes() {
        return CodeBlockExecutor.getWithUncheckedException(() -> EntityManagerFactory.INSTANCE().<Long, NodeReachabilityStatus>createNonCacheableEntityManager(NodeReachabilityStatus.class)
                .getAll()).stream().filter(s -> Objects.equals(s.getAppId(), getId())).collect(Collectors.toList());
    }
}
