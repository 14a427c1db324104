package com.adventnet.zoho.db.dashboard;

/**
 * Walks an old-model dashboard, dashboard[row][column][element] (element details, see
 * ZDBDashboardElement), row by row, each row column by column. After next() the position
 * questions (isRowStart, isColumnEnd…) are about the element it returned.
 */
public class ZDBDSIterator {
    private static final String PAGE_BREAK = "pagebreak=\"true\""; // No I18N

    private final Object[][][][] dashboard;

    private int row = 0;

    private int col = 0;

    private int elem = -1;

    /** The position of the element next() returned. */
    private int curRow = -1;

    private int curCol = -1;

    private int curElem = -1;

    public ZDBDSIterator(Object[][][][] dashboard) {
        this.dashboard = dashboard != null ? dashboard : new Object[0][][][];
    }

    /** The position after (r, c, e), skipping empty columns and rows; null at the end. */
    private int[] following(int r, int c, int e) {
        e++;
        while (r < dashboard.length) {
            Object[][][] cols = dashboard[r];
            while (cols != null && c < cols.length) {
                if (cols[c] != null && e < cols[c].length) {
                    return new int[] {r, c, e};
                }
                c++;
                e = 0;
            }
            r++;
            c = 0;
            e = 0;
        }
        return null;
    }

    public boolean hasNext() {
        return following(row, col, elem) != null;
    }

    public ZDBDashboardElement next() {
        int[] pos = following(row, col, elem);
        if (pos == null) {
            throw new java.util.NoSuchElementException();
        }
        row = pos[0];
        col = pos[1];
        elem = pos[2];
        curRow = row;
        curCol = col;
        curElem = elem;
        Object[] det = dashboard[row][col][elem];
        return new ZDBDashboardElement(det, elem == dashboard[row][col].length - 1);
    }

    /** The element is the first one of its row. */
    public boolean isRowStart() {
        int[] prev = previousOf(curRow, curCol, curElem);
        return prev == null || prev[0] != curRow;
    }

    /** The element is the last one of its row. */
    public boolean isRowEnd() {
        int[] next = following(curRow, curCol, curElem);
        return next == null || next[0] != curRow;
    }

    /** The element is the last one of its column. */
    public boolean isColumnEnd() {
        int[] next = following(curRow, curCol, curElem);
        return next == null || next[0] != curRow || next[1] != curCol;
    }

    /** A new column starts with this element (it is the first of its column). */
    public boolean openColumn(int colCount, long columnSpan) {
        return curElem == 0 || isRowStart();
    }

    /** The element starts a row that follows a page break (a row whose first element is the page-break HTML). */
    public boolean createNewPage() {
        if (!isRowStart() || curRow == 0) {
            return false;
        }
        for (int r = curRow - 1; r >= 0; r--) {
            Object[][][] cols = dashboard[r];
            if (cols != null && cols.length > 0 && cols[0] != null && cols[0].length > 0) {
                Object[] first = cols[0][0];
                return first != null && first.length > 8 && first[8] != null && first[8].toString().contains(PAGE_BREAK);
            }
        }
        return false;
    }

    /** The position before (r, c, e); null at the start. */
    private int[] previousOf(int r, int c, int e) {
        e--;
        while (r >= 0) {
            Object[][][] cols = dashboard[r];
            while (cols != null && c >= 0) {
                if (e >= 0 && cols[c] != null && e < cols[c].length) {
                    return new int[] {r, c, e};
                }
                c--;
                e = c >= 0 && cols[c] != null ? cols[c].length - 1 : -1;
            }
            r--;
            if (r >= 0) {
                c = dashboard[r] != null ? dashboard[r].length - 1 : -1;
                e = c >= 0 && dashboard[r][c] != null ? dashboard[r][c].length - 1 : -1;
            }
        }
        return null;
    }
}
