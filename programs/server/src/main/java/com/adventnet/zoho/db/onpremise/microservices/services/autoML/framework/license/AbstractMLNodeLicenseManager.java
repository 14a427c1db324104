package com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.zoho.db.onpremise.microservices.MicroService;
import com.adventnet.zoho.db.onpremise.microservices.MicroServiceFactory;
import com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework.AutoMLApi;
import com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework.config.node.MLNode;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.common.component.controller.NodeController;
import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;
import com.zoho.onprem.fw.pc.core.components.license.AbstractLicenseManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractMLNodeLicenseManager extends AbstractLicenseManager<MLNode> {
    private static final Logger LOGGER = Logger.getLogger(AbstractMLNodeLicenseManager.class.getName());

    /**
     * @return License Entity Mapped Node Entity for the AutoML Entity
     */
    public EntityManager<Long, MLNode> getEntityManager() {
        // Nodes are read from the AutoML node config manager, so the status filters below match
        // only AutoML nodes.
        return AutoMLApi.INSTANCE().getNodeService().getNodeConfigManager();
    }

    /**
     * Stops the DSML service for the nodes that are in grace period.
     */

    public void downgradeViolatedNodes() throws Exception {
        // 0 is the EQUAL comparator
        Criteria nodeFilterCrit = new Criteria(Column.getColumn("PCNode", "NODE_STATUS"),
                NodeStatus.IN_GRACE_PERIOD.getStatusCode(), 0);

        // The service is stopped once per matching node. With no node in grace period, nothing is
        // stopped.
        getEntityManager().getAll(() -> nodeFilterCrit)
                .forEach(this::processDowngradeRequest);
    }

    /**
     * The node argument is not used. Every call acts on the one "dsml" service.
     */
    private void processDowngradeRequest(MLNode mlNode) {
        // Failures are logged, not rethrown, so one failing node does not stop the forEach over
        // the rest.
        try {
            MicroService microService = MicroServiceFactory.getMicroService("dsml");
            microService.stopService(null); // Stop the MLNode as it is in grace period
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while processing downgrade due to exception", e);
        }
    }

    /**
     * Starts the DSML service for the nodes that are in ACTIVE state.
     */
    public void upgradeViolatedNodes() throws Exception {
        // 0 is the EQUAL comparator
        Criteria nodeFilterCrit = new Criteria(Column.getColumn("PCNode", "NODE_STATUS"),
                NodeStatus.ACTIVE.getStatusCode(), 0);

        // The start runs once per ACTIVE node. With no ACTIVE node, nothing is started.
        getEntityManager().getAll(() -> nodeFilterCrit)
                .forEach(this::processUpgradeRequest);
    }

    private void processUpgradeRequest(MLNode mlNode) {
        try {
            MicroService microService = MicroServiceFactory.getMicroService("dsml");
            microService.startService(null); // Start the MLNode as it is moved to ACTIVE state
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while processing upgrade due to exception", e);
        }
    }

    public void performGracePeriodAction() throws Exception {
        // No grace period action for AutoML.
    }

    /**
     * For AutoML,
     * the NodeController is not applicable.
     *
     * @return NULL
     */
    protected NodeController<Boolean, MLNode> getNodeController() {
        // Callers of getNodeController must handle this null.
        return null;
    }

    /**
     * @return the server type ID for the AutoML node
     */
    protected Long getServerTypeId() {
        return AutoMLApi.SERVER_TYPE.getServerId();
    }

}
