package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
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
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONArray;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;

public class ZDBHTMLImportUtil {
    /** The rows of the file's table at index tableNo (from 0) as CSV text, one record per table row. */
    public static StringBuffer getHtmlPageData(String filePath, int tableNo) {
        Element table = getTable(filePath, tableNo);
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

    /** The HTML of the file's table at index tableNo (from 0), shown as the import preview. */
    public static String getPreviewDataHtml(String filePath, int tableNo) {
        return getTable(filePath, tableNo).outerHtml();
    }

    private static Element getTable(String filePath, int tableNo) {
        try {
            return Jsoup.parse(new File(filePath), null).select("table").get(tableNo);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The names of the sheets of the stored import file (under ZDBImportUtil.IMPORTED_FILE_DIR) as a
     * JSON array, in file order. An HTML file's tables are named "Table 1", "Table 2" and so on.
     */
    public static String getSheetNames(String fileType, boolean isFromGDrive, String fileName, String fileExtn, ZDBRequest request) throws Exception {
        String path = ZDBImportUtil.IMPORTED_FILE_DIR + fileName;
        JSONArray names = new JSONArray();
        boolean isHTML = "HTML".equals(fileType) || (fileExtn != null && fileExtn.toUpperCase().contains("HTM"));
        if (isHTML) {
            int count = Jsoup.parse(new File(path), null).select("table").size();
            for (int i = 1; i <= count; i++) {
                names.put("Table " + i);
            }
        } else {
            try (Workbook workbook = WorkbookFactory.create(new File(path), null, true)) {
                for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                    names.put(workbook.getSheetName(i));
                }
            }
        }
        return names.toString();
    }

    /**
     * The first rows (setting zdb.import.preview.rows, 100 by default) of the spreadsheet's sheet at
     * index sheetNo (from 0) as an HTML table, the preview shown before the import.
     */
    public static Object getSheetPreviewUsingAspose(String filePath, int sheetNo) throws Exception {
        int maxRows = Integer.parseInt(ZDBGlobalSettings.get("zdb.import.preview.rows", "100"));
        StringBuilder html = new StringBuilder("<table>");
        try (Workbook workbook = WorkbookFactory.create(new File(filePath), null, true)) {
            Sheet sheet = workbook.getSheetAt(sheetNo);
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            int count = 0;
            for (Row row : sheet) {
                if (count++ >= maxRows) {
                    break;
                }
                html.append("<tr>");
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    Cell cell = row.getCell(c);
                    html.append("<td>").append(cell == null ? "" : Entities.escape(formatter.formatCellValue(cell, evaluator))).append("</td>");
                }
                html.append("</tr>");
            }
        }
        return html.append("</table>");
    }

    /** The rows of the spreadsheet's sheet at index sheetNo (from 0) as CSV text; hidden rows and columns only when asked for. */
    public static String getXLSXSheetAsCSVString(String inputFileName, int sheetNo, boolean considerHiddenRows, boolean considerHiddenCols) throws Exception {
        String outName = "sheet" + System.nanoTime();
        File csv = FileParseUtil.convertXLSToCSV(inputFileName, sheetNo, considerHiddenRows, considerHiddenCols, outName, System.getProperty("java.io.tmpdir"), null);
        try {
            return new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        } finally {
            csv.delete();
        }
    }
}
