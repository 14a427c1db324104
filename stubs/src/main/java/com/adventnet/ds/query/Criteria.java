// Stand-in for the maker's persistence library: a condition, either a column compared with a value (or another Column) or two conditions joined by AND/OR; negate() wraps it in NOT.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Criteria implements Serializable, Cloneable {
    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;
    private final Criteria leftCriteria;
    private final Criteria rightCriteria;
    private final String operator;
    private final boolean negated;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this(column, value, comparator, caseSensitive, null, null, null, false);
    }

    private Criteria(Column column, Object value, int comparator, boolean caseSensitive,
                     Criteria left, Criteria right, String operator, boolean negated) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.leftCriteria = left;
        this.rightCriteria = right;
        this.operator = operator;
        this.negated = negated;
    }

    public Criteria and(Criteria other) {
        return join(other, "AND");
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria and(Column column, Object value, int comparator, boolean caseSensitive) {
        return and(new Criteria(column, value, comparator, caseSensitive));
    }

    public Criteria or(Criteria other) {
        return join(other, "OR");
    }

    public Criteria or(Column column, Object value, int comparator) {
        return or(new Criteria(column, value, comparator));
    }

    public Criteria or(Column column, Object value, int comparator, boolean caseSensitive) {
        return or(new Criteria(column, value, comparator, caseSensitive));
    }

    private Criteria join(Criteria other, String op) {
        return other == null ? this : new Criteria(null, null, 0, true, this, other, op, false);
    }

    public Criteria negate() {
        return new Criteria(column, value, comparator, caseSensitive, leftCriteria, rightCriteria, operator, !negated);
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /** For a joined condition: its left part, else null. */
    public Criteria getLeftCriteria() {
        return leftCriteria;
    }

    public Criteria getRightCriteria() {
        return rightCriteria;
    }

    /** "AND" or "OR" for a joined condition, else null. */
    public String getOperator() {
        return operator;
    }

    public boolean isNegated() {
        return negated;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        String body = operator != null ? "(" + leftCriteria + " " + operator + " " + rightCriteria + ")"
                : "(" + column + " " + comparator + " " + (value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value) + ")";
        return negated ? "NOT " + body : body;
    }
}
