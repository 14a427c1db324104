/*
 * Supplies the deletion callbacks for a controller node. Before the node is removed, beforeDelete
 * checks that exactly one node is being deleted and clears its rows from the ColDB controller
 * metadata store through named SQL queries. Controller-map and grid rows go first, then the node
 * row, its properties and, when present, its ColDB instance row. Failures are rethrown to the
 * caller of the deletion.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.controller.action;

import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.entity.handler.EntityDeletionHandler;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.reports.columnardb.ColDBAdminUtil;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for all actions related to deleting the controller
 */
class ControllerDeletionHandler extends EntityDeletionHandler.DefaultHandler<Long, ControllerNode> {
    private static final Logger LOGGER = Logger.getLogger(ControllerDeletionHandler.class.getName());
    /**
     * Fixed CONTROLLERID value used when deleting the node's controller-map rows.
     */
    private static final long DEFAULT_CONTROLLER_ID = 1L;
    private static final ControllerDeletionHandler INSTANCE = new ControllerDeletionHandler();

    private ControllerDeletionHandler () {
    }

    public static ControllerDeletionHandler getInstance() {
        return INSTANCE;
    }


    @Override
    public void beforeDelete(ThrowableSupplier<Collection<ControllerNode>> entitiesSupplier) throws Exception {
        Collection<ControllerNode> controllerNodes = entitiesSupplier.get();
        // More than one node throws an exception with an empty message, and an empty collection
        // throws from orElseThrow below, so exactly one node gets through.
        if (1 < controllerNodes.size()) {
            throw new RuntimeException("");
        }
        ControllerNode deletedNode = controllerNodes.stream().findAny().orElseThrow(RuntimeException::new);
        Adapter adapter = ColDBAdminUtil.getColDBControllerMetaAdapter();

        deleteDummyEntries(deletedNode, adapter);
        deleteColDBMeta(deletedNode, adapter);
        LOGGER.log(Level.INFO, "Node details are deleted successfully from database. Node ID :: {0}", deletedNode.getId());

    }

    @Override
    public void onFail(Exception exception) throws Exception {
        // Rethrowing lets a failed deletion surface to whoever started it rather than stopping
        // here.
        throw exception;
    }

    /**
     * Delete the controller map and grid entries of the node
     */
    private void deleteDummyEntries (ControllerNode deletedNode, Adapter adapter) throws Exception {
        long nodeId = deletedNode.getId();
        // The node id fills both GRIDID and NODEID; for node 7 the map rows matched are controller
        // 1, grid 7, node 7.
        Object[][] data = {
                {"CONTROLLERID", DEFAULT_CONTROLLER_ID},
                {"GRIDID", nodeId},
                {"NODEID", nodeId}
        };
        String query = SQLQueryAPI.getSQLString("ColDBDeleteControllerMapDetails", data);
        SQLQueryAPI.executeUpdate(query, adapter);

        query = SQLQueryAPI.getSQLString("ColDDeleteGrid_OP", new Object [][] {{"NODE_ID", nodeId}});
        SQLQueryAPI.executeUpdate(query, adapter);
    }

    private void deleteColDBMeta (ControllerNode deletedNode, Adapter adapter) throws Exception {
        String query = SQLQueryAPI.getSQLString("DeleteColDBNodeByNodeId", new Object [][] {{"NODE_ID", deletedNode.getId()}});
        SQLQueryAPI.executeUpdate(query, adapter);

        query = SQLQueryAPI.getSQLString("DeleteColDBPropsByNodeId", new Object [][] {{"NODE_ID", deletedNode.getId()}});
        SQLQueryAPI.executeUpdate(query, adapter);

        long instanceId = deletedNode.getControllerNodeDetails().getColDBConnectionDetails().getInstanceId();
        // The instance row is deleted only for a positive instance id; with 0 or less it is
        // skipped and the success line is not logged.
        if (0 < instanceId) {
            query = SQLQueryAPI.getSQLString("DeleteColDBInstance", new Object[][]{{"INSTANCE_ID", instanceId}});
            SQLQueryAPI.executeUpdate(query, adapter);
            LOGGER.log(Level.INFO, "Deleted ColDB Metadata successfully");
        }
    }
}
