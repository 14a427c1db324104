package com.adventnet.zoho.db.nlp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.ZRConnectorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gives the columns of a connector's workspace the synonyms (ZDBColumn column 21) that the same
 * columns have in the connector's template workspace, matched by table and column name.
 */
public class ZANLPPropMigrationUtil {
    private static final Logger LOGGER = Logger.getLogger(ZANLPPropMigrationUtil.class.getName());

    /** For every connector of the workspace; synonyms a column already has stay. False when no connector fills it. */
    public static boolean updateSynonymsForDatabaseFromTemplate(Long dbId, ZDBRequest request) throws Exception {
        return updateSynonymsForDatabaseFromTemplate(dbId, request, false, null);
    }

    /**
     * For the connector of the service (null for all); with replaceExisting a template's synonyms
     * also replace those a column has. False when no such connector fills the workspace.
     */
    public static boolean updateSynonymsForDatabaseFromTemplate(Long dbId, ZDBRequest request, boolean replaceExisting, String service) throws Exception {
        boolean connectorFound = false;
        for (Object[] conn : ConnectorUtil.getConnectorDetsForDB(dbId, new Integer[] {ConnectorConstants.CONN_NOT_DELETED})) {
            String connService = (String) conn[1];
            if (service != null && !service.equals(connService)) {
                continue;
            }
            connectorFound = true;
            ConnectorService connectorService = ConnectorService.getByService(connService);
            long templateId = connectorService == null ? -1 : ZRConnectorFactory.getConnectorCommonInfo(connectorService.getGroup()).getTemplateId(connService);
            if (templateId < 0) {
                LOGGER.log(Level.INFO, "No template workspace for the connector {0} of the workspace {1}", new Object[] {connService, dbId});
                continue;
            }
            Map<String, Long> templateTables = ConnectorUtil.getTableDisplayNameAndObjId(templateId);
            for (Map.Entry<String, Long> table : ConnectorUtil.getTableDisplayNameAndObjId(dbId).entrySet()) {
                Long templateTableId = templateTables.get(table.getKey());
                if (templateTableId != null) {
                    copySynonyms(templateTableId, table.getValue(), replaceExisting);
                }
            }
        }
        return connectorFound;
    }

    private static void copySynonyms(Long templateTableId, Long tableId, boolean replaceExisting) throws Exception {
        Map<String, Object> templateSynonyms = new HashMap<>();
        DataObject templateColumns = getColumns(templateTableId);
        Map<Long, String> templateNames = getColumnNames(templateColumns);
        Iterator<Row> rows = templateColumns.getRows("ZDBColumn");
        while (rows.hasNext()) {
            Row row = rows.next();
            if (row.get(21) != null) {
                templateSynonyms.put(templateNames.get(((Number) row.get("ID")).longValue()), row.get(21));
            }
        }
        if (templateSynonyms.isEmpty()) {
            return;
        }
        DataObject columns = getColumns(tableId);
        Map<Long, String> names = getColumnNames(columns);
        boolean changed = false;
        rows = columns.getRows("ZDBColumn");
        while (rows.hasNext()) {
            Row row = rows.next();
            Object synonyms = templateSynonyms.get(names.get(((Number) row.get("ID")).longValue()));
            if (synonyms != null && (replaceExisting || row.get(21) == null)) {
                row.set(21, synonyms);
                columns.updateRow(row);
                changed = true;
            }
        }
        if (changed) {
            DataAccess.update(columns);
        }
    }

    private static DataObject getColumns(Long tableObjId) throws Exception {
        return DataAccess.get("ZDBColumn", new Criteria(new Column("ZDBColumn", "PARENTVIEWID"), tableObjId, QueryConstants.EQUAL));
    }

    /** Column id to name (ColumnDetails) for the columns of the data object. */
    private static Map<Long, String> getColumnNames(DataObject columns) throws Exception {
        Map<Long, String> names = new HashMap<>();
        List<Object> ids = new ArrayList<>();
        Iterator<Row> rows = columns.getRows("ZDBColumn");
        while (rows.hasNext()) {
            ids.add(rows.next().get("ID"));
        }
        if (ids.isEmpty()) {
            return names;
        }
        Iterator<Row> details = DataAccess.get("ColumnDetails", new Criteria(new Column("ColumnDetails", "COLUMN_ID"), ids.toArray(), QueryConstants.IN)).getRows("ColumnDetails");
        while (details.hasNext()) {
            Row detail = details.next();
            names.put(((Number) detail.get("COLUMN_ID")).longValue(), (String) detail.get("COLUMN_NAME"));
        }
        return names;
    }
}
