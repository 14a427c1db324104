// Stand-in for the maker's persistence library: turns the query objects into PostgreSQL with quoted names and the values as parameters.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.lang.reflect.Array;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class QuerySQL {
    private QuerySQL() {
    }

    /** A name as PostgreSQL stores it unquoted (in lower case), so that tables made by plain CREATE TABLE are found. */
    public static String quote(String name) {
        return "\"" + name.toLowerCase(java.util.Locale.ROOT).replace("\"", "\"\"") + "\"";
    }

    /** The table's columns in order, read from the database; an unknown table fails. */
    public static List<String> columnNames(String tableName) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        if (td == null) {
            throw new IllegalArgumentException("No table " + tableName + " in the database");
        }
        return td.getColumnNames();
    }

    /**
     * The SELECT of the query. Fills params with its values and out with one Column a result
     * column: the table alias it belongs to and its name (the label it is read under).
     */
    public static String select(SelectQuery q, List<Object> params, List<Column> out) {
        Map<String, Table> tables = tables(q);
        StringBuilder sql = new StringBuilder("SELECT ");
        List<Column> cols = q.getSelectColumns().isEmpty() ? List.of(new Column(null, "*")) : q.getSelectColumns();
        boolean first = true;
        for (Column c : cols) {
            if ("*".equals(c.getColumnName()) && c.getFunction() == null) {
                for (Table t : tables.values()) {
                    if (c.getTableAlias() != null && !c.getTableAlias().equals(t.getTableAlias())) {
                        continue;
                    }
                    for (String name : columnsOf(t)) {
                        sql.append(first ? "" : ", ").append(quote(t.getTableAlias())).append('.').append(quote(name));
                        out.add(new Column(t.getTableAlias(), name));
                        first = false;
                    }
                }
                continue;
            }
            String label = c.getColumnAlias() != null ? c.getColumnAlias() : name(c, tables);
            String expr = column(c, tables);
            if (ungrouped(q, c, tables)) {
                // As the callers' GROUP BY allows: a column outside the groups gives a value of its group.
                expr = "(ARRAY_AGG(" + expr + "))[1]";
            }
            sql.append(first ? "" : ", ").append(expr).append(" AS ").append(quote(label));
            out.add(new Column(c.getTableAlias(), label));
            first = false;
        }
        Table base = q.getTableList().get(0);
        sql.append(" FROM ").append(from(base, params));
        for (Join j : q.getJoins()) {
            sql.append(j.getJoinType() == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").append(from(j.getReferencedTable(), params)).append(" ON ");
            List<String> conds = new ArrayList<>();
            String[] bc = j.getBaseTableColumns();
            for (int i = 0; bc != null && i < bc.length; i++) {
                conds.add(quote(j.getBaseTableAlias()) + "." + quote(bc[i]) + " = " + quote(j.getReferencedTableAlias()) + "." + quote(j.getReferencedTableColumns()[i]));
            }
            if (j.getCriteria() != null) {
                conds.add(criteria(j.getCriteria(), tables, params));
            }
            sql.append(conds.isEmpty() ? "TRUE" : String.join(" AND ", conds));
        }
        if (q.getCriteria() != null) {
            sql.append(" WHERE ").append(criteria(q.getCriteria(), tables, params));
        }
        GroupByClause g = q.getGroupByClause();
        if (g != null && !g.getGroupByColumns().isEmpty()) {
            sql.append(" GROUP BY ");
            for (int i = 0; i < g.getGroupByColumns().size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(column(g.getGroupByColumns().get(i), tables));
            }
        }
        for (int i = 0; i < q.getSortColumns().size(); i++) {
            SortColumn s = q.getSortColumns().get(i);
            sql.append(i == 0 ? " ORDER BY " : ", ").append(column(s.getColumn(), tables)).append(s.isAscending() ? " ASC" : " DESC");
        }
        Range r = q.getRange();
        if (r != null) {
            if (r.getNumberOfObjects() >= 0) {
                sql.append(" LIMIT ").append(r.getNumberOfObjects());
            }
            if (r.getStartIndex() > 1) {
                sql.append(" OFFSET ").append(r.getStartIndex() - 1);
            }
        }
        return sql.toString();
    }

    public static String union(UnionQueryImpl q, List<Object> params) {
        return "(" + select(q.getLeftQuery(), params, new ArrayList<>()) + ")" + (q.isRetainDuplicateRows() ? " UNION ALL " : " UNION ")
                + "(" + select(q.getRightQuery(), params, new ArrayList<>()) + ")";
    }

    public static String update(UpdateQuery q, List<Object> params) {
        Map<String, Table> tables = Map.of(q.getTableName(), new Table(q.getTableName()));
        StringBuilder sql = new StringBuilder("UPDATE ").append(quote(q.getTableName())).append(" SET ");
        boolean first = true;
        for (Map.Entry<String, Object> e : q.getUpdateColumns().entrySet()) {
            sql.append(first ? "" : ", ").append(quote(e.getKey())).append(" = ").append(operand(e.getValue(), tables, params));
            first = false;
        }
        if (q.getCriteria() != null) {
            sql.append(" WHERE ").append(criteria(q.getCriteria(), tables, params));
        }
        return sql.toString();
    }

    public static String delete(DeleteQuery q, List<Object> params) {
        return delete(q.getTableName(), q.getCriteria(), params);
    }

    public static String delete(String tableName, Criteria c, List<Object> params) {
        String sql = "DELETE FROM " + quote(tableName);
        return c == null ? sql : sql + " WHERE " + criteria(c, Map.of(tableName, new Table(tableName)), params);
    }

    /** The table of the first column a condition names. */
    public static String tableOf(Criteria c) {
        return c.getColumn() != null ? c.getColumn().getTableAlias() : tableOf(c.getLeftCriteria());
    }

    public static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, jdbcValue(params.get(i)));
        }
    }

    /** A value as JDBC takes it: a generated key's value, a date as a timestamp. */
    public static Object jdbcValue(Object v) {
        if (v instanceof UniqueValueHolder) {
            return ((UniqueValueHolder) v).getValue();
        }
        if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Time)) {
            return new java.sql.Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    /** A column's value as the callers read it (small integers as Integer). */
    public static Object read(ResultSet rs, int index) throws SQLException {
        Object v = rs.getObject(index);
        if (v instanceof Short) {
            return ((Short) v).intValue();
        }
        return v;
    }

    /** The values of an IN list, BETWEEN pair or single value. */
    public static List<Object> values(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    private static Map<String, Table> tables(SelectQuery q) {
        Map<String, Table> tables = new LinkedHashMap<>();
        for (Table t : q.getTableList()) {
            tables.put(t.getTableAlias(), t);
        }
        return tables;
    }

    private static List<String> columnsOf(Table t) {
        if (t instanceof DerivedTable) {
            List<String> names = new ArrayList<>();
            for (Column c : ((DerivedTable) t).getSubQuery().getSelectColumns()) {
                names.add(c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumnName());
            }
            return names;
        }
        return columnNames(t.getTableName());
    }

    private static String from(Table t, List<Object> params) {
        if (t instanceof DerivedTable) {
            return "(" + select(((DerivedTable) t).getSubQuery(), params, new ArrayList<>()) + ") " + quote(t.getTableAlias());
        }
        return t.getTableName().equals(t.getTableAlias()) ? quote(t.getTableName()) : quote(t.getTableName()) + " " + quote(t.getTableAlias());
    }

    private static boolean ungrouped(SelectQuery q, Column c, Map<String, Table> tables) {
        GroupByClause g = q.getGroupByClause();
        if (g == null || g.getGroupByColumns().isEmpty() || c.getFunction() != null) {
            return false;
        }
        for (Column gc : g.getGroupByColumns()) {
            if (java.util.Objects.equals(gc.getTableAlias(), c.getTableAlias()) && name(gc, tables).equals(name(c, tables))) {
                return false;
            }
        }
        return true;
    }

    private static String name(Column c, Map<String, Table> tables) {
        if (c.getColumnName() != null) {
            return c.getColumnName();
        }
        Table t = tables.get(c.getTableAlias());
        List<String> names = t == null ? columnNames(c.getTableAlias()) : columnsOf(t);
        if (c.getColumnIndex() < 1 || c.getColumnIndex() > names.size()) {
            throw new IllegalArgumentException("No column " + c.getColumnIndex() + " in table " + c.getTableAlias());
        }
        return names.get(c.getColumnIndex() - 1);
    }

    private static String column(Column c, Map<String, Table> tables) {
        String name = name(c, tables);
        String body = (c.getTableAlias() == null ? "" : quote(c.getTableAlias()) + ".") + ("*".equals(name) ? "*" : quote(name));
        if (c.isDistinct()) {
            body = "DISTINCT " + body;
        }
        if ("COUNT".equals(c.getFunction())) {
            // A count is read as an Integer.
            return "CAST(COUNT(" + body + ") AS INTEGER)";
        }
        return c.getFunction() == null ? body : c.getFunction() + "(" + body + ")";
    }

    private static String operand(Object v, Map<String, Table> tables, List<Object> params) {
        if (v instanceof Column) {
            return column((Column) v, tables);
        }
        params.add(v);
        return "?";
    }

    static String criteria(Criteria c, Map<String, Table> tables, List<Object> params) {
        String body;
        if (c.getOperator() != null) {
            body = "(" + criteria(c.getLeftCriteria(), tables, params) + " " + c.getOperator() + " " + criteria(c.getRightCriteria(), tables, params) + ")";
        } else {
            body = "(" + leaf(c, tables, params) + ")";
        }
        return c.isNegated() ? "NOT " + body : body;
    }

    private static String leaf(Criteria c, Map<String, Table> tables, List<Object> params) {
        String lhs = column(c.getColumn(), tables);
        Object v = c.getValue();
        boolean cs = c.isCaseSensitive();
        if (v instanceof Number && c.getColumn().getColumnName() != null) {
            // A number compared with a text column is compared as its text, as the column holds it.
            Table t = tables.get(c.getColumn().getTableAlias());
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(t == null ? c.getColumn().getTableAlias() : t.getTableName());
            v = td != null && "CHAR".equals(td.getColumnType(c.getColumn().getColumnName().toLowerCase(java.util.Locale.ROOT))) ? v.toString() : v;
        }
        if (!cs && !(v instanceof Column)) {
            lhs = "LOWER(CAST(" + lhs + " AS TEXT))";
        }
        switch (c.getComparator()) {
            case QueryConstants.EQUAL:
                return v == null ? lhs + " IS NULL" : lhs + " = " + cased(v, cs, tables, params);
            case QueryConstants.NOT_EQUAL:
                return v == null ? lhs + " IS NOT NULL" : lhs + " <> " + cased(v, cs, tables, params);
            case QueryConstants.GREATER_EQUAL:
                return lhs + " >= " + cased(v, cs, tables, params);
            case QueryConstants.GREATER_THAN:
                return lhs + " > " + cased(v, cs, tables, params);
            case QueryConstants.LESS_EQUAL:
                return lhs + " <= " + cased(v, cs, tables, params);
            case QueryConstants.LESS_THAN:
                return lhs + " < " + cased(v, cs, tables, params);
            case QueryConstants.IN:
            case QueryConstants.NOT_IN: {
                boolean in = c.getComparator() == QueryConstants.IN;
                List<Object> vals = values(v);
                if (vals.isEmpty()) {
                    return in ? "FALSE" : "TRUE";
                }
                StringBuilder sb = new StringBuilder(lhs).append(in ? " IN (" : " NOT IN (");
                for (int i = 0; i < vals.size(); i++) {
                    sb.append(i == 0 ? "" : ", ").append(cased(vals.get(i), cs, tables, params));
                }
                return sb.append(')').toString();
            }
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN: {
                List<Object> vals = values(v);
                return lhs + (c.getComparator() == QueryConstants.BETWEEN ? " BETWEEN " : " NOT BETWEEN ")
                        + cased(vals.get(0), cs, tables, params) + " AND " + cased(vals.get(1), cs, tables, params);
            }
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
                params.add(cs ? String.valueOf(v) : String.valueOf(v).toLowerCase());
                return lhs + (c.getComparator() == QueryConstants.LIKE ? " LIKE ?" : " NOT LIKE ?");
            case QueryConstants.STARTS_WITH:
            case QueryConstants.ENDS_WITH:
            case QueryConstants.CONTAINS:
            case QueryConstants.NOT_CONTAINS: {
                String s = String.valueOf(v).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
                if (!cs) {
                    s = s.toLowerCase();
                }
                int cmp = c.getComparator();
                params.add((cmp == QueryConstants.STARTS_WITH ? "" : "%") + s + (cmp == QueryConstants.ENDS_WITH ? "" : "%"));
                return lhs + (cmp == QueryConstants.NOT_CONTAINS ? " NOT LIKE ?" : " LIKE ?");
            }
            default:
                throw new IllegalArgumentException("Unknown comparator " + c.getComparator() + " in " + c);
        }
    }

    private static String cased(Object v, boolean caseSensitive, Map<String, Table> tables, List<Object> params) {
        if (v instanceof Column) {
            return column((Column) v, tables);
        }
        params.add(!caseSensitive && v != null ? String.valueOf(jdbcValue(v)).toLowerCase() : v);
        return "?";
    }
}
