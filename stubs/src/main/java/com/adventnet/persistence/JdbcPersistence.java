// Stand-in for the maker's persistence library: Persistence over JDBC; a DataObject's writes go in one transaction (the thread's, when there is one).
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QuerySQL;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.internal.Transactions;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class JdbcPersistence implements Persistence {
    static final JdbcPersistence INSTANCE = new JdbcPersistence();

    private interface Work<T> {
        T run(Connection con) throws SQLException, DataAccessException;
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery q = new SelectQueryImpl(new Table(tableName));
        q.addSelectColumn(new Column(tableName, "*"));
        q.setCriteria(criteria);
        return get(q);
    }

    /** The stored rows of the table that the condition row stands for (by its key, else its values); all rows for null. */
    public DataObject get(String tableName, Row condition) throws DataAccessException {
        Criteria c = null;
        if (condition != null) {
            List<String> pk = definition(tableName).getPrimaryKey().getColumnList();
            Map<String, Object> vals = condition.valueMap();
            List<String> cols = !pk.isEmpty() && vals.keySet().containsAll(pk) ? pk : new ArrayList<>(vals.keySet());
            for (String col : cols) {
                Criteria one = new Criteria(new Column(tableName, col), vals.get(col), com.adventnet.ds.query.QueryConstants.EQUAL);
                c = c == null ? one : c.and(one);
            }
        }
        return get(tableName, c);
    }

    /** The first table's rows with the rows of the others joined (left) by the foreign keys between them. */
    public DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
        String base = (String) tableNames.get(0);
        SelectQuery q = new SelectQueryImpl(new Table(base));
        q.addSelectColumn(new Column(null, "*"));
        List<String> joined = new ArrayList<>(List.of(base));
        for (Object o : tableNames.subList(1, tableNames.size())) {
            q.addJoin(joinTo((String) o, joined));
            joined.add((String) o);
        }
        q.setCriteria(criteria);
        return get(q);
    }

    private static Join joinTo(String table, List<String> joined) throws DataAccessException {
        for (String other : joined) {
            for (ForeignKeyDefinition fk : definition(table).getForeignKeyList()) {
                if (fk.getMasterTableName().equalsIgnoreCase(other)) {
                    return new Join(other, table, fk.getFkRefColumns().toArray(new String[0]), fk.getFkColumns().toArray(new String[0]), Join.LEFT_JOIN);
                }
            }
            for (ForeignKeyDefinition fk : definition(other).getForeignKeyList()) {
                if (fk.getMasterTableName().equalsIgnoreCase(table)) {
                    return new Join(other, table, fk.getFkColumns().toArray(new String[0]), fk.getFkRefColumns().toArray(new String[0]), Join.LEFT_JOIN);
                }
            }
        }
        String[] pk = definition(joined.get(0)).getPrimaryKey().getColumnList().toArray(new String[0]);
        return new Join(joined.get(0), table, pk, pk, Join.LEFT_JOIN);
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        List<Column> out = new ArrayList<>();
        String sql = sql(() -> QuerySQL.select(query, params, out));
        String base = query.getTableList().get(0).getTableAlias();
        Map<String, String> realNames = new HashMap<>();
        for (Table t : query.getTableList()) {
            realNames.put(t.getTableAlias(), t.getTableName());
        }
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            QuerySQL.bind(ps, params);
            WritableDataObject d = new WritableDataObject();
            Map<String, Set<List<Object>>> seen = new HashMap<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, LinkedHashMap<String, Object>> perTable = new LinkedHashMap<>();
                    for (int i = 0; i < out.size(); i++) {
                        String alias = out.get(i).getTableAlias() == null ? base : out.get(i).getTableAlias();
                        perTable.computeIfAbsent(alias, k -> new LinkedHashMap<>()).put(out.get(i).getColumnName(), QuerySQL.read(rs, i + 1));
                    }
                    for (Map.Entry<String, LinkedHashMap<String, Object>> e : perTable.entrySet()) {
                        LinkedHashMap<String, Object> vals = e.getValue();
                        if (!e.getKey().equals(base) && vals.values().stream().allMatch(Objects::isNull)) {
                            continue;
                        }
                        if (query.getJoins().isEmpty() || seen.computeIfAbsent(e.getKey(), k -> new HashSet<>()).add(identity(realNames.get(e.getKey()), vals))) {
                            d.addStored(new Row(e.getKey(), vals));
                        }
                    }
                }
            }
            return d;
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** The key values of a read row (all its values when the key is not among them): a row that a join repeats is kept once. */
    private static List<Object> identity(String tableName, Map<String, Object> vals) {
        TableDefinition td = tableName == null ? null : MetaDataUtil.getTableDefinitionByName(tableName);
        List<String> pk = td == null ? List.of() : td.getPrimaryKey().getColumnList();
        if (!pk.isEmpty() && vals.keySet().containsAll(pk)) {
            List<Object> key = new ArrayList<>();
            pk.forEach(c -> key.add(vals.get(c)));
            return key;
        }
        List<Object> all = new ArrayList<>();
        for (Object v : vals.values()) {
            all.add(v instanceof byte[] ? Arrays.toString((byte[]) v) : v);
        }
        return all;
    }

    /** Inserts every row that the data object holds, whether or not a write of it is pending. */
    public DataObject add(DataObject dataObject) throws DataAccessException {
        WritableDataObject d = (WritableDataObject) dataObject;
        d.clearOperations();
        for (Row row : d.allRows()) {
            d.operations().add(new Object[] {WritableDataObject.INSERT, row});
        }
        return update(d);
    }

    /** Writes the pending adds, updates and deletes in order; new rows then carry their stored values, generated keys included. */
    public DataObject update(DataObject dataObject) throws DataAccessException {
        WritableDataObject d = (WritableDataObject) dataObject;
        inTransaction(con -> {
            generateValues(con, d);
            for (Object[] op : d.operations()) {
                Row row = (Row) op[1];
                if (WritableDataObject.INSERT.equals(op[0])) {
                    insert(con, row);
                } else if (WritableDataObject.UPDATE.equals(op[0])) {
                    update(con, row);
                } else {
                    delete(con, row);
                }
            }
            return null;
        });
        d.clearOperations();
        return d;
    }

    public int update(UpdateQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        return execute(sql(() -> QuerySQL.update(query, params)), params);
    }

    public int delete(Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        return execute(sql(() -> QuerySQL.delete(QuerySQL.tableOf(criteria), criteria, params)), params);
    }

    public int delete(DeleteQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        return execute(sql(() -> QuerySQL.delete(query, params)), params);
    }

    public void delete(Row row) throws DataAccessException {
        inTransaction(con -> {
            delete(con, row);
            return null;
        });
    }

    /** The rows of the criteria's table that meet it, with the rows of the tables that refer to it (the personality's name is not needed). */
    public DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException {
        String dominant = QuerySQL.tableOf(criteria);
        List<String> tables = new ArrayList<>(List.of(dominant));
        try {
            for (ForeignKeyDefinition fk : MetaDataUtil.getReferringForeignKeyDefinitions(dominant)) {
                if (!tables.contains(fk.getSlaveTableName())) {
                    tables.add(fk.getSlaveTableName());
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        return get(tables, criteria);
    }

    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /** Gives each new key of the data object its value from the column's sequence, and puts the values in place of the holders. */
    void fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        inTransaction(con -> {
            generateValues(con, (WritableDataObject) dataObject);
            return null;
        });
    }

    static void generateValue(String tableName, UniqueValueHolder holder) throws DataAccessException {
        INSTANCE.inTransaction(con -> {
            generate(con, tableName, holder);
            return null;
        });
    }

    private static void generate(Connection con, String tableName, UniqueValueHolder holder) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT nextval(pg_get_serial_sequence(?, ?))")) {
            ps.setString(1, QuerySQL.quote(tableName));
            ps.setString(2, holder.getColumnName().toLowerCase(java.util.Locale.ROOT));
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                holder.setValue(rs.getObject(1));
            }
        }
    }

    private static void generateValues(Connection con, WritableDataObject d) throws SQLException {
        List<Row> rows = d.allRows();
        for (Object[] op : d.operations()) {
            rows.add((Row) op[1]);
        }
        for (Row r : rows) {
            for (Map.Entry<String, Object> e : r.valueMap().entrySet()) {
                if (e.getValue() instanceof UniqueValueHolder) {
                    UniqueValueHolder h = (UniqueValueHolder) e.getValue();
                    if (h.getValue() == null) {
                        generate(con, h.getTableName(), h);
                    }
                    e.setValue(h.getValue());
                }
            }
        }
    }

    private static void insert(Connection con, Row row) throws SQLException {
        List<String> cols = new ArrayList<>(row.valueMap().keySet());
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(QuerySQL.quote(row.getTableName()));
        if (cols.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            sql.append(" (");
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(QuerySQL.quote(cols.get(i)));
            }
            sql.append(") VALUES (").append("?, ".repeat(cols.size() - 1)).append("?)");
        }
        sql.append(" RETURNING *");
        List<Object> params = new ArrayList<>(row.valueMap().values());
        try (PreparedStatement ps = prepare(con, sql.toString(), params); ResultSet rs = ps.executeQuery()) {
            rs.next();
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                row.set(md.getColumnName(i), QuerySQL.read(rs, i));
            }
        }
        row.stored();
    }

    private static void update(Connection con, Row row) throws SQLException, DataAccessException {
        Map<String, Object> original = row.originalMap();
        List<String> pk = definition(row.getTableName()).getPrimaryKey().getColumnList();
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("UPDATE ").append(QuerySQL.quote(row.getTableName())).append(" SET ");
        boolean first = true;
        for (Map.Entry<String, Object> e : row.valueMap().entrySet()) {
            boolean changed = original == null ? pk.stream().noneMatch(e.getKey()::equalsIgnoreCase)
                    : !original.containsKey(e.getKey()) || !Objects.deepEquals(original.get(e.getKey()), e.getValue());
            if (changed) {
                sql.append(first ? "" : ", ").append(QuerySQL.quote(e.getKey())).append(" = ?");
                params.add(e.getValue());
                first = false;
            }
        }
        if (first) {
            return;
        }
        sql.append(where(row, pk, params));
        try (PreparedStatement ps = prepare(con, sql.toString(), params)) {
            ps.executeUpdate();
        }
        row.stored();
    }

    private static void delete(Connection con, Row row) throws SQLException, DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + QuerySQL.quote(row.getTableName())
                + where(row, definition(row.getTableName()).getPrimaryKey().getColumnList(), params);
        try (PreparedStatement ps = prepare(con, sql, params)) {
            ps.executeUpdate();
        }
    }

    /** WHERE the stored row: by its key as read (or as set), else by all the values read. */
    private static String where(Row row, List<String> pk, List<Object> params) throws DataAccessException {
        Map<String, Object> known = row.originalMap() != null ? row.originalMap() : row.valueMap();
        List<String> cols = !pk.isEmpty() ? pk : row.originalMap() != null ? new ArrayList<>(known.keySet()) : List.of();
        if (cols.isEmpty()) {
            throw new DataAccessException("Cannot find the stored row of " + row + ": its table has no primary key");
        }
        StringBuilder sb = new StringBuilder(" WHERE ");
        for (int i = 0; i < cols.size(); i++) {
            if (!known.containsKey(cols.get(i)) && !row.valueMap().containsKey(cols.get(i))) {
                throw new DataAccessException("Cannot find the stored row of " + row + ": it lacks the key column " + cols.get(i));
            }
            Object v = known.containsKey(cols.get(i)) ? known.get(cols.get(i)) : row.valueMap().get(cols.get(i));
            sb.append(i == 0 ? "" : " AND ").append(QuerySQL.quote(cols.get(i))).append(v == null ? " IS NULL" : " = ?");
            if (v != null) {
                params.add(v);
            }
        }
        return sb.toString();
    }

    private static TableDefinition definition(String tableName) throws DataAccessException {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        if (td == null) {
            throw new DataAccessException("No table " + tableName + " in the database");
        }
        return td;
    }

    private static PreparedStatement prepare(Connection con, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        try {
            QuerySQL.bind(ps, params);
            return ps;
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
    }

    private int execute(String sql, List<Object> params) throws DataAccessException {
        return inTransaction(con -> {
            try (PreparedStatement ps = prepare(con, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    /** Runs the work on the thread's transaction, or else on a connection of its own committed at the end. */
    private <T> T inTransaction(Work<T> work) throws DataAccessException {
        Transactions tx = Transactions.current();
        try {
            if (tx != null) {
                return work.run(tx.getConnection());
            }
            try (Connection con = RelationalAPI.getInstance().getConnection()) {
                con.setAutoCommit(false);
                try {
                    T result = work.run(con);
                    con.commit();
                    return result;
                } catch (SQLException | DataAccessException | RuntimeException e) {
                    con.rollback();
                    throw e;
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    private static String sql(java.util.function.Supplier<String> build) throws DataAccessException {
        try {
            return build.get();
        } catch (IllegalArgumentException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }
}
