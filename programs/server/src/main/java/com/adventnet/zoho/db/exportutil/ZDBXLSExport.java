/*
 * Exports a grid view to an output stream as an Excel workbook, in the older xls format or in xlsx
 * as chosen by XLSEXPFORMAT. Rows are written in chunks as CSV to temporary files, each chunk
 * sized to fit one sheet. Each file is loaded back into a scratch workbook using one custom parser
 * per exported column, built from that column's number, currency or date format. Its rows are then
 * copied into a new sheet of the result workbook. The in-memory path and the streaming path (used
 * when the data set has a large-data handler) both check the column and cell limits before
 * building anything. Counting the columns also stores the URL column's position as the request
 * attribute URLCOLUMNINDEX, which the hyperlink step reads later, so the counting must run first.
 */
package com.adventnet.zoho.db.exportutil;

import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.grid.ZDBDataSetModel;
import com.adventnet.zoho.db.grid.ZDBGrid;
import com.adventnet.zoho.db.grid.ZDBGridConstants;
import com.adventnet.zoho.db.grid.ZDBRow;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.Comment;
import com.aspose.cells.Encoding;
import com.aspose.cells.HyperlinkCollection;
import com.aspose.cells.ICustomParser;
import com.aspose.cells.License;
import com.aspose.cells.OoxmlSaveOptions;
import com.aspose.cells.Row;
import com.aspose.cells.RowCollection;
import com.aspose.cells.TxtLoadOptions;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.cells.WorksheetCollection;
import com.zoho.bi.datatypeutil.FileMetaDataConfig;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

public class ZDBXLSExport implements SQLQueryColConstants, ZDBGridConstants, ZDBExportErrorCodes, ZDBExportConstants, ZAQueryConstants, ZDBReportAPIConstants {

    private static final String                                     ASPOSE_LICENSE_PATH                          = AppResources.getProperty("server.dir") + "/licenses/Aspose.Total.Java.lic";

    private static final Logger                                     LOGGER                                       = Logger.getLogger(ZDBXLSExport.class.getName());

    /**
     * Maps a unit symbol to the Excel format suffix that scales the value; each trailing comma in
     * an Excel number format divides by 1000, so K shows thousands, M millions and B billions.
     */
    public static final Map<String, String>                         FORMAT_CODE_UNIT_SYMBOLS;

    /**
     * Optional decimal patterns used when a unitised column has no fixed decimal places; for
     * example, 1500 formatted with K becomes #,##0.0##,"K" and displays as 1.5K.
     */
    public static final Map<String, String>                         MAX_DECIMAL_PLACES_FOR_UNIT_SYMBOLS;

    public static final String                                      EXPORT_THOUSAND_SEPERATOR                    = ",";

    public static final String                                      EXPORT_DECIMAL_SEPERATOR                     = ".";

    /**
     * Decimal pattern for DECIMAL_NUMBER columns without fixed places: up to fifteen optional
     * digits, so trailing zeros are not shown.
     */
    public static final String                                      EXPORT_MAXIMUM_DECIMALPLACES                 = "###############";

    /**
     * Decimal pattern for PERCENT columns without fixed places: one fixed digit followed by
     * optional digits.
     */
    public static final String                                      DEFAULT_DECIMALFORMAT_PERCENT                = "0##############";
    
    static {

        Map<String, String> symbolToFormatCode = new HashMap<String, String>();

        symbolToFormatCode.put("K", ",\"K\"");
        symbolToFormatCode.put("M", ",,\"M\"");
        symbolToFormatCode.put("B", ",,,\"B\"");

        FORMAT_CODE_UNIT_SYMBOLS = Collections.unmodifiableMap(symbolToFormatCode);

        // the thousand symbol(K) needs 3 decimal places. 
        // So additional decimal places sent with the format.

        Map<String, String> maxDecimalPlaces = new HashMap<String, String>();

        maxDecimalPlaces.put("K", "0##");
        maxDecimalPlaces.put("M", "0#####");
        maxDecimalPlaces.put("B", "0########");

        MAX_DECIMAL_PLACES_FOR_UNIT_SYMBOLS = Collections.unmodifiableMap(maxDecimalPlaces);
    }

