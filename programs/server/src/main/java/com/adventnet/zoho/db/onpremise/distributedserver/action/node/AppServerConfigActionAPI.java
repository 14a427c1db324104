/*
 * Exposes the app-server action as a shared instance for cleanup code outside a request. One path
 * collects the ids of every node whose status is DELETED and passes them to the inherited delete
 * flow. The other delegates standby-server removal to the HA cleanup utility.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.action.node;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.zoho.db.onpremise.ha.OPHAResourceCleanupUtil;
import com.zoho.onprem.fw.pc.common.component.config.HealthCheckableNode;
import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;

import java.util.Set;
import java.util.stream.Collectors;

public class AppServerConfigActionAPI extends AppServerConfigAction {
    private static final AppServerConfigActionAPI INSTANCE = new AppServerConfigActionAPI();

    public AppServerConfigActionAPI() {
    }

    public static AppServerConfigActionAPI getInstance() {
        return INSTANCE;
    }

    public void unMapDeletedNodes() throws Exception {
        // comparator 0: equal
        Criteria deleteCriteria = new Criteria(Column.getColumn("PCNode", "NODE_STATUS"),NodeStatus.DELETED.getStatusCode(), 0);
        // Ids are collected into a set, so duplicates from the query collapse, and an empty set
        // skips the delete call.
        Set<Long> nodeIds = this.entityManager().getAll(() -> deleteCriteria).stream().map(HealthCheckableNode::getId).collect(Collectors.toSet());
        if(!nodeIds.isEmpty()){
            deleteAndGetResp(nodeIds);
        }
    }

    public void unMapDeleteHANode() throws Exception {
       // The false argument is passed to deleteStandbyServer unchanged.
       OPHAResourceCleanupUtil.deleteStandbyServer(false);
    }
}
