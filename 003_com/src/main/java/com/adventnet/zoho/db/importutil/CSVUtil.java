package com.adventnet.zoho.db.importutil;

import java.util.ArrayList;
import java.util.Iterator;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class CSVUtil {
    /** The values of the next record; null at the end of the data. */
    public static String[] getNextLine(CSVParser parser) {
        Iterator<CSVRecord> records = parser.iterator();
        if (!records.hasNext()) {
            return null;
        }
        return records.next().values();
    }

    /** Adds the values of the next record (the header) to the list. */
    public static void readHeaders(CSVParser parser, ArrayList<String> headers) {
        String[] line = getNextLine(parser);
        if (line != null) {
            for (String header : line) {
                headers.add(header);
            }
        }
    }
}