    /**
     * In-memory path: the rows up to realEndIndex are cut into sheet-sized chunks, and each chunk
     * goes through a temporary CSV file and a scratch workbook into its own sheet of the result
     * workbook. The workbook is saved to out only after every sheet has been filled and
     * auto-fitted.
     */
    public static void exportViewAsXLS(OutputStream out, HashMap<Object, String> conf, ZDBRequest req, Long viewId, int realStartIndex, int realEndIndex, int freezeIDX, ArrayList<Object[]> viewCols, List<Object[]>[] xHeaderModel, ZDBDataSetModel tableData, HttpServletResponse response, ZDBGrid grid) throws IOException, Exception {
        int sheetCounter = 0;
        FileInputStream myStream = null;

        Writer pw = null;
        try {
            // the library's licence file, where one is installed (the library works without one)
            if (new File(ASPOSE_LICENSE_PATH).isFile()) {
                myStream = new FileInputStream(ASPOSE_LICENSE_PATH);
                new License().setLicense(myStream);
            }

            // remainingRows and totalRows both start at realEndIndex, which is used as a row
            // count. realStartIndex is used only as the first chunk start in the new flow; the
            // older flow recomputes each start from sheetCounter.
            int startIndex = realStartIndex;
            int endIndex = realEndIndex;
            int remainingRows = realEndIndex;
            int totalRows = realEndIndex;

            int expFormat = Integer.parseInt(conf.get("XLSEXPFORMAT"));

            // These are the standard sheet row limits: 1048576 for xlsx and 65536 for xls.
            int sheetRowLimit = expFormat == 1 ? 1048576 : 65536;

            boolean headPresent = Boolean.valueOf(conf.get("HEADER"));

            // Rows taken by the header and by the optional criteria and drill-flow lines are
            // subtracted so that the data and those lines together fit on one sheet. For example,
            // an xls export with a header and criteria shown leaves 65536 - 1 - 2 = 65533 data
            // rows per sheet.
            sheetRowLimit = sheetRowLimit - (headPresent ? 1 : 0);

            Boolean showUf = "true".equals(conf.get("SHOWUFCR"));
            sheetRowLimit = sheetRowLimit - (showUf ? 2 : 0);

            Boolean showDrillflow = "true".equals(conf.get("SHOWDRILLFLOW"));
            sheetRowLimit = sheetRowLimit - (showDrillflow ? 2 : 0);

            String whatToExport = conf.get("WHATTO");
            boolean includeHidden = Boolean.valueOf(conf.get("HIDDEN"));
            boolean includeRowIds = Boolean.valueOf(conf.get("ROWIDS"));
            boolean includePiiForSplCase = ZDBExportAPI.includePiiForSplCase(grid, req);
            // A special-case PII allowance overrides the PIICOL flag; otherwise PIICOL decides.
            boolean includePii = includePiiForSplCase ? includePiiForSplCase : Boolean.valueOf(conf.get("PIICOL"));
            boolean isPasswordProtected = conf.get("SETPASSWORD") != null ? Boolean.parseBoolean(conf.get("SETPASSWORD")) : false;
            String password = isPasswordProtected ? conf.get("EXPPASSWORD") : null;
            int validCols = 0;

            ArrayList<ICustomParser> customParsersList = new ArrayList<ICustomParser>();
            
            // SELECTEDCOLUMNS is a comma-separated list; when it is absent, an empty array goes to
            // the column-validity checks.
            String[] colArray = conf.containsKey("SELECTEDCOLUMNS") ? conf.get("SELECTEDCOLUMNS").toString().split(",") : new String[] {};

            // Besides returning the count, this fills customParsersList with one entry per
            // exported column and may set the URLCOLUMNINDEX request attribute.
            validCols = getValidColCountAndCustomParsersToExport(req, viewCols, includeHidden, includeRowIds, whatToExport, customParsersList, colArray, includePii);

            // The projected cell count for the whole export is checked before any work is done;
            // for example, 50 columns × 20000 rows gives 1,000,000 cells, which is compared with
            // XLS_SHEET_CELLCOUNT_LIMIT.
            int cellCount = validCols * totalRows;
            boolean suppressEmail = Boolean.valueOf(conf.get("CANCELMAILONNODATA"));
            // An empty result fails only when CANCELMAILONNODATA is set. Otherwise the chunk loop
            // below is skipped and a workbook with one empty sheet is saved.
            if (suppressEmail && totalRows == 0) {
                throw new ZDBException(DATA_EMPTY, null, null);
            }
            if (cellCount > XLS_SHEET_CELLCOUNT_LIMIT) {
                LOGGER.log(Level.INFO, " Export As XLS - cell limit exceeded - cell count is {0}", cellCount);
                throw new ZDBException(XLS_CELL_LIMIT_EXCEEDS, null, null);
            }

            // 16384 columns is the xlsx maximum and 256 the xls maximum.
            if (validCols > (expFormat == 1 ? 16384 : 256)) {
                throw new ZDBException(XLS_COL_LIMIT_EXCEEDS, new Object[] { (expFormat == 1 ? 16384 : 256) }, null);
            }

            Workbook resultBook = new Workbook();
            resultBook.getSettings().setMemorySetting(1);

            // Protection applies only when SETPASSWORD is true and a non-empty EXPPASSWORD comes
            // with it; the flag alone exports an unprotected file.
            if (isPasswordProtected && password != null && password.length() > 0) {
                if (expFormat == 0) {
                    // encryption options only for xls not applicable for xlsx
                    resultBook.setEncryptionOptions(1, 256);
                }

                resultBook.getSettings().setPassword(password);
                resultBook.protect(0, password);
            }
            WorksheetCollection resultWss = resultBook.getWorksheets();
            Worksheet sheet = resultWss.get(0);
            Cells resultCells = sheet.getCells();
            resultCells.setMemorySetting(1);
            HyperlinkCollection hyperlinks = sheet.getHyperlinks();
            // This per-user setting chooses how chunks are cut: the new flow counts only rows not
            // marked skipRow, while the older flow uses fixed windows of sheetRowLimit row
            // indexes.
            boolean isNewFlow = ZDBGlobalSettings.isNewImplmn(req.getZUID(), "zdb.export.xls.pivot.totalissue.fix");
            int count = 0;
            if(totalRows > 0){
                // Each pass produces one sheet. remainingRows must reach zero or below for the
                // loop to end, so each branch at the bottom must advance it.
                while (remainingRows > 0) {
                    // Each chunk gets its own temporary CSV file in the export directory, which is
                    // written and then reloaded below.
                    File newFile = ZDBFileUtil.createTempFile("Export", ".csv", ZDBExportUtil.EXPORT_DIR + "/");

                    try {
                        pw = new FileWriter(newFile);
                        if (isNewFlow) {
                            int i = startIndex;
                            int actCount = 0;
                            // Advances i until sheetRowLimit visible rows have been counted or the
                            // data ends, so skipped rows do not use up sheet capacity. For
                            // example, with a limit of 3 and row 1 skipped, i stops at 4 and the
                            // chunk covers indexes 0 to 3.
                            for (; actCount < sheetRowLimit && i < totalRows; i++) {
                                ZDBRow r = tableData.getRowAt(i);
                                if (!r.skipRow) {
                                    actCount++;
                                }
                            }
                            endIndex = i;
                        } else {
                            // In the older flow the window is fixed: sheet n covers indexes
                            // n*limit up to (n+1)*limit, clamped to totalRows.
                            startIndex = sheetCounter * sheetRowLimit;
                            endIndex = startIndex + sheetRowLimit <= totalRows ? startIndex + sheetRowLimit : totalRows;
                        }
                        // The criteria and drill-flow lines are written before the data, so they
                        // come before the data rows in every chunk and therefore on every sheet.
                        ZDBExportServlet.writeUFCritToWriter(pw, conf, req);
                        ZDBExportServlet.writeDrillFlowToWriter(pw, conf, req);
                        ZDBExportAPI.exportViewAsCSV(pw, viewCols, xHeaderModel, freezeIDX, startIndex, endIndex, tableData, conf, true, grid);
                        pw.flush();
                    } catch (Exception e) {
                        throw e;
                    } finally {
                        if (pw != null) {
                            try {
                                pw.close();
                            } catch (Exception e) {
                            }
                        }
                    }

                    // Numeric conversion is turned off and date conversion left on, so number
                    // cells are interpreted only through the per-column preferred parsers built
                    // earlier.
                    TxtLoadOptions opts = new TxtLoadOptions(1);
                    opts.setSeparator(',');
                    opts.setEncoding(Encoding.getDefault());
                    opts.setConvertNumericData(false);
                    opts.setConvertDateTimeData(true);
                    opts.setMemorySetting(1);
                    // The parser array keeps the null slots from customParsersList, so each
                    // entry's position matches its exported column's position.
                    ICustomParser[] customParserArray = new ICustomParser[customParsersList.size()];
                    customParserArray = customParsersList.toArray(customParserArray);
                    opts.setPreferredParsers(customParserArray);
                    Workbook newWB = new Workbook(newFile.getAbsolutePath(), opts);
                    Worksheet newSheet = newWB.getWorksheets().get(0);
                    Cells tmpCells = newSheet.getCells();
                    tmpCells.setMemorySetting(1);
                    // getMaxDataRow is zero-based, so adding 1 gives the number of rows in the
                    // scratch sheet.
                    int nextCount = count + tmpCells.getMaxDataRow() + 1;
                    // The first chunk reuses the workbook's default sheet; every later chunk adds
                    // a sheet and points resultCells and hyperlinks at it.
                    if (sheetCounter != 0) {
                        Worksheet ws = resultWss.get(resultWss.add());
                        resultCells = ws.getCells();
                        resultCells.setMemorySetting(1);
                        hyperlinks = ws.getHyperlinks();
                    }
                    // When the running total would pass the sheet limit, the counters restart from
                    // this chunk. Either way the number copied below equals the scratch sheet's
                    // row count: with count 65533 and 100 new rows, nextCount becomes 100 and
                    // count becomes 0, so 100 rows are copied.
                    if (nextCount > sheetRowLimit) {
                        nextCount = nextCount - count;
                        count = 0;
                    }
                    boolean addComments = Boolean.valueOf(conf.get("ADDCOMMENTS"));
                    // Comments are placed on the first row, so they are added only when that row
                    // is a header.
                    if (addComments && headPresent) {
                        setCommentFortheHeaderCells(tmpCells, viewCols, newSheet);
                    }
                    resultCells.copyRows(tmpCells, 0, 0, nextCount - count);
                    Object urlColumnIndex = req.getAttribute("URLCOLUMNINDEX");
                    // Only one URL column is linked: the attribute holds the position of the last
                    // URL column found while counting.
                    if (urlColumnIndex != null) {
                        createHyperLinkForURLs(((Integer) urlColumnIndex).intValue(), resultCells, hyperlinks);
                    }
                    count = nextCount;
                    ++sheetCounter;

                    if (isNewFlow) {
                        // The new flow measures what is left from endIndex, since rows before it
                        // were consumed by this chunk whether or not they were skipped.
                        remainingRows = totalRows - endIndex;
                        // The next chunk starts at endIndex, and remainingRows counts from
                        // endIndex.
                        startIndex = endIndex;
                    } else {
                        remainingRows = totalRows - sheetCounter * sheetRowLimit;
                    }
                }
            }
            // Auto-fitting runs once, after all sheets are filled, so column widths reflect all of
            // the copied data.
            int j = resultBook.getWorksheets().getCount();
            for (int i = 0; i < j; i++) {
                resultBook.getWorksheets().get(i).autoFitColumns();
            }
            OoxmlSaveOptions saveOptions = new OoxmlSaveOptions(expFormat == 1 ? 6 : 5);
            saveOptions.setExportCellName(true);
            resultBook.save(out, saveOptions);
        } finally {
            if (myStream != null) {
                try {
                    myStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Convenience overload that exports with no frozen-column index (-1) and no header model.
     */
    public static void exportViewAsXLS(OutputStream out, ArrayList<Object[]> viewCols, int startIndex, int endIndex, ZDBDataSetModel tableData, HashMap<Object, String> conf, ZDBRequest req, Long viewId, HttpServletResponse response, ZDBGrid grid) throws IOException, Exception {
        exportViewAsXLS(out, conf, req, viewId, startIndex, endIndex, -1, viewCols, null, tableData, response, grid);
    }

    /**
     * Chooses the streaming path when the data set has a large-data handler; otherwise it exports
     * the grid's real row range using only the view columns this request may see.
     */
    public static void exportViewAsXLS(ZDBGrid grid, OutputStream out, HashMap<Object, String> conf, ZDBRequest req, Long viewId, HttpServletResponse response) throws IOException, Exception {
        if (grid.tableData.getLargeDataSetHandler() != null) {
            LOGGER.log(Level.INFO, " Export As XLS -- using Streaming code ");
            exportViewAsXLSThroughStreaming(grid, out, conf, req, viewId, response);
        } else {
            ArrayList<Object[]> userPermCols = grid.vc.getUserViewCols(req);
            exportViewAsXLS(out, conf, req, viewId, grid.realStartIndex, grid.realEndIndex, grid.getFreezeIDX(), userPermCols, grid.xHeaderModel, grid.tableData, response, grid);
        }
    }

    /**
     * Returns the data rows that fit in one CSV file for the streaming path, subtracting only the
     * header row and the two criteria rows; for example, 1048576 with both enabled gives 1048573.
     */
    public static int getDataRowsLimitPerFile(int sheetRowLimit, HashMap<Object, String> conf) {
        boolean headPresent = Boolean.valueOf(conf.get("HEADER"));
        sheetRowLimit = sheetRowLimit - (headPresent ? 1 : 0);

        Boolean showUf = "true".equals(conf.get("SHOWUFCR"));
        sheetRowLimit = sheetRowLimit - (showUf ? 2 : 0);

        return sheetRowLimit;
    }

    /**
     * Streaming path: the CSV files are first produced by ZDBExportAPI, each holding at most
     * dataRowsLimitPerFile data rows. Each file then becomes one sheet, in file order. Nothing is
     * written to out when no CSV file is produced.
     */
    public static void exportViewAsXLSThroughStreaming(ZDBGrid grid, OutputStream out, HashMap<Object, String> conf, ZDBRequest req, Long viewId, HttpServletResponse response) throws IOException, Exception {
        int freezeIDX = grid.getFreezeIDX();
        List<Object[]>[] xHeaderModel = grid.xHeaderModel;
        ZDBDataSetModel tableData = grid.tableData;
        int totalRows = grid.tableData.getTotalRecordsCount();
        ArrayList<Object[]> vc = grid.vc.getUserViewCols(req);
        String whatToExport = conf.get("WHATTO");
        int expFormat = Integer.parseInt(conf.get("XLSEXPFORMAT"));
        int sheetRowLimit = expFormat == 1 ? 1048576 : 65536;
        boolean includeHidden = Boolean.valueOf(conf.get("HIDDEN"));
        boolean includeRowIds = Boolean.valueOf(conf.get("ROWIDS"));
        boolean includePiiForSplCase = ZDBExportAPI.includePiiForSplCase(grid, req);
        boolean includePii = includePiiForSplCase ? includePiiForSplCase : Boolean.valueOf(conf.get("PIICOL"));
        boolean isPasswordProtected = conf.get("SETPASSWORD") != null ? Boolean.parseBoolean(conf.get("SETPASSWORD")) : false;
        String password = isPasswordProtected ? conf.get("EXPPASSWORD") : null;
        int validCols = 0;
        
        ArrayList<ICustomParser> customParsersList = new ArrayList<ICustomParser>();

        String[] colArray = conf.containsKey("SELECTEDCOLUMNS") ? conf.get("SELECTEDCOLUMNS").toString().split(",") : new String[] {};
        
        validCols = getValidColCountAndCustomParsersToExport(req, vc, includeHidden, includeRowIds, whatToExport, customParsersList, colArray, includePii);

        int cellCount = validCols * totalRows;
        boolean SuppressEmail = Boolean.valueOf(conf.get("CANCELMAILONNODATA"));
        // The view type must be set before isSummaryView is consulted below.
        grid.tableData.setViewType(grid.vc);
        // Summary views are exempt from this early empty check; they are checked after streaming,
        // using getTotalRowCount.
        if (SuppressEmail && !grid.tableData.isSummaryView() && totalRows == 0) {
            throw new ZDBException(DATA_EMPTY, null, null);
        }

        throwExIfNotInXLSAllowedColAndCellLimit(expFormat, cellCount, validCols);

        int dataRowsLimitPerFile = getDataRowsLimitPerFile(sheetRowLimit, conf);

        ArrayList<File> csvFilesArrList = ZDBExportAPI.exportViewAsCSVFilesViaStreaming(vc, xHeaderModel, freezeIDX, dataRowsLimitPerFile, tableData, conf, req, grid);
        
        // For summary views the empty-data and limit checks are repeated with getTotalRowCount
        // once the CSV files exist, replacing the cell count computed from getTotalRecordsCount.
        if(grid.tableData.isSummaryView()){            
            if (SuppressEmail && grid.tableData.getTotalRowCount() <= 0) {
                throw new ZDBException(DATA_EMPTY, null, null);
            }
            
            cellCount = grid.tableData.getTotalRowCount() * validCols;
            
            throwExIfNotInXLSAllowedColAndCellLimit(expFormat, cellCount, validCols);
        }
        if (csvFilesArrList.size() > 0) {
            FileInputStream myStream = null;
            try {
                if (new File(ASPOSE_LICENSE_PATH).isFile()) {
                    myStream = new FileInputStream(ASPOSE_LICENSE_PATH);
                    new License().setLicense(myStream);
                }

                Workbook resultBook = new Workbook();
                resultBook.getSettings().setMemorySetting(1);
                if (isPasswordProtected && password != null && password.length() > 0) {
                    if (expFormat == 0) {
                        // encryption options only for xls not applicable for xlsx
                        resultBook.setEncryptionOptions(1, 256);
                    }

                    resultBook.getSettings().setPassword(password);
                    resultBook.protect(0, password);
                }
                WorksheetCollection resultWss = resultBook.getWorksheets();
                for (int i = 0; i < csvFilesArrList.size(); i++) {
                    Workbook tempWb = getXLSWorkBookForGivenCSVFile(csvFilesArrList.get(i), customParsersList);
                    // The workbook already has sheet 0, so a sheet is added only from the second
                    // file onward, which keeps sheet index i matched to file i.
                    if (i != 0) {
                        resultWss.add();
                    }
                    Worksheet sheet = resultWss.get(i);
                    Cells resultCells = sheet.getCells();
                    resultCells.setMemorySetting(1);
                    HyperlinkCollection hyperlinks = sheet.getHyperlinks();
                    Worksheet newSheet = tempWb.getWorksheets().get(0);
                    Cells tempCells = newSheet.getCells();
                    tempCells.setMemorySetting(1);
                    boolean addComments = Boolean.valueOf(conf.get("ADDCOMMENTS"));
                    boolean headPresent = Boolean.valueOf(conf.get("HEADER"));
                    if (addComments && headPresent) {
                        setCommentFortheHeaderCells(tempCells, vc, newSheet);
                    }
                    // Copies up to the full format row limit rather than the per-file data limit,
                    // so everything in the scratch sheet, including any header or criteria rows,
                    // is copied.
                    resultCells.copyRows(tempCells, 0, 0, sheetRowLimit);
                    Object urlColumnIndex = req.getAttribute("URLCOLUMNINDEX");
                    if (urlColumnIndex != null) {
                        createHyperLinkForURLs(((Integer) urlColumnIndex).intValue(), resultCells, hyperlinks);
                    }

                    resultWss.get(i).autoFitColumns();
                }

                OoxmlSaveOptions saveOptions = new OoxmlSaveOptions(expFormat == 1 ? 6 : 5);
                saveOptions.setExportCellName(true);
                resultBook.save(out, saveOptions);
            } finally {
                if (myStream != null) {
                    try {
                        myStream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Loads a CSV file into a scratch workbook with the same options as the in-memory path: comma
     * separator, default encoding, date conversion, and numeric parsing left to the per-column
     * preferred parsers.
     */
    public static Workbook getXLSWorkBookForGivenCSVFile(File csvFile, ArrayList<ICustomParser> customParsersList) throws Exception {
        TxtLoadOptions opts = new TxtLoadOptions(1);
        opts.setSeparator(',');
        opts.setEncoding(Encoding.getDefault());
        opts.setConvertNumericData(false);
        opts.setConvertDateTimeData(true);
        opts.setMemorySetting(1);
        ICustomParser[] customParserArray = new ICustomParser[customParsersList.size()];
        customParserArray = customParsersList.toArray(customParserArray);
        opts.setPreferredParsers(customParserArray);
        return new Workbook(csvFile.getAbsolutePath(), opts);
    }

    /**
     * Throws XLS_CELL_LIMIT_EXCEEDS first if the cell count is over the limit, then
     * XLS_COL_LIMIT_EXCEEDS with the format's column limit as its argument.
     */
    public static void throwExIfNotInXLSAllowedColAndCellLimit(int expFormat, int cellCount, int validCols) throws Exception {
        if (cellCount > XLS_SHEET_CELLCOUNT_LIMIT) {
            LOGGER.log(Level.INFO, " Export As XLS - cell limit exceeded - cell count is {0}", cellCount);
            throw new ZDBException(XLS_CELL_LIMIT_EXCEEDS, null, null);
        }

        if (validCols > (expFormat == 1 ? 16384 : 256)) {
            throw new ZDBException(XLS_COL_LIMIT_EXCEEDS, new Object[] { (expFormat == 1 ? 16384 : 256) }, null);
        }
    }

    /**
     * Walks the view columns in order and counts those that pass isValidColumn. For each one it
     * appends exactly one entry to customParsersList, null when the column has no custom format,
     * so list positions follow exported column order. A URL column's position among exported
     * columns, not its view index, is stored on the request, and a later URL column overwrites an
     * earlier one.
     */
    public static int getValidColCountAndCustomParsersToExport(ZDBRequest req, ArrayList<Object[]> viewCols, boolean includeHidden, boolean includeRowIds, String whatToExport, ArrayList<ICustomParser> customParsersList, String[] colArray, boolean includePii) {
        int counter = 0;
        int j = viewCols.size();
        for (int i = 0; i < j; i++) {
            if (ZDBExportAPI.isValidColumn(viewCols, i, includeHidden, includeRowIds, whatToExport, colArray, includePii)) {
                Object[] column = viewCols.get(i);
                // Element 6 of the column array is read as the column's data type.
                String dataType = column[6].toString();
                if (dataType.equalsIgnoreCase("URL")) {
                    req.setAttribute("URLCOLUMNINDEX", Integer.valueOf(counter));
                }
                counter++;

                addCustomParserForTheColumn(column, dataType, viewCols, customParsersList);
            }
        }

        return counter;
    }

    /**
     * Adds the description in element 26 of each column as a note on its header cell in the first
     * row. k advances only for columns valid under fixed arguments (no hidden columns, no row ids,
     * "view", no selection, no PII), so notes line up with the headers only when the export used
     * the same column choice. Blank or null descriptions get no note, but k still advances.
     */
    public static void setCommentFortheHeaderCells(Cells tempCells, ArrayList<Object[]> viewCols, Worksheet newSheet) {
        Row r = tempCells.getRows().get(0);
        int k = 0;
        for (int j = 0; j < viewCols.size(); j++) {
            boolean isValidColumn = ZDBExportAPI.isValidColumn(viewCols, j, false, false, "view", new String[] {}, false);
            if (isValidColumn) {
                Object coldesc = viewCols.get(j)[26];
                if (coldesc != null && !coldesc.toString().trim().equals("")) {
                    Cell c = r.get(k);
                    int commentIndex = newSheet.getComments().add(c.getName());
                    Comment comment = newSheet.getComments().get(commentIndex);
                    comment.setNote(coldesc.toString());
                }
                k++;
            }
        }
    }

    /**
     * Always appends exactly one entry, keeping the parser list aligned with exported columns.
     */
    public static void addCustomParserForTheColumn(Object[] column, String dataType, ArrayList<Object[]> viewCols, ArrayList<ICustomParser> customParsersList) {
        String format = getCustomFormatFortheColumn(dataType, column, customParsersList);

        if (format == null) {
            customParsersList.add(null);
        } else {
            customParsersList.add(new CustomParserForXLS(format, dataType));
        }

    }

    /**
     * Returns an Excel format code for number, percent, currency and date columns, or null when no
     * custom format applies. Null is returned for other types, an "A" unit, the "iw" currency
     * locale, and date patterns with a zone or milliseconds.
     */
    public static String getCustomFormatFortheColumn(String dataType, Object[] column, ArrayList<ICustomParser> customParsersList) {
        String format = null;
        if (!dataType.equalsIgnoreCase("DATE") && !dataType.equalsIgnoreCase("DATE_AS_DATE")) {
            if (dataType.equalsIgnoreCase("NUMBER") || dataType.equalsIgnoreCase("POSITIVE_NUMBER") || dataType.equalsIgnoreCase("DECIMAL_NUMBER") || dataType.equalsIgnoreCase("PERCENT")) {
                format = getFormatStringForExcel(column, dataType);
            } else if (dataType.equalsIgnoreCase("CURRENCY")) {
                format = getFormatStringForExcel(column, dataType);
                // Elements 34, 27 and 36 hold the symbol flag, the currency locale information and
                // the negative-style flag.
                boolean showSymbol = ((Boolean) column[34]).booleanValue();
                if (format != null && showSymbol) {
                    // The currency information defaults to "en;US;". Its part before ':' is split
                    // on ';' into language, country and optionally a fourth part, which is used as
                    // the symbol text.
                    String currencyInfo = column[27] != null ? (String) column[27] : "en;US;";
                    String[] formatInfo = ZDBParseUtil.splitString(currencyInfo, ':', '\\');
                    String[] localeInfo = ZDBParseUtil.splitString(formatInfo[0], ';', '\\');
                    // A shared locale instance keyed by the whole locale string is preferred;
                    // otherwise one is built from the language and country parts.
                    Locale locale = FileMetaDataConfig.LOCALE_INSTANCES.get(formatInfo[0]);
                    if (locale == null) {
                        locale = new Locale(localeInfo[0], localeInfo[1]);
                    }
                    DecimalFormat df = (DecimalFormat) NumberFormat.getCurrencyInstance(locale);
                    if (localeInfo.length == 4) {
                        // With four locale parts, the quoted symbol is placed before the number
                        // followed by a space; for example, #,##0.00 becomes "X" #,##0.00 when the
                        // fourth part is X.
                        format = "\"" + localeInfo[3] + "\" " + format;
                    } else if (localeInfo[0].equalsIgnoreCase("ar")) {
                        // For Arabic the locale's positive prefix is quoted and placed after the
                        // number instead of before it.
                        format = format + "\"" + df.getPositivePrefix() + "\"";
                    } else {
                        if (localeInfo[0].equalsIgnoreCase("iw")) {
                            return null;
                        }
                        // Otherwise the locale's own positive prefix and suffix are wrapped around
                        // the number, each only when non-empty.
                        if (!df.getPositivePrefix().isEmpty()) {
                            format = "\"" + df.getPositivePrefix() + "\"" + format;
                        }

                        if (!df.getPositiveSuffix().isEmpty()) {
                            format = format + "\"" + df.getPositiveSuffix() + "\"";
                        }
                    }
                }
                Boolean negative = (Boolean) column[36];
                // When the negative flag is false, a second section shows negatives in
                // parentheses, repeating any symbol; for example, #,##0.00 becomes
                // #,##0.00;(#,##0.00).
                if (format != null && negative == false) {
                    format = format + ";(" + format + ")";
                }
            }
        } else {
            // Date columns take the pattern in element 35 and adapt it to Excel syntax. Every
            // lowercase a becomes AM/PM, and EEEE and EEE become DDDD and DDD; for example,
            // dd/MM/yyyy hh:mm a becomes dd/MM/yyyy hh:mm AM/PM.
            format = column[35].toString();

            format = format.replace("a", "AM/PM");

            format = format.replace("EEEE", "DDDD").replace("EEE", "DDD");

            // Patterns containing z or "milli" (case-insensitive) get no custom format.
            format = (format.toLowerCase().contains("z") || format.toLowerCase().contains("milli")) ? null : format;
        }

        return format;
    }

    /**
     * Builds an Excel number format from the thousand-separator index (element 32), the decimal
     * places (element 33), the symbol flag (element 34) and the unit symbol (element 57). For
     * example, with a separator, 2 places and unit M it returns #,##0.00,,"M". An "A" unit returns
     * null.
     */
    public static String getFormatStringForExcel(Object[] column, String dataType) {
        boolean isUnitApplied = column[57] != null && !"None".equalsIgnoreCase((String) column[57]) && !"undefined".equalsIgnoreCase((String) column[57]);

        if (isUnitApplied && "A".equalsIgnoreCase((String) column[57])) {
            return null;
        }

        // A '\0' entry in the separator table means no grouping, which gives a plain 0 base.
        char thouSep = ZDBMetaDataConstants.THOUSAND_SEP_SYMBOL[((Integer) column[32]).intValue()];

        String format = null;
        if (thouSep == '\0') {
            format = "0";
        } else {
            format = "#,##0";
        }
        int deciPlaces = ((Integer) column[33]).intValue();

        if (deciPlaces > 0) {
            format = format + ".";
            for (int i = 0; i < deciPlaces; i++) {
                format = format + "0";
            }
        }
        // -1 decimal places means no fixed count. DECIMAL_NUMBER and PERCENT columns then get
        // optional digits, unless a unit is applied, in which case the unit's own optional digits
        // are added below instead.
        if ((deciPlaces == -1) && !isUnitApplied && (dataType.equalsIgnoreCase("DECIMAL_NUMBER") || dataType.equalsIgnoreCase("PERCENT"))) {

            format = format + "." + (dataType.equalsIgnoreCase("DECIMAL_NUMBER") ? EXPORT_MAXIMUM_DECIMALPLACES : DEFAULT_DECIMALFORMAT_PERCENT);
        }
        boolean showSymbol = ((Boolean) column[34]).booleanValue();

        if (dataType.equalsIgnoreCase("PERCENT") && showSymbol) {
            format = format + "%";
        }

        if (isUnitApplied) {
            String unitSymbol = (String) column[57];

            // With no fixed decimals the unit's optional-digit pattern is added before the scaling
            // suffix, giving #,##0.0##,"K" for K.
            if (deciPlaces == -1) {
                format = format + "." + MAX_DECIMAL_PLACES_FOR_UNIT_SYMBOLS.get(unitSymbol);
            }

            String unitFormat = FORMAT_CODE_UNIT_SYMBOLS.get(unitSymbol);
            format = format + unitFormat;
        }
        return format;
    }

    /**
     * Turns every non-null cell in the given column into a hyperlink whose target is the cell's
     * own text. It starts at row 1, so the first row, which holds the header when one is present,
     * is left unlinked.
     */
    public static void createHyperLinkForURLs(int columnIndex, Cells resultCells, HyperlinkCollection hyperlinks) {
        RowCollection rows = resultCells.getRows();
        for (int i = 1; i < rows.getCount(); i++) {
            Cell cell = resultCells.get(i, columnIndex);
            if (cell.getValue() != null) {
                hyperlinks.add(cell.getName(), 1, 1, cell.getValue().toString());
            }
        }
    }
}
