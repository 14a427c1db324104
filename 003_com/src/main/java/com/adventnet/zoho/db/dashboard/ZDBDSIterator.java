package com.adventnet.zoho.db.dashboard;

public class ZDBDSIterator {
    public ZDBDSIterator(Object[][][][] objectssss) {
        throw new UnsupportedOperationException("ZDBDSIterator constructor not written yet");
    }

    public boolean createNewPage() {
        throw new UnsupportedOperationException("ZDBDSIterator.createNewPage not written yet");
    }

    public boolean hasNext() {
        throw new UnsupportedOperationException("ZDBDSIterator.hasNext not written yet");
    }

    public boolean isColumnEnd() {
        throw new UnsupportedOperationException("ZDBDSIterator.isColumnEnd not written yet");
    }

    public boolean isRowEnd() {
        throw new UnsupportedOperationException("ZDBDSIterator.isRowEnd not written yet");
    }

    public boolean isRowStart() {
        throw new UnsupportedOperationException("ZDBDSIterator.isRowStart not written yet");
    }

    public ZDBDashboardElement next() {
        throw new UnsupportedOperationException("ZDBDSIterator.next not written yet");
    }

    public boolean openColumn(int num, long id) {
        throw new UnsupportedOperationException("ZDBDSIterator.openColumn not written yet");
    }
}
