package com.adventnet.zoho.db.report;

import com.adventnet.zoho.db.grid.ZDBRow;

public class ZDBReportSummary {
    /** The op code of the COUNT function: the hash of its name, as the grid computes op codes. */
    public static final long COUNT = "COUNT".hashCode(); // No I18N

    /**
     * Fills the summary row with the report's functions (SUM, AVG, COUNT, MIN, MAX) over the data
     * rows from fromRow to toRow (exclusive), skipping the summary rows among them.
     */
    public static void fillSummaryRow(ZDBReportGrid zDBReportGrid, ZDBRow zDBRow, int fromRow, int toRow) {
        ReportViewConfig rvc = zDBReportGrid.rvc;
        Object[] result = new Object[rvc.functions.getRowCount()];
        for (int k = 0, l = rvc.viewCols.size(); k < l; k++) {
            if (rvc.fnStartArr[k] == -1) {
                continue;
            }
            for (int m = rvc.fnStartArr[k]; m < rvc.fnEndArr[k]; m++) {
                String fnName = ((String) rvc.functions.getValueAt(m, 2)).toUpperCase();
                double sum = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
                long count = 0;
                for (int r = fromRow; r < toRow; r++) {
                    ZDBRow row = zDBReportGrid.tableData.getRowAt(r);
                    Object value = row.type == 2 ? null : row.getCell(k).origValue;
                    if (value == null || "".equals(value)) {
                        continue;
                    }
                    double d = getDouble(value, null);
                    sum += d;
                    min = Math.min(min, d);
                    max = Math.max(max, d);
                    count++;
                }
                switch (fnName) {
                    case "COUNT": result[m] = count; break; // No I18N
                    case "SUM": result[m] = sum; break; // No I18N
                    case "AVG": result[m] = count == 0 ? null : sum / count; break; // No I18N
                    case "MIN": result[m] = count == 0 ? null : min; break; // No I18N
                    case "MAX": result[m] = count == 0 ? null : max; break; // No I18N
                    default: result[m] = null;
                }
            }
        }
        ZDBRow filled = zDBReportGrid.getSummaryRow(result, zDBRow.summaryForCol);
        for (int i = 0, j = filled.size(); i < j; i++) {
            zDBRow.set(i, filled.get(i));
        }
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
