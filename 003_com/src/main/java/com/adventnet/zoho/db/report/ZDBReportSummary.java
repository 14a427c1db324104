package com.adventnet.zoho.db.report;

import com.adventnet.zoho.db.grid.ZDBRow;

public class ZDBReportSummary {
    /** The op code of the COUNT function: the hash of its name, as the grid computes op codes. */
    public static final long COUNT = "COUNT".hashCode(); // No I18N

    public static void fillSummaryRow(ZDBReportGrid zDBReportGrid, ZDBRow zDBRow, int num, int num3) {
        throw new UnsupportedOperationException("ZDBReportSummary.fillSummaryRow not written yet");
    }

    public static double getDouble(Object obj, Object obj1) {
        throw new UnsupportedOperationException("ZDBReportSummary.getDouble not written yet");
    }
}
