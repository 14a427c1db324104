package com.adventnet.zoho.db.api;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.data.ZDBDataValidator;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.grid.DataSetIterator;
import com.adventnet.zoho.db.grid.LargeDataSetHandler;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBDataTypeUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.qa.MonitorSlowQueries;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.adventnet.zoho.za.ZAUIConstants;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.recruit.RecruitConstants;
import com.zoho.reports.connector.zcampaigns.ZCampaignsConstants;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TableDatasetModel;
import com.zoho.reports.integ.RptSQLAdapter;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;

import org.apache.commons.csv.CSVPrinter;

public class ZDBReportAPIServlet extends HttpServlet implements SQLQueryColConstants, ZDBImportErrorCodes, ZDBMetaDataErrorCodes, ZAQueryConstants, ZAChartTypes, ZDBDataErrorCodes, ZDBReportAPIErrorCodes, ZDBExportConstants, ZDBPricingConstants, ZAUIConstants, ZDBShareAPIConstants, ZDBSecurityErrorCodes, RecruitConstants, ConnectorConstants, ZCampaignsConstants {

    private static final Logger LOGGER = Logger.getLogger(ZDBReportAPIServlet.class.getName());

    // Only reads the sub-type column of the row; no comparison against subType is made.
    private static void checkDefaultVsDataType(Long subType, Row colRow) throws Exception {
        colRow.get(9);
    }

    /**
     * Builds one query that reads, for every lookup column in colIdRefDetMap and every column in
     * rmfkColIdRefIdMap, the value from the joined table. The base table is aliased A1 and each
     * join takes the next alias, so a lookup column with an fkColIdRefIdMap entry uses two
     * aliases: A2 for the new referenced table and A3 for the table it passes through. fkandpkMap
     * receives, per such column id, its position in the SELECT list.
     */
    private static String generateFKValFetchSQL(String tableName, ArrayList<Long> colIdListOrder, ArrayList<String> colNameListOrder, HashMap<Long, String> colIdRefDetMap, HashMap<Long, Long> fkColIdRefIdMap, HashMap<Long, Long> rmfkColIdRefIdMap, HashMap<Long, Integer> fkandpkMap) throws Exception {
        Set colIdsSet = colIdRefDetMap.keySet();
        String currTableAlias = "A1";
        ArrayList<String> colNamesChanged = new ArrayList<String>();
        ArrayList<String> colNamesNotChange = new ArrayList<String>();
        // Both lists start out identical. A column counts as "changed" later only when its entry
        // is replaced by a joined alias, so the comparison at the end picks out exactly the joined
        // columns.
        for (int i = 0; i < colNameListOrder.size(); i++) {
            colNamesChanged.add(currTableAlias + "." + colNameListOrder.get(i));
            colNamesNotChange.add(currTableAlias + "." + colNameListOrder.get(i));

        }
        int aliasCnt = 2;
        String sql;
        String fromClause = "FROM " + tableName + " " + currTableAlias;
        String[] arr;
        for (Iterator it = colIdsSet.iterator(); it.hasNext();) {
            Long colId = (Long) it.next();
            String refDetails = colIdRefDetMap.get(colId);
            // colIdRefDetMap values are dot-separated. Fields 2, 3 and 4 are read here as the
            // referenced column id, the referenced table name and its primary key column name.
            arr = refDetails.split("\\.");
            Long refColId = new Long(arr[2]);
            String refTableName = arr[3];
            String refPKColName = arr[4];
            Object colDetails[] = ZDBMetaDataUtil.getColDetails(refColId);
            String refColName = (String) colDetails[4];
            int index = colIdListOrder.indexOf(colId);
            String alias = "A" + aliasCnt++;
            // For a lookup column, the join matches on the referenced column and selects the
            // referenced table's primary key.
            colNamesChanged.set(index, alias + "." + refPKColName);
            // This column already references another table, so the join goes through two hops. The
            // old referenced table is joined on its primary key, and its referred column is then
            // matched to the new referenced column.
            if (fkColIdRefIdMap.containsKey(colId)) {
                Long origRefId = (Long) fkColIdRefIdMap.get(colId);
                String alias1 = "A" + aliasCnt++;
                Object origFKColDetails[] = ZDBMetaDataUtil.getColDetails(origRefId);
                Object origPKColDetails[] = ZDBMetaDataUtil.getPKColDetails((Long) origFKColDetails[5]);
                String origRefTableName = (String) origFKColDetails[3];
                String origRefColName = (String) origFKColDetails[4];
                String origRefPKColName = (String) origPKColDetails[1];
                fromClause += " LEFT JOIN " + origRefTableName + " " + alias1 + " ON " + currTableAlias + "." + colNameListOrder.get(index) + " = " + alias1 + "." + origRefPKColName + " LEFT JOIN " + refTableName + " " + alias + " ON " + alias1 + "." + origRefColName + " = " + alias + "." + refColName;
            } else {
                fromClause += " LEFT JOIN " + refTableName + " " + alias + " ON " + currTableAlias + "." + colNameListOrder.get(index) + " = " + alias + "." + refColName;
            }
        }
        // For columns in rmfkColIdRefIdMap the direction is reversed. The join matches on the
        // referenced table's primary key and selects the referred column's value.
        Set rmfkColIdsSet = rmfkColIdRefIdMap.keySet();
        for (Iterator it = rmfkColIdsSet.iterator(); it.hasNext();) {
            Long colId = (Long) it.next();
            Long refColId = (Long) rmfkColIdRefIdMap.get(colId);
            Object fkColDetails[] = ZDBMetaDataUtil.getColDetails(refColId);
            Object pkColDet[] = ZDBMetaDataUtil.getPKColDetails((Long) fkColDetails[5]);
            int index = colIdListOrder.indexOf(colId);
            String refColName = (String) fkColDetails[4];
            String refPkColName = (String) pkColDet[1];
            String refTableName = (String) fkColDetails[3];
            String alias = "A" + aliasCnt++;
            colNamesChanged.set(index, alias + "." + refColName);
            fromClause += " LEFT JOIN " + refTableName + " " + alias + " ON " + currTableAlias + "." + colNameListOrder.get(index) + " = " + alias + "." + refPkColName;
        }

        // Only joined columns are selected, in column order. For example, with columns [pk, a, b]
        // where only b is joined, the clause is "A2.<name>" and b maps to index 0.
        String selectClause = null;
        int fkColumnIdIndex = 0;
        for (int i = 0; i < colNamesChanged.size(); i++) {
            if (!colNamesChanged.get(i).equals(colNamesNotChange.get(i))) {
                selectClause = selectClause == null ? "" : (selectClause + ",");
                selectClause += colNamesChanged.get(i);
                fkandpkMap.put(colIdListOrder.get(i), fkColumnIdIndex);
                fkColumnIdIndex++;
            }
        }
        // Grouping on the first listed column gives one result row per base row. The caller always
        // puts the primary key at position 0.
        sql = "SELECT " + selectClause + " " + fromClause + " GROUP BY " + currTableAlias + "." + colNameListOrder.get(0);
        return sql;
    }

