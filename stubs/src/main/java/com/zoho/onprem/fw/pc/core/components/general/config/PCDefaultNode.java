// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.general.config;

import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.component.config.entity.PCNode;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsCollectable;
import com.zoho.onprem.fw.util.IPUtils;
import org.json.JSONObject;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** A node whose liveness is checked by reaching its host. */
public class PCDefaultNode extends PCNode implements MetricsCollectable {

    protected PCDefaultNode(PCDefaultNodeBuilder<?, ?> b) {
        super(b);
    }

    public static PCDefaultNodeBuilder<?, ?> builder() {
        return new PCDefaultNodeBuilderImpl();
    }

    private static final class PCDefaultNodeBuilderImpl extends PCDefaultNodeBuilder<PCDefaultNode, PCDefaultNodeBuilderImpl> {
        @Override
        protected PCDefaultNodeBuilderImpl self() {
            return this;
        }

        @Override
        public PCDefaultNode build() {
            return new PCDefaultNode(this);
        }
    }

    public static abstract class PCDefaultNodeBuilder<C extends PCDefaultNode, B extends PCDefaultNodeBuilder<C, B>> extends PCNode.PCNodeBuilder<C, B> {

        protected abstract B self();

        public abstract C build();
    }

    protected ServerType getType() {
        return getServerType();
    }

    public boolean ping() {
        return IPUtils.pingIP(getHost());
    }

    public Optional<JSONObject> fetchMetrics() {
        return Optional.empty();
    }
}
