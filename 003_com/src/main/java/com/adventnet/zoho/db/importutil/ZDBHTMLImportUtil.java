package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.bi.fileparseutil.FileParseUtil;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

    /** The rows of the spreadsheet's sheet at index num (from 0) as CSV text; hidden rows and columns only when asked for. */
    public static String getXLSXSheetAsCSVString(String name, int num, boolean flag, boolean flag3) throws Exception {
        String outName = "sheet" + System.nanoTime();
        File csv = FileParseUtil.convertXLSToCSV(name, num, flag, flag3, outName, System.getProperty("java.io.tmpdir"), null);
        try {
            return new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        } finally {
            csv.delete();
        }
    }
}
