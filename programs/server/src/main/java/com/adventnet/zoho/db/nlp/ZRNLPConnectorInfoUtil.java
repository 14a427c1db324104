package com.adventnet.zoho.db.nlp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The connectors that fill a workspace, as the natural-language engine knows them: each
 * connector's modules and, by the connector's own field name, the column that holds the field.
 */
public class ZRNLPConnectorInfoUtil {

    /**
     * Connector (service) to module to field name to the column's ids. The ids are made as the
     * caller's kind of IDHolder (the engine's subclass serves both).
     */
    @SuppressWarnings("unchecked")
    public static <T extends IDHolder> HashMap<String, HashMap<String, HashMap<String, T>>> getDBIntegratedDefaultColumnNameVSID(Long dbId, HttpServletRequest hsr) throws Exception {
        HashMap<String, HashMap<String, HashMap<String, T>>> connectorInfo = new HashMap<>();
        Map<Long, String> connIdVsService = new HashMap<>();
        for (Object[] conn : ConnectorUtil.getConnectorDetsForDB(dbId, new Integer[] {ConnectorConstants.CONN_NOT_DELETED})) {
            connIdVsService.put(((Number) conn[0]).longValue(), (String) conn[1]);
        }
        if (connIdVsService.isEmpty()) {
            return connectorInfo;
        }
        ZDBRequest request = new ZDBRequestHttpImpl(hsr);
        ZRGraphModel graphModel = ZDBCacheAPI.getDBConfig(dbId, request).getGraphModel();

        // Module table (object id) to its connector and module name.
        Map<Long, String[]> tableVsModule = new HashMap<>();
        Iterator<Row> modules = DataAccess.get("ConnectorModuleInfo", new Criteria(new Column("ConnectorModuleInfo", "CONNDBINFOID"), connIdVsService.keySet().toArray(), QueryConstants.IN)).getRows("ConnectorModuleInfo");
        while (modules.hasNext()) {
            Row module = modules.next();
            String service = connIdVsService.get(((Number) module.get("CONNDBINFOID")).longValue());
            tableVsModule.put(((Number) module.get("OBJID")).longValue(), new String[] {service, (String) module.get("MODULEIDENTIFIER")});
        }
        if (tableVsModule.isEmpty()) {
            return connectorInfo;
        }

        Map<Long, Long> columnVsTable = new HashMap<>();
        Iterator<Row> columns = DataAccess.get("ZDBColumn", new Criteria(new Column("ZDBColumn", "PARENTVIEWID"), tableVsModule.keySet().toArray(), QueryConstants.IN)).getRows("ZDBColumn");
        while (columns.hasNext()) {
            Row column = columns.next();
            columnVsTable.put(((Number) column.get("ID")).longValue(), ((Number) column.get("PARENTVIEWID")).longValue());
        }
        if (columnVsTable.isEmpty()) {
            return connectorInfo;
        }

        Iterator<Row> fields = DataAccess.get("ConnColDetails", new Criteria(new Column("ConnColDetails", "COLUMNID"), columnVsTable.keySet().toArray(), QueryConstants.IN)).getRows("ConnColDetails");
        while (fields.hasNext()) {
            Row field = fields.next();
            Long columnId = ((Number) field.get("COLUMNID")).longValue();
            Long tableObjId = columnVsTable.get(columnId);
            Long tableId = ZRGraphUtil.getTableIdByTableObjId(graphModel, tableObjId);
            if (tableId == null) {
                continue;
            }
            Integer clusterId = ZRGraphUtil.getClusterIdByTableId(graphModel, tableId);
            String[] module = tableVsModule.get(tableObjId);
            T ids = (T) new com.zoho.nlp.finder.idholder.dbmeta.IDHolder(clusterId == null ? null : clusterId.longValue(), tableId, columnId);
            connectorInfo.computeIfAbsent(module[0], k -> new HashMap<>()).computeIfAbsent(module[1], k -> new HashMap<>()).put((String) field.get("FIELDNAME"), ids);
        }
        return connectorInfo;
    }

    /** The connector that fills the table, or null for a table of no connector. */
    public static String getConnectorName(IDHolder table, HashMap<String, ? extends HashMap<String, ? extends HashMap<String, ? extends IDHolder>>> connectorInfo) {
        for (Map.Entry<String, ? extends HashMap<String, ? extends HashMap<String, ? extends IDHolder>>> connector : connectorInfo.entrySet()) {
            for (HashMap<String, ? extends IDHolder> columns : connector.getValue().values()) {
                for (IDHolder column : columns.values()) {
                    if (column.getTableID().equals(table.getTableID())) {
                        return connector.getKey();
                    }
                }
            }
        }
        return null;
    }
}
