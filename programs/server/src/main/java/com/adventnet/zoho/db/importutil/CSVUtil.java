package com.adventnet.zoho.db.importutil;

import java.io.IOException;
import java.util.ArrayList;
import za.org.apache.commons.csv.CSVParser;

public class CSVUtil {
    /** The values of the next record; null at the end of the data. */
    public static String[] getNextLine(CSVParser parser) throws IOException {
        return parser.getLine();
    }

    /** Adds the values of the next record (the header) to the list. */
    public static void readHeaders(CSVParser parser, ArrayList<String> headers) throws IOException {
        String[] line = getNextLine(parser);
        if (line != null) {
            for (String header : line) {
                headers.add(header);
            }
        }
    }
}
