/*
 * Records a newly added controller node in the columnar metadata store after the entity framework
 * has added it. afterAdd takes a single node id and reloads that node from the controller node
 * service's config manager. It writes a node row with the node's IP and ColDB type, then creates a
 * grid named after the node and maps node and grid to controller 1. Both writes go through the
 * same ColDB controller meta adapter. The shared instance is chained after the default addition
 * handler by the config servlet and passed directly by the gRPC auto-register processor.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.controller.action;

import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColumnarService;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.reports.columnardb.ColDBAdminActions;
import com.zoho.reports.columnardb.ColDBAdminUtil;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

class ControllerAdditionHandler extends EntityAdditionHandler.DefaultHandler<Long, ControllerNode> {

    private static final Logger LOGGER = Logger.getLogger(ControllerAdditionHandler.class.getName());
    private static final ControllerAdditionHandler INSTANCE = new ControllerAdditionHandler();

    private ControllerAdditionHandler() { }

    public static ControllerAdditionHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public void afterAdd(Set<Long> idSet) throws Exception {

        // Each call stores exactly one node's metadata, so a set with more than one id is rejected
        // here.
        if(1 < idSet.size()) {
            throw new RuntimeException("");
        }

        // An empty set passes the size check above but fails here, because orElseThrow throws when
        // findAny finds nothing.
        Long nodeId = idSet.stream().findAny().orElseThrow(RuntimeException::new);
        ControllerNode controllerNode = ZAOPColumnarService.getInstance().getControllerNodeService()
                .getNodeConfigManager()
                .getOrThrow(nodeId);
        String controllerIp = controllerNode.getServerEntity().getIp();

        Adapter adapter = ColDBAdminUtil.getColDBControllerMetaAdapter();
        // The node row is written before the grid and mapping rows that reuse the same id.
        insertColDBMeta( controllerNode, controllerIp, adapter );
        insertDummyEntries(nodeId, adapter);

        LOGGER.log(Level.INFO, "Node details are added successfully in Database. Controller IP :: {0}", controllerIp);
    }

    @Override
    public void onFail(Exception e) throws Exception {
        // Rethrows so that a failure in the addition reaches the caller instead of being
        // swallowed.
        throw e;
    }

    private void insertColDBMeta(ControllerNode controllerNode, String controllerIp, Adapter adapter) throws Exception {
        // AddNewNode_OP is filled with the node id, the server IP and the ColDB type taken from
        // the controller node details.
        String query = SQLQueryAPI.getSQLString( "AddNewNode_OP", new Object[][]{
                {"NODE_ID", controllerNode.getId()},
                {"IP_ADDRESS", controllerIp},
                {"TYPE", controllerNode.getControllerNodeDetails().getColDBType()}
        } );

        SQLQueryAPI.executeUpdate( query, adapter );
    }

    /**
     * Adds a grid for the node and maps the node and grid to controller 1.
     */
    private void insertDummyEntries(Long nodeId, Adapter adapter) throws Exception {
        // The grid reuses the node id, so node 7 gets grid "Grid-7", and the mapping below becomes
        // controller 1, grid 7, node 7.
        String query = SQLQueryAPI.getSQLString("ColDBAddNewGrid_OP", new Object[][] {
                { "NODE_ID", nodeId },
                { "GRID_NAME", "Grid-" + nodeId }
        });
        SQLQueryAPI.executeUpdate(query, adapter);

        Object[][] data = new Object[][] {
                {"CONTROLLERID", 1L},
                {"GRIDID", nodeId},
                {"NODEID", nodeId}
        };
        String[] queryNames = new String[] {"ColDBSelectControllerMap", "ColDBAddControllerMap"};
        // The select and add query names are handed to the admin action together with the id
        // mapping; the third argument is passed as null.
        ColDBAdminActions.addNewControllerOrGridOrNodeMapping(data, queryNames, null);
    }

}
