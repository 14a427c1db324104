package com.adventnet.zoho.db.grid;

import java.util.ArrayList;

/**
 * One row of a grid: a cell per column. type is 1 for a data row, 2 for the summary row of a group
 * (of the grouped column summaryForCol, -1 for the grand summary) and 3 for a section header.
 */
public class ZDBRow extends ArrayList<Object> {
    public int type = 1;

    public int summaryForCol = -1;

    public boolean skipRow;

    public boolean isPiiData;

    public Long colId;

    public ZDBRow(ZDBDataSetModel model, int columnCount) {
        super(columnCount);
    }

    public ZDBCell getCell(int col) {
        return (ZDBCell) get(col);
    }
}