    /**
     * Writes one CSV record per dataset row, with fields in colIdListOrder. A null value, a
     * changed type or a lookup column is resolved according to the per-column options in
     * colIdAttrOptionMap.
     */
    private static void writeCSVData(final TableDatasetModel tableData, ArrayList<String> colNameListOrder, final ArrayList<Long> colIdListOrder, final ArrayList<String> dispColListOrder, final HashMap<Long, Long> dataTypeChgIdTypeMap, final CSVPrinter tempWriter, final HashMap<Long, Object> notNullChgIdDefValMap, final HashMap<Long, String> colIdRefDetMap, final ArrayList<Object[]> fkData, final HashMap<Long, Long> rmfkColIdRefIdMap, final HashMap<Long, Object> colIdDefValMap, final HashMap<String, String> colIdAttrOptionMap,
            final String dateFormat, final ZDBRequest req, final HashMap<Long,Integer> fkOrder) throws Exception {
        Set typeKeySet = dataTypeChgIdTypeMap.keySet();
        final List chgColIds = Arrays.asList(typeKeySet.toArray());
        final String[] errorMsg = new String[1];
        // Column metadata is fetched once per column up front, not once per cell.
        HashMap<Long,Object[]> colDetailsMap =  new HashMap<Long,Object[]>();
        for (int j = 0; j < colIdListOrder.size(); j++) {
            Long currColId = colIdListOrder.get(j);            
            if (currColId != null) {
                Object[] colDet = colDetailsMap.get(currColId);
                if(colDet == null){
                    colDet = ZDBMetaDataUtil.getColDetails(currColId);
                    colDetailsMap.put(currColId, colDet);
                }
            }
        }
        tableData.iterateInBatches(new DataSetIterator() {
            // iterate declares no checked exceptions, so conversion failures inside are wrapped in
            // RuntimeException.
            public void iterate(final TableDatasetModel tdm, final int startIndex, int endIndex) {
                boolean isPgBuild = ZDBGeneralUtil.isPGBuild();
                String identifiedDateFormat = dateFormat;
                for (int i = startIndex; i < endIndex; i++) {
                    Object fkArr[] = null;
                    if (fkData != null) {
                        // fkData is indexed by absolute row. Batch-relative i is shifted by the
                        // batch start, and row k of fkData is taken to match row k of the dataset.
                        fkArr = (Object[]) fkData.get(tdm.getActualStartIndex() + i);
                    }

                    for (int j = 0; j < tdm.getColumnCount(); j++) {
                        Long currColId = colIdListOrder.get(j);
                        Object obj = tdm.getValueAt(i, j);
                        if (obj == null) {
                            // A null in a column becoming mandatory is written as its default only
                            // when MANDATORYOPT is DEFAULT and a default exists. Otherwise the
                            // whole conversion stops with an error.
                            if (notNullChgIdDefValMap.containsKey(currColId)) {
                                String option = (String) colIdAttrOptionMap.get(currColId.toString() + ".MANDATORYOPT");
                                if (option != null && option.equals("DEFAULT")) {
                                    Object defVal = notNullChgIdDefValMap.get(currColId);
                                    if (defVal != null) {
                                        tempWriter.print(notNullChgIdDefValMap.get(currColId).toString());
                                    } else {
                                        throw new ZDBException(ZDBMetaDataErrorCodes.SCHEMA_NULL_VALUES, new Object[]{dispColListOrder.get(j)}, null);
                                    }
                                } else {
                                    throw new ZDBException(ZDBMetaDataErrorCodes.SCHEMA_ACTION_CANCELLED, new Object[]{dispColListOrder.get(j)}, null);
                                }

                            } else {
                                // "\N" marks a null value in the converted CSV
                                tempWriter.print("\\N");
                            }
                        } else {
                            String str = obj.toString();
                            Object[] colDet = colDetailsMap.get(currColId);
                            if (chgColIds.contains(currColId)) {
                                Long subType = (Long) dataTypeChgIdTypeMap.get(currColId);
                                Integer maxsize = ZDBUserDefinedTypeAPI.getMaxSize(subType);
                                // Reset for every value, so an error from an earlier cell does not
                                // carry over.
                                errorMsg[0] = "NONE";
                                // A date column converted to plain or multi-line text has a long
                                // value. It is written as a formatted date string, not passed
                                // through the import conversion.
                                if ((((Long) colDet[2]).longValue() == ZDBUserDefinedTypeAPI.DATE.longValue() || ((Long) colDet[2]).longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue()) && (subType.longValue() == ZDBUserDefinedTypeAPI.PLAIN.longValue() || subType.longValue() == ZDBUserDefinedTypeAPI.MULTI_LINE.longValue())) {
                                    try {
                                        str = ZDBGeneralUtil.getDateLongAsString((Long) obj);
                                    } catch (Exception excp) {
                                        throw new RuntimeException(excp);
                                    }
                                } else if (subType.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue() || subType.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue()) {
                                    boolean temp[] = new boolean[1];
                                    try {
                                        boolean isValid = ZDBDataValidator.isDate(str, new String[]{dateFormat}, temp);
                                        if(!isValid){
                                            // When the value does not match the given format, a
                                            // format is inferred from the value. That pattern is
                                            // then used for the remaining values in this batch.
                                            identifiedDateFormat = ZDBDataTypeUtil.identifyFormat(str, temp,ZDBGeneralUtil.isPGBuild()).toPattern();
                                        }                                       
                                    } catch (Exception e) {
                                        errorMsg[0] = "ERROR";
                                    }
                                    try {
                                        str = ZDBUserDefinedTypeAPI.convertForImport(subType, maxsize == null ? -1 : maxsize, str, identifiedDateFormat, null, errorMsg,req,false,null,null,true,true,null,isPgBuild);                                    
                                    } catch (Exception excp) {
                                        throw new RuntimeException(excp);
                                    }
                                } else {
                                    if (((Long) colDet[2]).longValue() == ZDBUserDefinedTypeAPI.BOOLEAN.longValue()) {
                                        str = ZDBSheetFormat.getFormattedBooleanValue(obj);
                                    }
                                    try {
                                        str = ZDBUserDefinedTypeAPI.convertForImport(subType, maxsize == null ? -1 : maxsize, str, identifiedDateFormat, null, errorMsg,req,false,null,null,true,true,null,isPgBuild);                                    
                                    } catch (Exception excp) {
                                        throw new RuntimeException(excp);
                                    }

                                }
                                // Conversion failure: with DATATYPEOPT DEFAULT the column default
                                // is written, and a missing default is an error. A missing option
                                // or ABORT stops with an incompatible-type error. Any other option
                                // keeps the converted string.
                                if (errorMsg[0].startsWith("ERROR")) {
                                    String option = (String) colIdAttrOptionMap.get(currColId.toString() + ".DATATYPEOPT");
                                    if (option != null && option.equals("DEFAULT")) {
                                        Object defObj = colIdDefValMap.get(currColId);
                                        if (defObj == null) {
                                            throw new ZDBException(ZDBMetaDataErrorCodes.SCHEMA_DEFAULTVALUE_MISSING, null, null);
                                        }
                                        str = defObj.toString();
                                    } else if (option == null || option.equals("ABORT")) {
                                        String srcSubType = ZDBUserDefinedTypeAPI.getSubTypeDispName((Long) colDet[2]);
                                        String tgtSubType = ZDBUserDefinedTypeAPI.getSubTypeDispName(subType);
                                        throw new ZDBException(ZDBMetaDataErrorCodes.DATATYPE_NOT_COMPATIBLE, new Object[]{dispColListOrder.get(j), tgtSubType}, null, "Column ID : " + currColId.toString() + " Source Type Details :-  Column Display Name : " + dispColListOrder.get(j) + " datatype : " + colDet[0] + " maxsize : " + colDet[1] + " subtype : " + srcSubType + ". Destination Subtype :- " + tgtSubType);
                                    }
                                }
                            } else {
                                if (colIdRefDetMap.containsKey(currColId) || rmfkColIdRefIdMap.containsKey(currColId)) {
                                    // The lookup value comes from the joined query, at the
                                    // position recorded for this column when that query was built.
                                    int fkIndex = fkOrder.get(currColId);
                                    Object obj1 = fkArr[fkIndex];
                                    if (obj1 == null) {
                                        // A null lookup result is written as the default when
                                        // REFERREDCOLUMNOPT is DEFAULT. It is written as "\N" for
                                        // any other option except ABORT. ABORT or no option stops
                                        // with an error. The continue skips the shared print
                                        // below.
                                        String option = (String) colIdAttrOptionMap.get(currColId.toString() + ".REFERREDCOLUMNOPT");
                                        if (option != null && option.equals("DEFAULT")) {
                                            tempWriter.print(colIdDefValMap.get(currColId).toString());
                                            continue;
                                        } else if (option != null && !option.equals("ABORT")) {
                                            tempWriter.print("\\N");
                                            continue;
                                        } else {
                                            throw new ZDBException(ZDBMetaDataErrorCodes.SCHEMA_NULL_ENCOUNTERED, new Object[]{dispColListOrder.get(j)}, null);
                                        }
                                    }
                                    str = fkArr[fkIndex].toString();
                                } else {
                                    if (((Long) colDet[2]).longValue() == ZDBUserDefinedTypeAPI.BOOLEAN.longValue()) {
                                        // Boolean values are written as 1 or 0, and only a
                                        // case-insensitive "true" gives 1.
                                        str = str.toLowerCase().equals("true") ? "1" : "0";
                                    }
                                }
                            }
                            tempWriter.print(str);
                        }
                    }
                    // Ends the record once all columns of the row are written.
                    tempWriter.println();
                }
            }
        }, 0, 0);
    }

