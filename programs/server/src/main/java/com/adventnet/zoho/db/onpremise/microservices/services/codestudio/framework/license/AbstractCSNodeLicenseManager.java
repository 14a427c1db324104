/*
 * Base license manager for CSNode entities that links node license state to the codestudio
 * microservice. Nodes are read through the node config manager held by CSApi. Downgrading selects
 * nodes whose PCNode.NODE_STATUS carries the in-grace-period code and stops the service once for
 * each selected node. Upgrading selects active nodes and starts the service once for each of them.
 * A failed stop or start is logged rather than thrown, so the loop carries on.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.codestudio.framework.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.zoho.db.onpremise.microservices.MicroService;
import com.adventnet.zoho.db.onpremise.microservices.MicroServiceFactory;
import com.adventnet.zoho.db.onpremise.microservices.services.codestudio.framework.CSApi;
import com.adventnet.zoho.db.onpremise.microservices.services.codestudio.framework.config.node.CSNode;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.common.component.controller.NodeController;
import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;
import com.zoho.onprem.fw.pc.core.components.license.AbstractLicenseManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractCSNodeLicenseManager extends AbstractLicenseManager<CSNode> {
    private static final Logger LOGGER = Logger.getLogger(AbstractCSNodeLicenseManager.class.getName());

    public EntityManager<Long, CSNode> getEntityManager() {
        // Looked up through the CSApi singleton on every call rather than held in a field.
        return CSApi.INSTANCE().getNodeService().getNodeConfigManager();
    }

    public void downgradeViolatedNodes() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("PCNode", "NODE_STATUS"), NodeStatus.IN_GRACE_PERIOD.getStatusCode(), 0);

        // If no node matches, forEach does nothing and the service stays in its current state.
        getEntityManager().getAll(() -> criteria).forEach(this::processDowngradeRequest);
    }

    private void processDowngradeRequest(CSNode csNode) {
        try {
            // The service is looked up by the name codestudio on each call, so three matching
            // nodes lead to three stopService calls on the same service.
            MicroService microService = MicroServiceFactory.getMicroService("codestudio");
            microService.stopService(null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while processing downgrade due to exception", e);
        }
    }

    public void upgradeViolatedNodes() throws Exception {
        Criteria crit = new Criteria(Column.getColumn("PCNode", "NODE_STATUS"), NodeStatus.ACTIVE.getStatusCode(), 0);

        // Starting follows the same pattern as downgrading: one startService call for each active
        // node found.
        getEntityManager().getAll(() -> crit).forEach(this::processUpgradeRequest);
    }

    private void processUpgradeRequest(CSNode csNode) {
        try {
            MicroService microService = MicroServiceFactory.getMicroService("codestudio");
            microService.startService(null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while processing upgrade due to exception", e);
        }
    }

    public void performGracePeriodAction() throws Exception {

    }

    protected NodeController<Boolean, CSNode> getNodeController() {
        return null;
    }

    protected Long getServerTypeId() {
        // This is the same SERVER_TYPE that CSNode.getType returns, so the license scope and the
        // node type refer to one server type.
        return CSApi.SERVER_TYPE.getServerId();
    }
}
