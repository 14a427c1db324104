package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class ZDBHTMLImportUtil {
    /** The rows of the file's table at index num (from 0) as CSV text, one record per table row. */
    public static StringBuffer getHtmlPageData(String name, int num) {
        Element table = getTable(name, num);
        StringBuffer data = new StringBuffer();
        try (CSVPrinter printer = new CSVPrinter(data, CSVFormat.DEFAULT)) {
            for (Element row : table.select("tr")) {
                for (Element cell : row.select("> th, > td")) {
                    printer.print(cell.text());
                }
                printer.println();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return data;
    }

    /** The HTML of the file's table at index num (from 0), shown as the import preview. */
    public static String getPreviewDataHtml(String name, int num) {
        return getTable(name, num).outerHtml();
    }

    private static Element getTable(String name, int num) {
        try {
            return Jsoup.parse(new File(name), null).select("table").get(num);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getSheetNames(String name, boolean flag, String name2, String name3, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBHTMLImportUtil.getSheetNames not written yet");
    }

    public static Object getSheetPreviewUsingAspose(String name, int num) {
        throw new UnsupportedOperationException("ZDBHTMLImportUtil.getSheetPreviewUsingAspose not written yet");
    }

    public static String getXLSXSheetAsCSVString(String name, int num, boolean flag, boolean flag3) {
        throw new UnsupportedOperationException("ZDBHTMLImportUtil.getXLSXSheetAsCSVString not written yet");
    }
}
