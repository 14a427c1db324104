/*
 * Removes controller nodes whose PCNode status matches the DELETED code. It gathers their ids
 * through the inherited entity manager and releases the workspaces mapped to them through
 * ControllerLicenseManager. It then deletes them with the inherited deleteAndGetResp. A single
 * shared instance is exposed through getInstance.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.controller.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.license.ControllerLicenseManager;
import com.zoho.onprem.fw.pc.common.component.config.HealthCheckableNode;
import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;

import java.util.Set;
import java.util.stream.Collectors;

public class ControllerConfigActionAPI extends ControllerConfigAction {
    private static final ControllerConfigActionAPI INSTANCE = new ControllerConfigActionAPI();

    public ControllerConfigActionAPI () { }

    public static ControllerConfigActionAPI getInstance () {
        return INSTANCE;
    }

    public void unmapDeletedNodes() throws Exception {
        Criteria deleteCriteria = new Criteria(Column.getColumn("PCNode", "NODE_STATUS"), NodeStatus.DELETED.getStatusCode(), 0);
        Set<Long> nodeIds = entityManager()
                .getAll(() -> deleteCriteria)
                .stream()
                .map(HealthCheckableNode::getId)
                .collect(Collectors.toSet());
        // Runs before the delete and also receives an empty set, where it only logs. If it throws,
        // the delete below is never reached.
        ControllerLicenseManager.getInstance().deAssociateWorkspaces(nodeIds);
        if (!nodeIds.isEmpty()) {
            deleteAndGetResp(nodeIds);
        }
    }
}
