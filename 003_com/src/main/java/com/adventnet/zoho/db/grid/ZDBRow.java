package com.adventnet.zoho.db.grid;

public class ZDBRow {
    public boolean type;

    public int summaryForCol;

    public boolean skipRow;

    public boolean isPiiData;

    public Object colId;

    public ZDBRow(ZDBDataSetModel zDBDataSetModel, int num) {
        throw new UnsupportedOperationException("ZDBRow constructor not written yet");
    }

    public void add(ZDBCell zDBCell) {
        throw new UnsupportedOperationException("ZDBRow.add not written yet");
    }

    public ZDBCell getCell(int num) {
        throw new UnsupportedOperationException("ZDBRow.getCell not written yet");
    }

    public void set(int num, ZDBCell zDBCell) {
        throw new UnsupportedOperationException("ZDBRow.set not written yet");
    }
}
