// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.rdb.failover.deployment;

import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.ConfFileUpdater;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Turns this installation into one side of a failover cluster: the failover settings go into the
 * distribution settings (conf/PC/pc_global.properties).
 */
public abstract class FailOverDeployStrategy {

    private final Properties failOverProps;

    protected FailOverDeployStrategy(Properties failOverProps) {
        this.failOverProps = failOverProps == null ? new Properties() : failOverProps;
    }

    public void deploy() throws Exception {
        Map<String, String> values = new LinkedHashMap<>();
        failOverProps.stringPropertyNames().forEach(k -> values.put(k, failOverProps.getProperty(k)));
        ConfFileUpdater.builder().filePath(PCUtil.getPCConfPath().resolve("pc_global.properties").toString()).propertiesToUpdate(values).build().doUpdate();
        PCUtil.reload();
        postAction();
    }

    /** Work after the settings are stored. */
    protected void postAction() throws Exception {
    }
}