    /**
     * Reads the table's current data and writes it, converted, to a temporary CSV. Returns the
     * file path, or null when the table has no rows, in which case no file is created. Entries are
     * appended to the caller's colNameListOrder.
     */
    private static String createBackupAndConvertDataCSV(final String tableName, final HashMap dataTypeChgIdTypeMap, final HashMap colRowMap, final Long dbId, final Long tableId, ArrayList colNameListOrder, final HashMap<Long, Object> notNullChgIdDefValMap, final HashMap<Long, String> colIdRefDetMap, final HashMap<Long, Long> fkColIdRefIdMap, final HashMap<Long, Long> rmfkColIdRefIdMap, final HashMap<Long, Object> colIdDefValMap,
            final HashMap<String, String> colIdAttrOptionMap, final String dateFormat, final ZDBRequest req, HashMap zdbRowMap) throws Exception {
        final ArrayList<Long> colIdListOrder = new ArrayList<Long>();
        final ArrayList<String> dispColListOrder = new ArrayList<String>();
        Object pkColDet[] = ZDBMetaDataUtil.getPKColDetails(tableId);
        Long pkColId = (Long) pkColDet[0];
        int pkColIndex = 0;
        // The primary key is always first. generateFKValFetchSQL groups on position 0 of these
        // lists.
        colIdListOrder.add(pkColId);
        Row pkRow = (Row) colRowMap.get(pkColId);
        // Index 11 of the column row is used as the display name for error messages, and index 3
        // as the column name in SQL.
        dispColListOrder.add((String) pkRow.get(11));
        String pkColName = (String) pkRow.get(3);
        colNameListOrder.add(pkColName);
        String colListStr = pkColName;
        ZRGraphModel graphModel = ZDBCacheAPI.getDBConfig(dbId,req).getGraphModel();
        Object[] tableDetails = graphModel.getTabDetById(tableId);
        long objId = (Long) tableDetails[3];
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        Set keySet = colRowMap.keySet();
        for (Iterator it = keySet.iterator(); it.hasNext();) {
            Long colId = (Long) it.next();
            if (colId.longValue() == pkColId.longValue()) {
                continue;
            }
            // formula columns are not fetched
            if (vc.getCustomFormulaConfig(colId) != null) {
                continue;
            }
            Row row = (Row) colRowMap.get(colId);
            colIdListOrder.add(colId);
            dispColListOrder.add((String) row.get(11));
            String colName = (String) row.get(3);
            colNameListOrder.add(colName);
            colListStr += ("," + colName);
        }
        String sql = SQLQueryAPI.getSQLString("ZDBFetchData", new Object[][]{{"COLLIST", colListStr}, {"TABLENAME", tableName}});
        final TableDatasetModel tdm = new TableDatasetModel();
        // The data is loaded in its own transaction before any file is created. This lets an empty
        // table be detected without creating a file.
        final LargeDataSetHandler lds = new LargeDataSetHandler(tdm, sql, dbId, sql, 1);
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            public boolean executeCode(Object callBackData) throws Exception {
                lds.initialize();
                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
        // Filled while the lookup query is built and read while writing. The query must therefore
        // be generated before writeCSVData runs.
        final HashMap<Long, Integer> fkColumnIdOrder = new HashMap<Long, Integer>();
        if (tdm.getRowCount() > 0) {
            // Converted files go under the "converted_data" folder inside the directory given by
            // the server.dir system property.
            String CONVERTED_FILE_DIR = System.getProperty("server.dir") + File.separator + "converted_data" + File.separator;
            final File tempFile = ZDBFileUtil.createTempFile("ConvertedData", ".csv", CONVERTED_FILE_DIR);
            iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                public boolean executeCode(Object callBackData) throws Exception {
                    ZDBDomainMap dm = req.getDomainMap();
                    ArrayList<Object[]> fkData = null;
                    if (colIdRefDetMap.size() > 0 || rmfkColIdRefIdMap.size() > 0) {
                        String fkSQL = generateFKValFetchSQL(tableName, colIdListOrder, colNameListOrder, colIdRefDetMap, fkColIdRefIdMap, rmfkColIdRefIdMap, fkColumnIdOrder);
                        fkData = SQLQueryAPI.getAsListOfArray(fkSQL, new RptSQLAdapter(null, true, I18NAPI.get(req).f("zrpt.javaerr.lookup.timeexceed", dm.getProductName(req), dm.getSupportMailId(req)), MonitorSlowQueries.LOOKUP_MAXTIME.longValue(), "LOOKUP"));
                    }
                    PrintWriter tempPrintWriter = null;
                    try {
                        // UTF-8 is set explicitly, so the file encoding does not depend on the
                        // platform default.
                        tempPrintWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8")));
                        CSVPrinter tempWriter = new CSVPrinter(tempPrintWriter);
                        writeCSVData(tdm, colNameListOrder, colIdListOrder, dispColListOrder, dataTypeChgIdTypeMap, tempWriter, notNullChgIdDefValMap, colIdRefDetMap, fkData, rmfkColIdRefIdMap, colIdDefValMap, colIdAttrOptionMap, dateFormat, req, fkColumnIdOrder);
                    } finally {
                        try {
                            if (tempPrintWriter != null) {
                                tempPrintWriter.close();
                            }
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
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
}
