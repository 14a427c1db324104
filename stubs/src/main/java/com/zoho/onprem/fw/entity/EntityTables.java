// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.entity;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.onprem.fw.controller.node.config.ColDBConnectionDetails;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.controller.node.config.ControllerNodeDetails;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.common.component.config.entity.PCNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeDetails;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import java.util.*;

/**
 * Where the node store keeps the distribution's servers and its application, database and controller nodes: a server is a row of
 * its table (PCServerTable), a node a row of PCNode (its type in ENTITY_CLASS, as the node types share the table), each with its
 * column fields; a node's server and port are a row of PCNodeConnectionDetails, an application node's details a row of
 * PCAppNodeDetails, a controller's rows of ControllerNodeDetails and ColDBConnectionDetails, a database node's role a row of
 * PCDBNodeDetails. An entity read back has the values of those columns.
 */
final class EntityTables {

    private static final String[] NODE_DETAILS = {"PCNodeConnectionDetails", "PCAppNodeDetails", "ControllerNodeDetails", "ColDBConnectionDetails", "PCDBNodeDetails"};
    private static final List<Class<?>> KEPT = Arrays.asList(ServerEntity.class, PCAppNode.class, DBNode.class, ControllerNode.class);

    private EntityTables() {
    }

    static boolean isKept(Class<?> type) {
        return KEPT.contains(type);
    }

    private static Criteria byId(Class<?> type, Object id) {
        return new Criteria(Column.getColumn(EntityMeta.tableName(type), EntityMeta.columnName(EntityMeta.idField(type))), id, 0);
    }

    private static Row detail(String table, Object nodeId) {
        Row row = new Row(table);
        row.set("NODE_ID", nodeId);
        return row;
    }

    static void write(Object entity, Object id) throws DataAccessException {
        delete(entity.getClass(), id);
        DataObject data = DataAccess.constructDataObject();
        Row row = new Row(EntityMeta.tableName(entity.getClass()));
        for (java.lang.reflect.Field f : EntityMeta.columnFields(entity.getClass())) {
            row.set(EntityMeta.columnName(f), EntityMeta.read(f, entity));
        }
        data.addRow(row);
        if (entity instanceof PCNode) {
            row.set("ENTITY_CLASS", entity.getClass().getName());
            NodeConnectionDetails connection = ((PCNode) entity).getNodeConnDetails();
            if (connection != null) {
                Row server = detail("PCNodeConnectionDetails", id);
                server.set("SERVER_ID", connection.getServerId());
                server.set("PORT", connection.getPort());
                data.addRow(server);
            }
        }
        PCAppNodeDetails app = entity instanceof PCAppNode ? ((PCAppNode) entity).getPcAppNodeDetails() : null;
        if (app != null) {
            Row details = detail("PCAppNodeDetails", id);
            details.set("SERVER_ID", app.getServerID());
            details.set("APP_ROLE", app.getAppRole());
            details.set("INSTALL_PATH", app.getInstallPath());
            details.set("DEPLOYMENT_TYPE", app.getDeploymentType());
            data.addRow(details);
        }
        ControllerNodeDetails controller = entity instanceof ControllerNode ? ((ControllerNode) entity).getControllerNodeDetails() : null;
        if (controller != null) {
            Row details = detail("ControllerNodeDetails", id);
            details.set("IS_BUNDLED", controller.isBundled());
            details.set("CONTROLLER_TYPE", controller.getControllerType() == null ? null : controller.getControllerType().getType());
            data.addRow(details);
            if (controller.getColDBConnectionDetails() != null) {
                Row colDB = detail("ColDBConnectionDetails", id);
                colDB.set("SERVER_ID", controller.getColDBConnectionDetails().getServerId());
                data.addRow(colDB);
            }
        }
        if (entity instanceof DBNode) {
            Row role = detail("PCDBNodeDetails", id);
            role.set("DB_ROLE", ((DBNode) entity).getRole());
            data.addRow(role);
        }
        DataAccess.add(data);
    }

    static void delete(Class<?> type, Object id) throws DataAccessException {
        DataAccess.delete(byId(type, id));
        if (PCNode.class.isAssignableFrom(type)) {
            for (String table : NODE_DETAILS) {
                DataAccess.delete(new Criteria(Column.getColumn(table, "NODE_ID"), id, 0));
            }
        }
    }

    /** The entities of the type that the tables hold. */
    static <E> List<E> read(Class<E> type) throws Exception {
        String table = EntityMeta.tableName(type);
        Criteria ofType = PCNode.class.isAssignableFrom(type) ? new Criteria(Column.getColumn(table, "ENTITY_CLASS"), type.getName(), 0) : null;
        List<E> found = new ArrayList<>();
        Iterator<Row> rows = DataAccess.get(table, ofType).getRows(table);
        while (rows.hasNext()) {
            Row row = rows.next();
            Object builder = type.getMethod("builder").invoke(null);
            java.lang.reflect.Method build = builder.getClass().getMethod("build");
            build.setAccessible(true);
            E entity = type.cast(build.invoke(builder));
            for (java.lang.reflect.Field f : EntityMeta.columnFields(type)) {
                Object value = row.get(EntityMeta.columnName(f));
                if (value != null) {
                    EntityMeta.write(f, entity, value);
                }
            }
            if (entity instanceof PCNode) {
                readDetails((PCNode) entity);
            }
            found.add(entity);
        }
        return found;
    }

    private static Row detailRow(String table, Long nodeId) throws DataAccessException {
        return DataAccess.get(table, new Criteria(Column.getColumn(table, "NODE_ID"), nodeId, 0)).getRow(table);
    }

    private static void readDetails(PCNode node) throws DataAccessException {
        Row server = detailRow("PCNodeConnectionDetails", node.getId());
        if (server != null) {
            node.setNodeConnDetails(NodeConnectionDetails.builder().serverId(server.getLong("SERVER_ID")).port(server.getInt("PORT")).build());
        }
        Row app = node instanceof PCAppNode ? detailRow("PCAppNodeDetails", node.getId()) : null;
        if (app != null) {
            ((PCAppNode) node).setPcAppNodeDetails(PCAppNodeDetails.builder().serverID(app.getLong("SERVER_ID")).appRole(app.getInt("APP_ROLE"))
                    .installPath(app.getString("INSTALL_PATH")).deploymentType(app.getInt("DEPLOYMENT_TYPE")).build());
        }
        Row controller = node instanceof ControllerNode ? detailRow("ControllerNodeDetails", node.getId()) : null;
        if (controller != null) {
            Row colDB = detailRow("ColDBConnectionDetails", node.getId());
            ((ControllerNode) node).setControllerNodeDetails(ControllerNodeDetails.builder().isBundled(Boolean.TRUE.equals(controller.get("IS_BUNDLED")))
                    .controllerType(controller.getInt("CONTROLLER_TYPE"))
                    .colDBConnectionDetails(colDB == null ? null : ColDBConnectionDetails.builder().serverId(colDB.getLong("SERVER_ID")).build()).build());
        }
        Row role = node instanceof DBNode ? detailRow("PCDBNodeDetails", node.getId()) : null;
        if (role != null) {
            ((DBNode) node).setRole(role.getInt("DB_ROLE"));
        }
    }
}
