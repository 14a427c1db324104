// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.ha;

import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultNode;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** A node of a high-availability pair. */
public class PCHANode extends PCDefaultNode {
    private PCHANodeDetails nodeDetails;

    public PCHANodeDetails getNodeDetails() {
        return nodeDetails;
    }

    public void setNodeDetails(PCHANodeDetails nodeDetails) {
        this.nodeDetails = nodeDetails;
    }

    protected PCHANode(PCHANodeBuilder<?, ?> b) {
        super(b);
        this.nodeDetails = b.nodeDetails;
    }

    public static PCHANodeBuilder<?, ?> builder() {
        return new PCHANodeBuilderImpl();
    }

    private static final class PCHANodeBuilderImpl extends PCHANodeBuilder<PCHANode, PCHANodeBuilderImpl> {
        @Override
        protected PCHANodeBuilderImpl self() {
            return this;
        }

        @Override
        public PCHANode build() {
            return new PCHANode(this);
        }
    }

    public static abstract class PCHANodeBuilder<C extends PCHANode, B extends PCHANodeBuilder<C, B>> extends PCDefaultNode.PCDefaultNodeBuilder<C, B> {
        private PCHANodeDetails nodeDetails;

        public B nodeDetails(PCHANodeDetails nodeDetails) {
            this.nodeDetails = nodeDetails;
            return self();
        }

        protected abstract B self();

        public abstract C build();
    }
}
