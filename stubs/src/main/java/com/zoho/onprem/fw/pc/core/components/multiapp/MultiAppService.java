// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.multiapp;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;
import com.zoho.onprem.fw.pc.core.components.license.LicenseManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;
import com.zoho.onprem.fw.pc.deployment.RegisterNode;
import com.zoho.onprem.fw.pc.util.PCUtil;

import java.nio.file.Path;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The service of an application node. At start it registers the node (the default node on the
 * first start of the installation), lets the application check its deployment, stores the node's
 * web server port and build version, and cleans the node up when the licence manager has marked
 * it as deleted.
 */
public abstract class MultiAppService implements Service {

    private static final Logger LOGGER = Logger.getLogger(MultiAppService.class.getName());

    protected static final Path SERVER_HOME = PCUtil.getServerHome();

    /** The registration of the first node of a new installation. */
    protected abstract Optional<RegisterNode> registerDefaultNode();

    /** The registration of a node that joins an installation. */
    protected abstract Optional<RegisterNode> registerNode();

    public abstract void destroy() throws Exception;

    /** The node's work is done at start and destroy; the framework's create and stop have none to do. */
    public void create(DataObject serviceDO) {
    }

    public void stop() {
    }

    /** Checks that this node may start as deployed; may wait. */
    protected abstract void evaluateDeployment();

    protected abstract Optional<LicenseManager<PCAppNode>> getLicenseManager();

    /** Removes this node's files and stops it. */
    protected abstract void cleanupImpl();

    /** Loads the licence again after it changed. */
    protected abstract void reInitLicense();

    protected abstract Integer getWebServerPort();

    protected abstract String getBuildVersion();

    protected PCAppNodeService getNodeService() {
        return PCAppNodeService.INSTANCE();
    }

    protected Long getNodeId() {
        return PCAppDistribution.INSTANCE().getNodeId();
    }

    /** The node's details to store at start: its web server port (PORT) and build version (VERSION). */
    protected Optional<JSONObject> getModifiedNodeDetails() {
        JSONObject details = new JSONObject();
        details.put("PORT", getWebServerPort());
        details.put("VERSION", getBuildVersion());
        return Optional.of(details);
    }

    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Optional<RegisterNode> registration = PCUtil.isColdStart() ? registerDefaultNode() : registerNode();
        if (registration.isPresent()) {
            registration.get().register();
        }
        evaluateDeployment();
        Optional<JSONObject> details = getModifiedNodeDetails();
        PCAppNode node = getNodeService().getNodeConfigManager().getOrThrow(getNodeId());
        if (details.isPresent()) {
            JSONObject d = details.get();
            if (d.has("PORT") && node.getNodeConnDetails() != null) {
                node.getNodeConnDetails().setPort(d.getInt("PORT"));
            }
            if (d.has("VERSION")) {
                node.setVersion(d.getString("VERSION"));
            }
            node.setModifiedTime(System.currentTimeMillis());
            getNodeService().getNodeConfigManager().update(node);
        }
        Optional<LicenseManager<PCAppNode>> licenseManager = getLicenseManager();
        if (licenseManager.isPresent()) {
            licenseManager.get().performGracePeriodAction();
            if (getNodeService().getNodeConfigManager().getOrThrow(getNodeId()).getNodeStatus() == NodeStatus.MARKED_AS_DELETED) {
                LOGGER.log(Level.INFO, "[PC] This node is marked as deleted by the licence; cleaning it up");
                cleanupImpl();
            }
        }
    }
}
