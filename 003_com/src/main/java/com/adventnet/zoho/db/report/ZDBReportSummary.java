package com.adventnet.zoho.db.report;

import com.adventnet.zoho.db.grid.ZDBRow;

public class ZDBReportSummary {
    public static final long COUNT = null /*VAL*/;

    public static void fillSummaryRow(ZDBReportGrid zDBReportGrid, ZDBRow zDBRow, int num, int num3) {
        throw new UnsupportedOperationException("ZDBReportSummary.fillSummaryRow not written yet");
    }

    public static double getDouble(Object obj, Object obj1) {
        throw new UnsupportedOperationException("ZDBReportSummary.getDouble not written yet");
    }
}
