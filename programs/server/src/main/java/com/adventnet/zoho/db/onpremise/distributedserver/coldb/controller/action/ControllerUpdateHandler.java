/*
 * Supplies the update callbacks for a controller node. beforeUpdate writes the node's IP, active
 * flag and ColDB type into the ColDB controller metadata store. afterUpdate marks every namespace
 * associated with the node as having modified DB config. Only one node per update is accepted, and
 * failures are rethrown.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.controller.action;

import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColumnarService;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.reports.columnardb.ColDBAdminUtil;

import java.util.Collection;
import java.util.Set;

class ControllerUpdateHandler extends EntityUpdateHandler.DefaultHandler<Long, ControllerNode> {

    private static final ControllerUpdateHandler INSTANCE = new ControllerUpdateHandler();

    private ControllerUpdateHandler () {
    }

    public static ControllerUpdateHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public void beforeUpdate(ThrowableSupplier<Collection<ControllerNode>> entitiesSupplier) throws Exception {
        Collection<ControllerNode> controllerNodes = entitiesSupplier.get();
        // Same single-node rule as deletion: two or more nodes throw, and an empty collection
        // throws from orElseThrow.
        if (1 < controllerNodes.size()) {
            throw new RuntimeException("");
        }
        ControllerNode updatedNode = controllerNodes.stream().findAny().orElseThrow(RuntimeException::new);
        boolean isBundledController = updatedNode.getControllerNodeDetails().isBundled();

        // A bundled controller is recorded with the loopback address; any other uses its server
        // entity's IP.
        String controllerIp = isBundledController ? "127.0.0.1" : updatedNode.getServerEntity().getIp();
        Adapter adapter = ColDBAdminUtil.getColDBControllerMetaAdapter();
        String sqlString = SQLQueryAPI.getSQLString("UpdateColDBNode_OP", new Object[][] {
                {"CONTROLLER_IP", controllerIp},
                {"STATUS", updatedNode.isActive() ? 1 : 0},
                {"TYPE", updatedNode.getControllerNodeDetails().getColDBType()},
                {"NODE_ID", updatedNode.getId()}
        });
        SQLQueryAPI.executeUpdate(sqlString, adapter);
    }

    @Override
    public void afterUpdate(Set<Long> updatedIds) throws Exception {
        // Uses one id only; an empty set throws NoSuchElementException.
        Long nodeId = updatedIds.stream().findFirst().orElseThrow();
        Collection<Long> dbIds = ZAOPColumnarService.getInstance().getColDBNamespaceSettings().getAssociatedNamespaceIdsByNodeId(nodeId);
        // Skipped when the node has no associated namespaces, so no cache flag is set.
        if (!dbIds.isEmpty()) {
            ZDBCacheAPI.setDBConfigModified(dbIds.toArray(new Long[0]));
        }
    }

    @Override
    public void onFail(Exception exception) throws Exception {
        throw exception;
    }
}
