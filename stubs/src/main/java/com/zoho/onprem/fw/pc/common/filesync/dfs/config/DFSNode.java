// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.common.filesync.dfs.config;

import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultNode;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** A distributed file store node. */
public class DFSNode extends PCDefaultNode {

    private final PCDfsReplicationStatus pcDfsReplicationStatus = new PCDfsReplicationStatus();

    /** How the copying of files to this node went; the framework's file sync records it. */
    public PCDfsReplicationStatus getPcDfsReplicationStatus() {
        return pcDfsReplicationStatus;
    }

    protected DFSNode(DFSNodeBuilder<?, ?> b) {
        super(b);
    }

    public static DFSNodeBuilder<?, ?> builder() {
        return new DFSNodeBuilderImpl();
    }

    private static final class DFSNodeBuilderImpl extends DFSNodeBuilder<DFSNode, DFSNodeBuilderImpl> {
        @Override
        protected DFSNodeBuilderImpl self() {
            return this;
        }

        @Override
        public DFSNode build() {
            return new DFSNode(this);
        }
    }

    public static abstract class DFSNodeBuilder<C extends DFSNode, B extends DFSNodeBuilder<C, B>> extends PCDefaultNode.PCDefaultNodeBuilder<C, B> {

        protected abstract B self();

        public abstract C build();
    }
}
