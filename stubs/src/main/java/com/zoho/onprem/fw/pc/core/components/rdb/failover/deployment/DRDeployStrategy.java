// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.rdb.failover.deployment;

import java.util.Properties;

/** Makes this installation the disaster-recovery side (DR, the standby) of the failover cluster. */
public final class DRDeployStrategy extends FailOverDeployStrategy {

    private DRDeployStrategy(DRDeployStrategyBuilder builder) {
        super(builder.failOverProps);
    }

    public static DRDeployStrategyBuilder builder() {
        return new DRDeployStrategyBuilder();
    }

    public static final class DRDeployStrategyBuilder {
        private Properties failOverProps;

        public DRDeployStrategyBuilder failOverProps(Properties failOverProps) {
            this.failOverProps = failOverProps;
            return this;
        }

        public DRDeployStrategy build() {
            return new DRDeployStrategy(this);
        }
    }
}
