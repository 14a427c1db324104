// Stand-in for the maker's persistence library: Criteria and foreign-key matching of rows held in memory.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QuerySQL;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class RowMatcher {
    private RowMatcher() {
    }

    /** Whether the rows (by table alias) meet the condition; a column of an alias not given is read from the row of the single alias. */
    static boolean matches(Criteria c, Map<String, Row> rows) {
        if (c == null) {
            return true;
        }
        boolean result;
        if (c.getOperator() != null) {
            boolean left = matches(c.getLeftCriteria(), rows);
            result = "OR".equals(c.getOperator()) ? left || matches(c.getRightCriteria(), rows) : left && matches(c.getRightCriteria(), rows);
        } else {
            Object actual = value(c.getColumn(), rows);
            Object expected = c.getValue() instanceof Column ? value((Column) c.getValue(), rows) : c.getValue();
            result = compare(actual, expected, c.getComparator(), c.isCaseSensitive());
        }
        return c.isNegated() != result;
    }

    private static Object value(Column col, Map<String, Row> rows) {
        Row row = rows.get(col.getTableAlias());
        if (row == null && rows.size() == 1) {
            row = rows.values().iterator().next();
        }
        if (row == null) {
            return null;
        }
        return col.getColumnName() != null ? row.get(col.getColumnName()) : row.get(col.getColumnIndex());
    }

    private static boolean compare(Object actual, Object expected, int comparator, boolean cs) {
        actual = plain(actual);
        switch (comparator) {
            case QueryConstants.EQUAL:
                return equal(actual, expected, cs);
            case QueryConstants.NOT_EQUAL:
                return !equal(actual, expected, cs);
            case QueryConstants.IN:
            case QueryConstants.NOT_IN: {
                boolean found = false;
                for (Object v : QuerySQL.values(expected)) {
                    found |= equal(actual, v, cs);
                }
                return found == (comparator == QueryConstants.IN);
            }
            case QueryConstants.GREATER_EQUAL:
                return order(actual, expected, cs) >= 0 && actual != null;
            case QueryConstants.GREATER_THAN:
                return order(actual, expected, cs) > 0 && actual != null;
            case QueryConstants.LESS_EQUAL:
                return order(actual, expected, cs) <= 0 && actual != null;
            case QueryConstants.LESS_THAN:
                return order(actual, expected, cs) < 0 && actual != null;
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN: {
                List<Object> vals = QuerySQL.values(expected);
                boolean in = actual != null && order(actual, vals.get(0), cs) >= 0 && order(actual, vals.get(1), cs) <= 0;
                return in == (comparator == QueryConstants.BETWEEN);
            }
            default:
                return actual != null && text(actual, cs, comparator, String.valueOf(plain(expected)));
        }
    }

    private static boolean text(Object actual, boolean cs, int comparator, String pattern) {
        String s = cs ? String.valueOf(actual) : String.valueOf(actual).toLowerCase();
        String p = cs ? pattern : pattern.toLowerCase();
        switch (comparator) {
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE: {
                StringBuilder re = new StringBuilder();
                for (char ch : p.toCharArray()) {
                    re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
                }
                return Pattern.matches(re.toString(), s) == (comparator == QueryConstants.LIKE);
            }
            case QueryConstants.STARTS_WITH:
                return s.startsWith(p);
            case QueryConstants.ENDS_WITH:
                return s.endsWith(p);
            case QueryConstants.CONTAINS:
                return s.contains(p);
            case QueryConstants.NOT_CONTAINS:
                return !s.contains(p);
            default:
                throw new IllegalArgumentException("Unknown comparator " + comparator);
        }
    }

    static Object plain(Object v) {
        return v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() != null ? ((UniqueValueHolder) v).getValue() : v;
    }

    static boolean equal(Object a, Object b, boolean cs) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof UniqueValueHolder || b instanceof UniqueValueHolder) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return number(a).compareTo(number(b)) == 0;
        }
        return cs ? String.valueOf(a).equals(String.valueOf(b)) : String.valueOf(a).equalsIgnoreCase(String.valueOf(b));
    }

    /** Nulls first. */
    static int order(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return order(a, b, true);
    }

    /** Whether the two rows stand for the same stored row: the same object, or the same table and key (all values when it has no key). */
    static boolean sameRow(Row a, Row b) {
        if (a == b) {
            return true;
        }
        if (a.getTableName() == null || !a.getTableName().equals(b.getTableName())) {
            return false;
        }
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(a.getTableName());
        List<String> pk = td == null ? List.of() : td.getPrimaryKey().getColumnList();
        if (pk.isEmpty()) {
            return a.valueMap().equals(b.valueMap());
        }
        for (String c : pk) {
            if (a.get(c) == null || !equal(a.get(c), b.get(c), true)) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b, boolean cs) {
        b = plain(b);
        if (a == null || b == null) {
            return 0;
        }
        if (a instanceof Number && b instanceof Number) {
            return number(a).compareTo(number(b));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass() && !(a instanceof String)) {
            return ((Comparable) a).compareTo(b);
        }
        return cs ? String.valueOf(a).compareTo(String.valueOf(b)) : String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    }

    private static BigDecimal number(Object n) {
        return new BigDecimal(n.toString());
    }

    /**
     * Whether the row of tableName belongs with the condition row: by a foreign key between their
     * tables (either way), else by the condition table's primary key columns found in the row (or
     * the row table's key columns found in the condition row).
     */
    static boolean related(Row row, Row condition) {
        if (row.getTableName().equals(condition.getTableName())) {
            for (Map.Entry<String, Object> e : condition.valueMap().entrySet()) {
                if (e.getValue() != null && !equal(row.get(e.getKey()), e.getValue(), true)) {
                    return false;
                }
            }
            return true;
        }
        TableDefinition rowTd = MetaDataUtil.getTableDefinitionByName(row.getTableName());
        TableDefinition condTd = MetaDataUtil.getTableDefinitionByName(condition.getTableName());
        if (rowTd != null) {
            for (ForeignKeyDefinition fk : rowTd.getForeignKeyList()) {
                if (fk.getMasterTableName().equals(condition.getTableName())) {
                    return sameValues(row, fk.getFkColumns(), condition, fk.getFkRefColumns());
                }
            }
        }
        if (condTd != null) {
            for (ForeignKeyDefinition fk : condTd.getForeignKeyList()) {
                if (fk.getMasterTableName().equals(row.getTableName())) {
                    return sameValues(row, fk.getFkRefColumns(), condition, fk.getFkColumns());
                }
            }
            List<String> pk = condTd.getPrimaryKey().getColumnList();
            if (!pk.isEmpty() && (rowTd == null || rowTd.getColumnNames().containsAll(pk))) {
                return sameValues(row, pk, condition, pk);
            }
        }
        if (rowTd != null) {
            List<String> pk = rowTd.getPrimaryKey().getColumnList();
            if (!pk.isEmpty() && (condTd == null || condTd.getColumnNames().containsAll(pk))) {
                return sameValues(row, pk, condition, pk);
            }
        }
        return false;
    }

    private static boolean sameValues(Row row, List<String> rowCols, Row condition, List<String> condCols) {
        for (int i = 0; i < rowCols.size(); i++) {
            Object v = condition.get(condCols.get(i));
            if (v == null || !equal(row.get(rowCols.get(i)), v, true)) {
                return false;
            }
        }
        return true;
    }
}
