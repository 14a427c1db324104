/*
 * Reacts to leader election by turning the task scheduler on when this node is promoted and off
 * when it is demoted. Each change is made in two places: the ignore.scheduler system property for
 * the running JVM, and the wrapper configuration line for later starts. Promotion also copies this
 * node's server id into the primary controller node record.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.leaderelection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.zoho.onprem.agent.tasks.impl.ConfFileTask;
import com.zoho.onprem.agent.tasks.impl.ConfFileTaskContext;
import com.zoho.onprem.fw.controller.ControllerNodeService;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.controller.node.config.ControllerType;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;
import com.zoho.onprem.fw.pc.core.components.multiapp.leaderelection.impl.AbstractAppLeaderLifeCycleListener;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.utils.SystemUtils;

public class AppLeaderLifeCycleListener extends AbstractAppLeaderLifeCycleListener {
    /**
     * getLogger returns this logger, so messages from the base class and from this class go to the
     * same place.
     */
    public static final Logger LOGGER = Logger.getLogger(AppLeaderLifeCycleListener.class.getName());

    @Override
    public void handleNodePromotion() {
        try {
            getLogger().log(Level.INFO,"[PC][LEADERELECTION] Handling node promotion...");
            final Map<String, String> taskEngineEnablerProps = new HashMap<>();
            // Each key is the exact text to find in the wrapper file and each value is its
            // replacement. Only the wrapper.java.additional.22 line carrying
            // -Dignore.scheduler=true is rewritten.
            taskEngineEnablerProps.put("wrapper.java.additional.22=-Dignore.scheduler=true", "wrapper.java.additional.22=-Dignore.scheduler=false");
            // The file is wrapper.conf on Windows and wrapper_linux.conf elsewhere. It is given as
            // a relative path under conf, so it resolves against the working directory.
            final ConfFileTaskContext taskEngineEnableContext = ConfFileTaskContext.builder().filePath(Paths.get("conf", SystemUtils.IS_OS_WINDOWS ? "wrapper.conf" : "wrapper_linux.conf").toString()).searchAndReplaceList(taskEngineEnablerProps).build();
            System.setProperty("ignore.scheduler", "false");
            ConfFileTask.builder().taskContext(taskEngineEnableContext).build().executeTask();
            // The scheduler changes above are already applied when this lookup runs, so a failure
            // from this point leaves them in place.
            Criteria criteria = new Criteria(Column.getColumn("ControllerNodeDetails", "CONTROLLER_TYPE"), ControllerType.PRIMARY_NODE.getType(), 0);
            ControllerNode controllerNode = (ControllerNode) ControllerNodeService.INSTANCE().getNodeConfigManager().getOrThrowByCriteria(criteria);
            Optional<PCAppNode> currAppNode = PCAppNodeService.INSTANCE().getNodeConfigManager().get(PCAppDistribution.INSTANCE().getNodeId());
            // The app node is found by the distribution's node id, and without it there is no
            // server id to copy.
            if(currAppNode.isEmpty()) {
                throw new RuntimeException("[PC] Current node details not found for node ID: " + PCAppDistribution.INSTANCE().getNodeId());
            }
            // Only the server id in the primary controller's connection details changes, and the
            // record is then saved.
            controllerNode.getNodeConnDetails().setServerId(currAppNode.get().getNodeConnDetails().getServerId());
            ControllerNodeService.INSTANCE().getNodeConfigManager().update(controllerNode);
            getLogger().log(Level.INFO,"[PC][LEADERELECTION] Node promoted successfully");
        } catch (Exception ex) {
            // Logged and then rethrown unchecked, so the listener's caller sees the failure.
            LOGGER.log(Level.INFO,"[PC][LEADERELECTION] Error while promoting node", ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void handleNodeDemotion() {
        try {
            getLogger().log(Level.INFO, "[PC][LEADERELECTION] Handling node demotion...");
            final Map<String, String> taskEngineDisablerProps = new HashMap<>();
            taskEngineDisablerProps.put("wrapper.java.additional.22=-Dignore.scheduler=false", "wrapper.java.additional.22=-Dignore.scheduler=true");
            System.setProperty("ignore.scheduler", "true");
            final ConfFileTaskContext taskEngineDisableContext = ConfFileTaskContext.builder().filePath(Paths.get("conf", SystemUtils.IS_OS_WINDOWS ? "wrapper.conf" : "wrapper_linux.conf").toString()).searchAndReplaceList(taskEngineDisablerProps).build();
            ConfFileTask.builder().taskContext(taskEngineDisableContext).build().executeTask();
            getLogger().log(Level.INFO,"[PC][LEADERELECTION] Node demoted successfully");
        } catch (Exception ex) {
            LOGGER.log(Level.INFO,"[PC][LEADERELECTION] Error while demoting node", ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }
}
