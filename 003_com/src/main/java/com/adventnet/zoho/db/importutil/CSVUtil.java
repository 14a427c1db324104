package com.adventnet.zoho.db.importutil;

import java.util.ArrayList;
import org.apache.commons.csv.CSVParser;

public class CSVUtil {
    public static String[] getNextLine(CSVParser cSVParser) {
        throw new UnsupportedOperationException("CSVUtil.getNextLine not written yet");
    }

    public static void readHeaders(CSVParser cSVParser, ArrayList<String> arrayList) {
        throw new UnsupportedOperationException("CSVUtil.readHeaders not written yet");
    }
}
