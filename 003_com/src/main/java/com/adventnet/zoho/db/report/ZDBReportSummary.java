package com.adventnet.zoho.db.report;

import com.adventnet.zoho.db.grid.ZDBRow;

public class ZDBReportSummary {
    /** The op code of the COUNT function: the hash of its name, as the grid computes op codes. */
    public static final long COUNT = "COUNT".hashCode(); // No I18N

    public static void fillSummaryRow(ZDBReportGrid zDBReportGrid, ZDBRow zDBRow, int num, int num3) {
        throw new UnsupportedOperationException("ZDBReportSummary.fillSummaryRow not written yet");
    }

    /**
     * The number in a cell: a Number as is, text with its grouping and currency marks removed (with
     * the column's details the value is in the column's shown format); 0 for an empty or
     * non-numeric cell.
     */
    public static double getDouble(Object value, Object viewColDet) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        String text = value.toString().trim();
        if (viewColDet != null) {
            text = text.replaceAll("[^0-9.Ee+-]", ""); // No I18N
        }
        try {
            return text.isEmpty() ? 0 : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
