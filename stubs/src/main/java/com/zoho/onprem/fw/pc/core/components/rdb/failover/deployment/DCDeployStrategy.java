// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.rdb.failover.deployment;

import com.zoho.onprem.fw.pc.common.globalconfig.PCDBSysConfig;

import java.util.Properties;
import java.util.function.Consumer;

/**
 * Makes this installation the data centre (DC, the serving side) of the failover cluster; the
 * cluster change is recorded in the database (is.cluster.changed) for the application to act on
 * at its next start.
 */
public final class DCDeployStrategy extends FailOverDeployStrategy {

    private final Consumer<DCDeployStrategy> postActionConsumer;

    private DCDeployStrategy(DCDeployStrategyBuilder builder) {
        super(builder.failOverProps);
        this.postActionConsumer = builder.postActionConsumer;
    }

    public static DCDeployStrategyBuilder builder() {
        return new DCDeployStrategyBuilder();
    }

    @Override
    protected void postAction() throws Exception {
        PCDBSysConfig.getINSTANCE().setSystemConfigValue("is.cluster.changed", "true", String.valueOf(System.currentTimeMillis()));
        if (postActionConsumer != null) {
            postActionConsumer.accept(this);
        }
    }

    public static final class DCDeployStrategyBuilder {
        private Properties failOverProps;
        private Consumer<DCDeployStrategy> postActionConsumer;

        public DCDeployStrategyBuilder failOverProps(Properties failOverProps) {
            this.failOverProps = failOverProps;
            return this;
        }

        public DCDeployStrategyBuilder postActionConsumer(Consumer<DCDeployStrategy> postActionConsumer) {
            this.postActionConsumer = postActionConsumer;
            return this;
        }

        public DCDeployStrategy build() {
            return new DCDeployStrategy(this);
        }
    }
}
