// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.entity;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/**
 * Matches an entity against a persistence Criteria: each simple criterion compares the entity's
 * column value (found by column name) with the criterion's value; AND and OR combine them.
 */
final class CriteriaMatcher {

    private CriteriaMatcher() {
    }

    static boolean matches(Object entity, com.adventnet.ds.query.Criteria criteria) {
        if (criteria == null) {
            return true;
        }
        Object left = call(criteria, "getLeftCriteria");
        Object right = call(criteria, "getRightCriteria");
        if (left instanceof com.adventnet.ds.query.Criteria && right instanceof com.adventnet.ds.query.Criteria) {
            boolean l = matches(entity, (com.adventnet.ds.query.Criteria) left);
            boolean r = matches(entity, (com.adventnet.ds.query.Criteria) right);
            return "OR".equalsIgnoreCase(String.valueOf(call(criteria, "getOperator"))) ? l || r : l && r;
        }
        Object column = call(criteria, "getColumn");
        String columnName = column == null ? null : String.valueOf(call(column, "getColumnName"));
        Object expected = call(criteria, "getValue");
        Object comparator = call(criteria, "getComparator");
        int cmp = comparator instanceof Number ? ((Number) comparator).intValue() : 0;
        Object actual = columnName == null ? null : EntityMeta.columnValue(entity, columnName);
        return compare(actual, expected, cmp);
    }

    /** Comparator codes as the persistence API numbers them: 0 equal, 1 not equal, 8 in, 9 not in. */
    private static boolean compare(Object actual, Object expected, int comparator) {
        switch (comparator) {
            case 1:
                return !equal(actual, expected);
            case 8:
                return in(actual, expected);
            case 9:
                return !in(actual, expected);
            case 4:
            case 5:
            case 6:
            case 7:
                if (actual == null || expected == null) {
                    return false;
                }
                int c = new java.math.BigDecimal(actual.toString()).compareTo(new java.math.BigDecimal(expected.toString()));
                return comparator == 4 ? c >= 0 : comparator == 5 ? c > 0 : comparator == 6 ? c <= 0 : c < 0;
            default:
                return equal(actual, expected);
        }
    }

    private static boolean in(Object actual, Object expected) {
        if (expected instanceof Object[]) {
            return Arrays.stream((Object[]) expected).anyMatch(v -> equal(actual, v));
        }
        if (expected instanceof Collection) {
            return ((Collection<?>) expected).stream().anyMatch(v -> equal(actual, v));
        }
        return equal(actual, expected);
    }

    private static boolean equal(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == expected;
        }
        if (actual instanceof Number && expected instanceof Number) {
            // Numbers are compared by their long values in this stub, so 1.5 matches 1, unlike a
            // database comparison, where the two differ.
            return ((Number) actual).longValue() == ((Number) expected).longValue();
        }
        return String.valueOf(actual).equals(String.valueOf(expected));
    }

    static <E> Comparator<E> comparator(com.adventnet.ds.query.SortColumn sort) {
        Object column = call(sort, "getColumn");
        String name = column == null ? null : String.valueOf(call(column, "getColumnName"));
        boolean ascending = !Boolean.FALSE.equals(call(sort, "isAscending"));
        Comparator<E> c = Comparator.comparing(e -> name == null ? null : (Comparable) EntityMeta.columnValue(e, name),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        return ascending ? c : c.reversed();
    }

    private static Object call(Object target, String method) {
        try {
            return target.getClass().getMethod(method).invoke(target);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
