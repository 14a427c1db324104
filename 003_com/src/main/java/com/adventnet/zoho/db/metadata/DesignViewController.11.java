package com.adventnet.zoho.db.metadata;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataValidator;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.grid.DataSetIterator;
import com.adventnet.zoho.db.grid.LargeDataSetHandler;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.qa.MonitorSlowQueries;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TableDatasetModel;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVPrinter;

public class DesignViewController extends TxnViewController implements JavaScriptConstants, SQLQueryColConstants, ZDBMetaDataConstants, ZDBMetaDataErrorCodes {

    public static final String CONVERTED_FILE_DIR = AppResources.getProperty("service.startPath") + File.separator + "converted_data" + File.separator;

    private static Logger logger = Logger.getLogger(DesignViewController.class.getName());

    /**
     * Writes the table's rows, with type changes and lookup values applied, to a UTF-8 CSV file
     * under CONVERTED_FILE_DIR and returns its absolute path, or null when the table has no rows.
     * colNameListOrder is filled in place with the primary key name first, then each non-formula
     * column.
     */
    public static String createBackupAndConvertDataCSV(String tableName, HashMap dataTypeChgIdTypeMap, HashMap geoRoleIdTypeMap, HashMap colRowMap, Long dbId, Long tableId,
    ArrayList colNameListOrder, HashMap<Long, Object> notNullChgIdDefValMap, HashMap<Long, String> colIdRefDetMap, HashMap<Long, Long> fkColIdRefIdMap, HashMap<Long, Long> rmfkColIdRefIdMap, HashMap<Long, Object> colIdDefValMap, HashMap<String, String> colIdAttrOptionMap, String dateFormat, ZDBRequest req, HashMap zdbRowMap, HashMap<Long, Long[]> colIdVsNewAndOldSubType) throws Exception {
        ArrayList<Long> colIdListOrder = new ArrayList<Long>();
        ArrayList<String> dispColListOrder = new ArrayList<String>();
        Object[] pkColDet = ZDBMetaDataUtil.getPKColDetails(tableId);
        Long pkColId = (Long) pkColDet[0];
        int pkColIndex = 0;
        // The primary key column always comes first in the select list and in every order list,
        // and each later column is appended to all lists together, so index j means the same
        // column in each list.
        colIdListOrder.add(pkColId);
        Row pkRow = (Row) colRowMap.get(pkColId);
        dispColListOrder.add((String) pkRow.get(11));
        String pkColName = (String) pkRow.get(3);
        colNameListOrder.add(pkColName);
        String colListStr = pkColName;
        ZRGraphModel graphModel = ZDBCacheAPI.getDBConfig(dbId, req).getGraphModel();
        Object[] tableDetails = graphModel.getTabDetById(tableId);
        long tableLongId = (Long) tableDetails[3];

        Set keySet = colRowMap.keySet();
        Iterator it = keySet.iterator();
        while (it.hasNext()) {
            Long colId = (Long) it.next();
            if (colId.longValue() == pkColId.longValue()) {
                continue;
            }

            Row zdbcol = (Row) zdbRowMap.get(colId);
            Long parentviewid = (Long) zdbcol.get("PARENTVIEWID");
            ViewConfig vc = ZDBCacheAPI.getConfig(parentviewid, req);
            // Formula columns are left out of the select and the order lists, so they never appear
            // in the CSV.
            if (vc.getCustomFormulaConfig(colId) != null) {
                continue;
            }

            Row row = (Row) colRowMap.get(colId);
            colIdListOrder.add(colId);
            dispColListOrder.add((String) row.get(11));
            String colName = (String) row.get(3);
            colNameListOrder.add(colName);

            if (colIdVsNewAndOldSubType != null) {
                Long[] newAndOldSubType = (Long[]) colIdVsNewAndOldSubType.get(colId);
                // Only the select expression is rewritten here; colNameListOrder already holds the
                // plain column name.
                if (newAndOldSubType != null && newAndOldSubType[0].longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && (newAndOldSubType[1].longValue() == ZDBUserDefinedTypeAPI.NUMBER.longValue() || newAndOldSubType[1].longValue() == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue() || newAndOldSubType[1].longValue() == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.longValue() || newAndOldSubType[1].longValue() == ZDBUserDefinedTypeAPI.CURRENCY.longValue() || newAndOldSubType[1].longValue() == ZDBUserDefinedTypeAPI.PERCENT.longValue())) {
                    //from datetime to number..
                    colName = ZDBGeneralUtil.getMillisecondsDateConversionString(colName, true);
                }

                // Applies only when dateFormat is "milli", compared ignoring case.
                if (newAndOldSubType != null && newAndOldSubType[1].longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && (newAndOldSubType[0].longValue() == ZDBUserDefinedTypeAPI.NUMBER.longValue() || newAndOldSubType[0].longValue() == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue() || newAndOldSubType[0].longValue() == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.longValue() || newAndOldSubType[0].longValue() == ZDBUserDefinedTypeAPI.CURRENCY.longValue() || newAndOldSubType[0].longValue() == ZDBUserDefinedTypeAPI.PERCENT.longValue()) && (dateFormat.equalsIgnoreCase("milli"))) {
                    //to datetime from number..
                    colName = ZDBGeneralUtil.getFromUnixTimeSQL(colName);
                }

                // Unlike the numeric case above, this conversion does not depend on dateFormat.
                if (newAndOldSubType != null && newAndOldSubType[1].longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && (newAndOldSubType[0].longValue() == ZDBUserDefinedTypeAPI.DATE.longValue())) {
                    //to datetime from date..
                    colName = ZDBGeneralUtil.getFromUnixTimeSQL(colName);
                }
            }

            colListStr = colListStr + "," + colName;
        }

        String sql = SQLQueryAPI.getSQLString("ZDBFetchData", new Object[][]{{"COLLIST", colListStr}, {"TABLENAME", tableName}});
        final TableDatasetModel tdm = new TableDatasetModel();
        final LargeDataSetHandler lds = new LargeDataSetHandler(tdm, sql, dbId, sql, 1);
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                lds.initialize();
                return true;
            }
        };
        // The rows are loaded in their own new transaction, and the file is then written in a
        // second one.
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);

        HashMap<Long, Integer> fkColumnIdOrder = new HashMap<Long, Integer>();
        if (tdm.getRowCount() > 0) {
            final File tempFile = ZDBFileUtil.createTempFile("ConvertedData", ".csv", CONVERTED_FILE_DIR);
            iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    ZDBDomainMap dm = req.getDomainMap();
                    ArrayList<Object[]> fkData = null;
                    // The lookup query runs only when referenced columns are being added or
                    // removed; generating it also fills fkColumnIdOrder with each column's
                    // position in the lookup rows.
                    if (colIdRefDetMap.size() > 0 || rmfkColIdRefIdMap.size() > 0) {
                        String fkSQL = generateFKValFetchSQL(tableName, colIdListOrder, colNameListOrder, colIdRefDetMap, fkColIdRefIdMap, rmfkColIdRefIdMap, fkColumnIdOrder);
                        fkData = SQLQueryAPI.getAsListOfArray(fkSQL, new RptSQLAdapter(null, true, I18NAPI.get(req).f("zrpt.javaerr.lookup.timeexceed", dm.getProductName(req), dm.getSupportMailId(req)), MonitorSlowQueries.LOOKUP_MAXTIME.longValue(), "LOOKUP"));
                    }

                    PrintWriter tempPrintWriter = null;
                    try {
                        tempPrintWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8")));
                        CSVPrinter tempWriter = new CSVPrinter(tempPrintWriter);
                        writeCSVData(tdm, colNameListOrder, colIdListOrder, dispColListOrder, dataTypeChgIdTypeMap, geoRoleIdTypeMap, tempWriter, notNullChgIdDefValMap, colIdRefDetMap, fkData, rmfkColIdRefIdMap, colIdDefValMap, colIdAttrOptionMap, dateFormat, req, fkColumnIdOrder);
                    } finally {
                        // Close failures are only logged, so an error from writing the data is the
                        // one that propagates.
                        try {
                            if (tempPrintWriter != null) {
                                tempPrintWriter.close();
                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Stack Trace : ", e);
                        }
                    }
                    return true;
                }
            };
            ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
            return tempFile.getAbsolutePath();
        }
        return null;
    }

    /**
     * Writes one CSV record per row, with one field per entry of colIdListOrder; null cells become
     * "NULL" or "\N", depending on the load's null handling.
     */
    private static void writeCSVData(TableDatasetModel tableData, ArrayList<String> colNameListOrder, ArrayList<Long> colIdListOrder, ArrayList<String> dispColListOrder, HashMap<Long, Long> dataTypeChgIdTypeMap, HashMap<Long, Integer> geoRoleIdTypeMap, CSVPrinter tempWriter, HashMap<Long, Object> notNullChgIdDefValMap, HashMap<Long, String> colIdRefDetMap, ArrayList<Object[]> fkData, HashMap<Long, Long> rmfkColIdRefIdMap, HashMap<Long, Object> colIdDefValMap, HashMap<String, String> colIdAttrOptionMap, String dateFormat, ZDBRequest req, HashMap<Long, Integer> fkOrder) throws Exception {
        Set typeKeySet = dataTypeChgIdTypeMap.keySet();
        List chgColIds = Arrays.asList(typeKeySet.toArray());
        final String[] errorMsg = new String[1];
        final HashMap<Long, Object[]> colDetailsMap = new HashMap<Long, Object[]>();
        // Column details are fetched once per distinct id. Index 2 holds the current subtype, and
        // indexes 0 and 1 hold the datatype and max size shown in the incompatibility message.
        for (int j = 0; j < colIdListOrder.size(); j++) {
            Long currColId = colIdListOrder.get(j);
            if (currColId != null) {
                Object[] colDet = (Object[]) colDetailsMap.get(currColId);
                if (colDet == null) {
                    colDet = ZDBMetaDataUtil.getColDetails(currColId);
                    colDetailsMap.put(currColId, colDet);
                }
            }
        }
        tableData.iterateInBatches(new DataSetIterator() {
            @Override
            public void iterate(TableDatasetModel tdm, int startIndex, int endIndex) {
                // Declared once per batch, so a date format identified from one cell is reused for
                // later date cells and rows in the same batch, for any column, until the batch
                // ends.
                String identifiedDateFormat = dateFormat;
                boolean isPgBuild = ZDBGeneralUtil.isPGBuild();
                for (int i = startIndex; i < endIndex; i++) {
                    Object[] fkArr = null;
                    if (fkData != null) {
                        // The lookup rows cover the whole result, while i is relative to the
                        // loaded window, so the window's actual start index is added; fkData must
                        // hold exactly one row per fetched table row, in the same order.
                        fkArr = fkData.get(tdm.getActualStartIndex() + i);
                    }
                    for (int j = 0; j < tdm.getColumnCount(); j++) {
                        // Column j of the fetched data and entry j of colIdListOrder must describe
                        // the same column, which holds because the select list was built in that
                        // order.
                        Long currColId = colIdListOrder.get(j);
                        Object cellValue = tdm.getValueAt(i, j);
                        // A null in a column that becomes mandatory is allowed only with the
                        // DEFAULT option and a non-null default value. In every other case the
                        // write is cancelled.
                        if (cellValue == null) {
                            if (notNullChgIdDefValMap.containsKey(currColId)) {
                                String option = colIdAttrOptionMap.get(currColId.toString() + ".MANDATORYOPT");
                                if (option == null || !option.equals("DEFAULT")) {
                                    throw new ZDBException(SCHEMA_ACTION_CANCELLED, new Object[]{dispColListOrder.get(j)}, null);
                                }
                                Object defVal = notNullChgIdDefValMap.get(currColId);
                                if (defVal == null) {
                                    throw new ZDBException(SCHEMA_NULL_VALUES, new Object[]{dispColListOrder.get(j)}, null);
                                }
                                tempWriter.print(notNullChgIdDefValMap.get(currColId).toString());
                            } else {
                                tempWriter.print(ZDBImportUtil.isLoadDataNullHandlingWithEscapedBy() ? "NULL" : "\\N");
                            }
                            continue;
                        }
                        String cellText = cellValue.toString();
                        Object[] colDet = (Object[]) colDetailsMap.get(currColId);
                        if (chgColIds.contains(currColId)) {
                            Long subType = (Long) dataTypeChgIdTypeMap.get(currColId);
                            Integer geoRole = geoRoleIdTypeMap.get(currColId);
                            Integer maxsize = ZDBUserDefinedTypeAPI.getMaxSize(subType);
                            errorMsg[0] = "NONE";
                            // A DATE cell is held as a Long and a DATE_AS_DATE cell as a
                            // Timestamp; when either becomes plain or multi-line text, it is
                            // formatted as text instead of being converted.
                            if (((Long) colDet[2]).longValue() == ZDBUserDefinedTypeAPI.DATE.longValue() && (subType.longValue() == ZDBUserDefinedTypeAPI.PLAIN.longValue() || subType.longValue() == ZDBUserDefinedTypeAPI.MULTI_LINE.longValue())) {
                                try {
                                    cellText = ZDBGeneralUtil.getDateLongAsString((Long) cellValue);
                                } catch (Exception excp) {
                                    throw new RuntimeException(excp);
                                }
                            } else if (((Long) colDet[2]).longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && (subType.longValue() == ZDBUserDefinedTypeAPI.PLAIN.longValue() || subType.longValue() == ZDBUserDefinedTypeAPI.MULTI_LINE.longValue())) {
                                try {
                                    cellText = ZDBGeneralUtil.getDateAsDateAsString((Timestamp) cellValue);
                                } catch (Exception excp) {
                                    throw new RuntimeException(excp);
                                }
                            } else {
                                // The given date format is tried first. If it does not match, a
                                // format is identified from the cell text itself, and if that
                                // fails the cell is marked as an error but still passes through
                                // the conversion.
                                if (subType.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue() || subType.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue()) {
                                    boolean[] temp = new boolean[1];
                                    try {
                                        boolean formatMatched = ZDBDataValidator.isDate(cellText, new String[]{dateFormat}, temp);
                                        if (!formatMatched) {
                                            identifiedDateFormat = ZDBDataTypeUtil.identifyFormat(cellText, temp, ZDBGeneralUtil.isPGBuild()).toPattern();
                                        }
                                    } catch (Exception e) {
                                        errorMsg[0] = "ERROR";
                                    }
                                } else if (((Long) colDet[2]).longValue() == ZDBUserDefinedTypeAPI.BOOLEAN.longValue()) {
                                    cellText = ZDBSheetFormat.getFormattedBooleanValue(cellValue);
                                }
                                try {
                                    cellText = ZDBUserDefinedTypeAPI.convertForImport(subType, maxsize == null ? -1 : maxsize.intValue(), cellText, identifiedDateFormat, null, errorMsg, req, false, null, null, true, true, geoRole, isPgBuild);
                                    // When the load uses escaped-by null handling, a "\N" from the
                                    // conversion is rewritten to "NULL", the same marker written
                                    // for null cells.
                                    cellText = (ZDBImportUtil.isLoadDataNullHandlingWithEscapedBy() && cellText.equals("\\N")) ? "NULL" : cellText;
                                } catch (Exception ex) {
                                    throw new RuntimeException(ex);
                                }
                            }
                            // errorMsg is reset to "NONE" for each changed cell and starts with
                            // "ERROR" when the date check or the conversion fails. A DEFAULT
                            // option swaps in the column default, a missing or ABORT option
                            // cancels the whole write, and any other option keeps the converted
                            // text.
                            if (errorMsg[0].startsWith("ERROR")) {
                                String option = colIdAttrOptionMap.get(currColId.toString() + ".DATATYPEOPT");
                                if (option != null && option.equals("DEFAULT")) {
                                    Object defObj = colIdDefValMap.get(currColId);
                                    if (defObj == null) {
                                        throw new ZDBException(SCHEMA_DEFAULTVALUE_MISSING, null, null);
                                    }
                                    cellText = defObj.toString();
                                } else if (option == null || option.equals("ABORT")) {
                                    String srcSubType = ZDBUserDefinedTypeAPI.getSubTypeDispName((Long) colDet[2]);
                                    String tgtSubType = ZDBUserDefinedTypeAPI.getSubTypeDispName(subType);
                                    throw new ZDBException(DATATYPE_NOT_COMPATIBLE, new Object[]{dispColListOrder.get(j), tgtSubType}, null, "Column ID : " + currColId.toString() + " Source Type Details :-  Column Display Name : " + dispColListOrder.get(j) + " datatype : " + colDet[0] + " maxsize : " + colDet[1] + " subtype : " + srcSubType + ". Destination Subtype :- " + tgtSubType);
                                }
                            }
                        } else if (!(colIdRefDetMap.containsKey(currColId) || rmfkColIdRefIdMap.containsKey(currColId))) {
                            if (((Long) colDet[2]).longValue() == ZDBUserDefinedTypeAPI.BOOLEAN.longValue()) {
                                // Booleans keep their type but are written as 1 or 0; only "true",
                                // in any case, gives 1.
                                cellText = (cellText.toLowerCase().equals("true")) ? "1" : "0";
                            } else if (!ZDBGeneralUtil.isPGBuild() && (ZDBGlobalSettings.get("zdb.changedatatype.replace.backslash", "true").equals("true") && !ZDBImportUtil.isLoadDataNullHandlingWithEscapedBy() && (((Long) colDet[2]).longValue() == ZDBUserDefinedTypeAPI.PLAIN.longValue() || ((Long) colDet[2]).longValue() == ZDBUserDefinedTypeAPI.MULTI_LINE.longValue()))) {
                                cellText = cellText.replace("\\", "\\\\");
                            }
                        } else {
                            // Referenced columns take their value from the lookup row at the index
                            // recorded for this column id, not from the table cell.
                            int fkIndex = fkOrder.get(currColId);
                            Object fkValue = fkArr[fkIndex];
                            // A missing lookup value aborts when the option is absent or ABORT,
                            // writes the column default when it is DEFAULT, and otherwise writes
                            // the null marker.
                            if (fkValue == null) {
                                String option = colIdAttrOptionMap.get(currColId.toString() + ".REFERREDCOLUMNOPT");
                                if (option == null || option.equals("ABORT")) {
                                    throw new ZDBException(SCHEMA_NULL_ENCOUNTERED, new Object[]{dispColListOrder.get(j)}, null);
                                } else if (option.equals("DEFAULT")) {
                                    tempWriter.print(colIdDefValMap.get(currColId).toString());
                                    continue;
                                }
                                tempWriter.print(ZDBImportUtil.isLoadDataNullHandlingWithEscapedBy() ? "NULL" : "\\N");
                                continue;
                            } else {
                                cellText = fkArr[fkIndex].toString();
                            }
                        }
                        tempWriter.print(cellText);
                    }
                    tempWriter.println();
                }
            }
        }, 0, 0);
    }
}
