/*
 * Writes batches of string-map rows as CSV through a printer that wraps the given writer. The
 * header row comes from the keys of the first non-empty batch, and each row after it is the row's
 * values in the map's iteration order.
 */
package com.adventnet.zoho.db.onpremise.metrack.integdata;

import java.io.BufferedWriter;
import java.util.List;
import java.util.Map;

import za.org.apache.commons.csv.CSVPrinter;

public class CSVOutputWriter implements OutputWriter {
    private final BufferedWriter writer;

    private final CSVPrinter printer;

    private boolean isHeaderWritten;

    public CSVOutputWriter(BufferedWriter writer) throws Exception {
        this.writer = writer;
        this.printer = new CSVPrinter(writer);
        isHeaderWritten = false;
    }

    @Override
    public void write(List<Map<String, String>> data) throws Exception {
        if (data.isEmpty()) {
            return;
        }

        if (!isHeaderWritten) {
            // Only the first row ever seen sets the header, so later rows must iterate their
            // values in the same key order or the columns will not line up.
            printer.println(data.get(0).keySet().toArray(new String[0]));
            isHeaderWritten = true;
        }

        for (Map<String, String> row : data) {
            printer.println(row.values().toArray(new String[0]));
        }
    }

    public void close() throws Exception {
        writer.close();
    }
}
