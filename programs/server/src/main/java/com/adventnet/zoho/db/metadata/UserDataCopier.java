package com.adventnet.zoho.db.metadata;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Copies the rows of a database's tables along with its metadata: each table is exported to a
 * file while the source ids still hold, and the rows are loaded into the copied table once its
 * ids are known. Row ids (__ZDBID) are copied as they are.
 */
public class UserDataCopier {
    private static final Logger LOGGER = Logger.getLogger(UserDataCopier.class.getName());

    /** The first unique number of the copied tables' rows. */
    public Long userStartId = 0L;

    /** Each copied table's object id with its export: [0] the file, [1] the view columns, [2] the table's current unique number. */
    public Map<Long, Object[]> newIdFilesMap = new HashMap<Long, Object[]>();

    /** The columns that lookups refer to; their tables are filled first. */
    private final List<Long> referredCols;

    private final boolean cpQueryTblData;

    public UserDataCopier(List<Long> referredCols, boolean cpQueryTblData, boolean flag2, boolean flag3) {
        this.referredCols = referredCols;
        this.cpQueryTblData = cpQueryTblData;
    }

    /**
     * Writes the rows of the table of the object to a temporary file. A column row is
     * {column name, column id}, the id read from a name C_id and null otherwise. Query tables are
     * left out unless their data is copied. Other column names are quoted, as the table spells them.
     */
    public void exportViewForCopy(Long id, ZDBRequest request) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(id, request);
        if (!cpQueryTblData && vc.getViewType() == ZDBMetaDataConstants.TYPE_QUERYTABLE) {
            return;
        }
        String tableName = (String) vc.viewDet[0];
        File file = File.createTempFile("copy_" + id + "_", ".dat"); // No I18N
        file.deleteOnExit();
        List<Object[]> viewCols = new ArrayList<Object[]>();
        long maxRowId = userStartId;
        try (Connection con = new RptSQLAdapter(id).getConnection();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM " + tableName); // No I18N
             ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            ResultSetMetaData md = rs.getMetaData();
            int rowIdIdx = -1;
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String colName = md.getColumnName(i);
                Long colId = colName.toUpperCase().matches("C_[0-9]+") ? Long.valueOf(colName.substring(2)) : null;
                viewCols.add(new Object[] {colId == null ? '"' + colName + '"' : colName, colId});
                if ("__ZDBID".equalsIgnoreCase(colName)) { // No I18N
                    rowIdIdx = i;
                }
            }
            while (rs.next()) {
                Object[] row = new Object[viewCols.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                if (rowIdIdx > 0 && row[rowIdIdx - 1] != null) {
                    maxRowId = Math.max(maxRowId, ((Number) row[rowIdIdx - 1]).longValue());
                }
                out.writeObject(row);
            }
        }
        newIdFilesMap.put(id, new Object[] {file, viewCols, maxRowId});
    }

    /** The rows one exported file of a database copy holds at most; the setting copydb.file.row.limit. */
    public static Long getFileRowLimitForCopyDB() {
        return AppResources.getLong("copydb.file.row.limit", 500000L);
    }

    /**
     * Moves the exports to the copied objects and columns: object ids through the ZDBDBObject
     * entries of the id map, column names C_id through its ColumnDetails entries. Ids without an
     * entry stay as they are.
     */
    public void updateFileMapping(Map<String,Object> map) {
        Map<Long, Object[]> mapped = new HashMap<Long, Object[]>();
        for (Map.Entry<Long, Object[]> entry : newIdFilesMap.entrySet()) {
            Object newObjId = map.get("ZDBDBObject_" + entry.getKey()); // No I18N
            @SuppressWarnings("unchecked")
            List<Object[]> viewCols = (List<Object[]>) entry.getValue()[1];
            for (Object[] viewCol : viewCols) {
                Object newColId = viewCol[1] == null ? null : map.get("ColumnDetails_" + viewCol[1]); // No I18N
                if (newColId != null) {
                    viewCol[0] = "C_" + newColId; // No I18N
                }
            }
            mapped.put(newObjId != null ? (Long) newObjId : entry.getKey(), entry.getValue());
        }
        newIdFilesMap = mapped;
    }

    /**
     * Loads the exported rows into the copied tables of the data object, the tables holding
     * columns that lookups refer to first. Query tables (their table ids in qrSet) are left out:
     * their rows come from their queries. Each file is deleted once loaded.
     */
    public void populateTableData(WritableDataObject dao, Map<String,Object> idMap, ZDBRequest req, HashSet qrSet) throws Exception {
        Set<Long> parentCols = new HashSet<Long>();
        if (referredCols != null) {
            for (Long colId : referredCols) {
                Object newColId = idMap.get("ColumnDetails_" + colId); // No I18N
                parentCols.add(newColId != null ? (Long) newColId : colId);
            }
        }
        List<Row> parents = new ArrayList<Row>();
        List<Row> others = new ArrayList<Row>();
        Iterator<?> tables = dao.getRows("ZDBTable");
        while (tables.hasNext()) {
            Row table = (Row) tables.next();
            Object[] expFileDet = newIdFilesMap.get((Long) table.get(2));
            if (expFileDet == null || qrSet.contains(table.get(1))) {
                continue;
            }
            boolean isParent = false;
            for (Object[] viewCol : castCols(expFileDet[1])) {
                String name = ((String) viewCol[0]).toUpperCase();
                isParent |= name.matches("C_[0-9]+") && parentCols.contains(Long.valueOf(name.substring(2)));
            }
            (isParent ? parents : others).add(table);
        }
        parents.addAll(others);
        for (Row table : parents) {
            Long objId = (Long) table.get(2);
            String tableName = (String) dao.getRow("TableDetails", table).get(3); // No I18N
            int rows = loadRows(objId, tableName, newIdFilesMap.get(objId));
            LOGGER.log(Level.INFO, "Copied {0} rows into {1}", new Object[] {rows, tableName});
        }
    }

    private static int loadRows(Long objId, String tableName, Object[] expFileDet) throws Exception {
        List<Object[]> viewCols = castCols(expFileDet[1]);
        File file = (File) expFileDet[0];
        StringBuilder cols = new StringBuilder();
        StringBuilder params = new StringBuilder();
        for (Object[] viewCol : viewCols) {
            cols.append(cols.length() > 0 ? "," : "").append(viewCol[0]);
            params.append(params.length() > 0 ? ",?" : "?");
        }
        int count = 0;
        try (Connection con = new RptSQLAdapter(objId).getConnection();
             PreparedStatement ps = con.prepareStatement("INSERT INTO " + tableName + " (" + cols + ") VALUES (" + params + ")"); // No I18N
             ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            while (true) {
                Object[] row;
                try {
                    row = (Object[]) in.readObject();
                } catch (EOFException end) {
                    break;
                }
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i]);
                }
                ps.addBatch();
                if (++count % 1000 == 0) {
                    ps.executeBatch();
                }
            }
            ps.executeBatch();
        }
        file.delete();
        return count;
    }

    @SuppressWarnings("unchecked")
    private static List<Object[]> castCols(Object viewCols) {
        return (List<Object[]>) viewCols;
    }
}
