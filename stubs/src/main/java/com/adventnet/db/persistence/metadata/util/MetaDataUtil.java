// Stand-in for the maker's persistence library: table definitions read from the database's own catalogue (JDBC DatabaseMetaData), cached by name.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil {
    private static final Map<String, TableDefinition> CACHE = new ConcurrentHashMap<>();

    /** The table's definition, or null when the database has no such table. */
    public static TableDefinition getTableDefinitionByName(String tableName) {
        if (tableName == null) {
            return null;
        }
        String name = tableName.toLowerCase(java.util.Locale.ROOT);
        TableDefinition td = CACHE.get(name);
        if (td == null) {
            try (Connection con = RelationalAPI.getInstance().getConnection()) {
                td = read(con.getMetaData(), con.getSchema(), name);
            } catch (SQLException e) {
                throw new IllegalStateException("Cannot read the definition of table " + tableName, e);
            }
            if (td != null) {
                CACHE.put(name, td);
            }
        }
        return td;
    }

    /** The foreign keys of other tables that refer to this one. */
    public static List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName) throws SQLException {
        tableName = tableName.toLowerCase(java.util.Locale.ROOT);
        List<String> slaves = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
             ResultSet rs = con.getMetaData().getExportedKeys(null, con.getSchema(), tableName)) {
            while (rs.next()) {
                if (tableName.equals(rs.getString("PKTABLE_NAME")) && !slaves.contains(rs.getString("FKTABLE_NAME"))) {
                    slaves.add(rs.getString("FKTABLE_NAME"));
                }
            }
        }
        List<ForeignKeyDefinition> keys = new ArrayList<>();
        for (String slave : slaves) {
            for (ForeignKeyDefinition fk : getTableDefinitionByName(slave).getForeignKeyList()) {
                if (tableName.equals(fk.getMasterTableName())) {
                    keys.add(fk);
                }
            }
        }
        return keys;
    }

    /** Nothing to load: here the definitions come from the database's catalogue, where the schema scripts put them. */
    public static void addDataDictionaryConfiguration(com.adventnet.db.persistence.metadata.DataDictionary dataDictionary) {
    }

    /** Checks that a definition can be created: a name, at least one column, each named and typed once, and key columns among them. */
    public static void validateTableDefinition(TableDefinition td) {
        if (td.getTableName() == null || td.getTableName().isEmpty() || td.columnCount() == 0) {
            throw new IllegalArgumentException("A table needs a name and columns: " + td);
        }
        java.util.Set<String> names = new java.util.HashSet<>();
        for (ColumnDefinition cd : td.getColumnList()) {
            if (cd.getColumnName() == null || cd.getDataType() == null || !names.add(cd.getColumnName())) {
                throw new IllegalArgumentException("Column without name or type, or named twice, in " + td.getTableName() + ": " + cd);
            }
        }
        if (td.getPrimaryKey() != null && !names.containsAll(td.getPrimaryKey().getColumnList())) {
            throw new IllegalArgumentException("Primary key of " + td.getTableName() + " names a column it lacks");
        }
    }

    /** Forgets the cached definitions, after the tables changed. */
    public static void clearCache() {
        CACHE.clear();
    }

    private static TableDefinition read(DatabaseMetaData md, String schema, String tableName) throws SQLException {
        TableDefinition td = new TableDefinition(tableName);
        Map<String, String> references = new LinkedHashMap<>();
        try (ResultSet rs = md.getColumns(null, schema, tableName, null)) {
            while (rs.next()) {
                if (!tableName.equals(rs.getString("TABLE_NAME"))) {
                    continue;
                }
                ColumnDefinition cd = new ColumnDefinition();
                cd.setTableName(tableName);
                cd.setColumnName(rs.getString("COLUMN_NAME"));
                cd.setDataType(typeName(rs.getString("TYPE_NAME")));
                cd.setMaxLength(rs.getInt("COLUMN_SIZE"));
                cd.setNullable(rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
                cd.setDefaultValue(rs.getString("COLUMN_DEF"));
                if ("YES".equals(rs.getString("IS_AUTOINCREMENT"))) {
                    cd.setUniqueValueGeneration(tableName + "." + cd.getColumnName());
                }
                td.addColumnDefinition(cd);
                String remarks = rs.getString("REMARKS");
                if (remarks != null && remarks.startsWith("REFERENCES ")) {
                    references.put(cd.getColumnName(), remarks.substring("REFERENCES ".length()));
                }
            }
        }
        if (td.columnCount() == 0) {
            return null;
        }
        PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
        pk.setTableName(tableName);
        Map<Short, String> pkCols = new java.util.TreeMap<>();
        try (ResultSet rs = md.getPrimaryKeys(null, schema, tableName)) {
            while (rs.next()) {
                if (tableName.equals(rs.getString("TABLE_NAME"))) {
                    pk.setName(rs.getString("PK_NAME"));
                    pkCols.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                }
            }
        }
        pkCols.values().forEach(pk::addColumnName);
        td.setPrimaryKey(pk);
        Map<String, ForeignKeyDefinition> fks = new LinkedHashMap<>();
        try (ResultSet rs = md.getImportedKeys(null, schema, tableName)) {
            while (rs.next()) {
                if (!tableName.equals(rs.getString("FKTABLE_NAME"))) {
                    continue;
                }
                String name = rs.getString("FK_NAME");
                ForeignKeyDefinition fk = fks.get(name);
                if (fk == null) {
                    fk = new ForeignKeyDefinition();
                    fk.setName(name);
                    fk.setSlaveTableName(tableName);
                    fk.setMasterTableName(rs.getString("PKTABLE_NAME"));
                    fks.put(name, fk);
                }
                addColumn(fk, td, rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME"));
            }
        }
        // The relations that the schema declares in a column's comment, "REFERENCES Table(COLUMN)" with the table
        // named as the code spells it: the data dictionary's foreign keys that the database doesn't enforce.
        for (Map.Entry<String, String> e : references.entrySet()) {
            String[] ref = e.getValue().split("[()]");
            ForeignKeyDefinition fk = new ForeignKeyDefinition();
            fk.setName(tableName + "_" + e.getKey() + "_fk");
            fk.setSlaveTableName(tableName);
            fk.setMasterTableName(ref[0]);
            addColumn(fk, td, e.getKey(), ref[1]);
            fks.put(fk.getName(), fk);
        }
        fks.values().forEach(td::addForeignKey);
        return td;
    }

    private static void addColumn(ForeignKeyDefinition fk, TableDefinition td, String localColumn, String referencedColumn) {
        ForeignKeyColumnDefinition fkc = new ForeignKeyColumnDefinition();
        fkc.setLocalColumnDefinition(td.getColumnDefinitionByName(localColumn));
        ColumnDefinition ref = new ColumnDefinition();
        ref.setTableName(fk.getMasterTableName());
        ref.setColumnName(referencedColumn);
        fkc.setReferencedColumnDefinition(ref);
        fk.addForeignKeyColumns(fkc);
    }

    private static String typeName(String dbType) {
        switch (dbType) {
            case "varchar": case "text": case "bpchar": case "char": case "name":
                return "CHAR";
            case "int2": case "int4": case "serial": case "smallserial":
                return "INTEGER";
            case "int8": case "bigserial":
                return "BIGINT";
            case "bool":
                return "BOOLEAN";
            case "float4":
                return "FLOAT";
            case "float8":
                return "DOUBLE";
            case "numeric":
                return "DECIMAL";
            case "date":
                return "DATE";
            case "timestamp": case "timestamptz":
                return "TIMESTAMP";
            case "bytea":
                return "BLOB";
            default:
                return dbType.toUpperCase();
        }
    }
}
