package com.adventnet.zoho.db.importutil;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.importstate.ImportState;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.metadata.ZRUserTableSeqIDGenerator;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.sqltable.ZDBQueryTableErrorCodes;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;

public class ImportDataController extends TxnViewController implements WebConstants, JavaScriptConstants, SQLQueryColConstants, ZDBImportErrorCodes, ZDBImportConstants, ZDBReportAPIConstants, ZDBMetaDataConstants, ZDBCommonErrorCodes, ZDBSecurityConstants, ZDBPaymentErrorCodes, ZDBQueryTableErrorCodes, ZDBPricingConstants, ZDBIntegConstants, ConnectorConstants, ZRGeoRedisConstants
{
    private static Logger logger;
    
    public static int selectDataIntoOutFile(final String origTableName, final String tempTableName, final String selColStr, final String onClause, final String fileName, final ZDBRequest request, final Adapter adapter, final String columnNamesForSelect, final ArrayList<String> clientCols, final String[] matchCols, final NewTxnAndSqlLogBinDets ttTxnSqlLogBin, final Boolean eliminateDuplicates, final Object[] uniqueCols) throws Exception {
        final String selIntoOutFileQry = SQLQueryAPI.getSQLString("ZDBUpdAddSelIntoQryForSlave", new Object[][] { { "SELCOLSTR", selColStr }, { "TEMPTABLENAME", tempTableName }, { "EXISTTABLENAME", origTableName }, { "ONCLAUSE", onClause }, { "FILENAME", fileName } });
        ImportDataController.logger.log(Level.INFO, "selIntoOutFileQry :: " + selIntoOutFileQry);
        if (eliminateDuplicates || ZDBGeneralUtil.isPGBuild()) {
            ZDBImportUtil.createPkEliminateDups(tempTableName, adapter, columnNamesForSelect, clientCols, matchCols, ttTxnSqlLogBin, (uniqueCols[0] != null) ? ((String)uniqueCols[0]) : null);
        }
        final int newRowsAdded = Integer.parseInt(SQLQueryAPI.getResultFromVariable(selIntoOutFileQry, "abc", 0, 0, adapter));
        return newRowsAdded;
    }
    
    public static String getSQLONstring(final String table1, final String table2, final String operator, final String[] colList, final boolean includeNullCheck) {
        if (colList != null && colList.length > 0) {
            final StringBuilder onStr = new StringBuilder(64);
            final String and = " AND ";
            String colName = null;
            for (int colCnt = colList.length, cnt = 0; cnt < colCnt; ++cnt) {
                colName = colList[cnt];
                if (includeNullCheck) {
                    onStr.append("(");
                }
                onStr.append(table1 + "." + colName + " " + operator + " " + table2 + "." + colName);
                if (includeNullCheck) {
                    onStr.append(" OR (" + table1 + "." + colName + " IS NULL" + and + table2 + "." + colName + " IS NULL ))");
                }
                onStr.append(and);
            }
            final int index = onStr.lastIndexOf(and);
            onStr.delete(index, index + and.length());
            return onStr.toString();
        }
        return "";
    }
    
    public static String getSQLSETstring(final String table1, final String table2, final String[] colList) {
        final StringBuilder setStr = new StringBuilder(64);
        for (final String colName : colList) {
            if (ZDBGeneralUtil.isPGBuild()) {
                setStr.append(colName + " = " + table2 + "." + colName + " ,");
            }
            else {
                setStr.append(table1 + "." + colName + " = " + table2 + "." + colName + " ,");
            }
        }
        final int index = setStr.lastIndexOf(" ,");
        setStr.delete(index, index + 2);
        return setStr.toString();
    }
    
    public static String getSQLSETstring(final String table1, final String table2, final String[] colList, final ArrayList<String> setNullColList) {
        final StringBuilder setStr = new StringBuilder(64);
        for (final String colName : colList) {
            if (setNullColList.contains(colName)) {
                setStr.append(table1 + "." + colName + " =  NULL  ,");
            }
            else {
                setStr.append(table1 + "." + colName + " = " + table2 + "." + colName + " ,");
            }
        }
        final int index = setStr.lastIndexOf(" ,");
        setStr.delete(index, index + 2);
        return setStr.toString();
    }
    
    public static String getSQLUPDATEstring(final String table1, final String table2, final String[] colList) {
        return getSQLSETstring(table1, table2, colList);
    }
    
    public static String getSQLUPDATEstring(final String table1, final String table2, final String[] colList, final ArrayList<String> setNullColList) {
        if (setNullColList != null && setNullColList.size() > 0) {
            return getSQLSETstring(table1, table2, colList, setNullColList);
        }
        return getSQLSETstring(table1, table2, colList);
    }
    
    public static String[] getDBColInfo(final ArrayList colInfo, final int whichStringInfo) {
        final String[] colNames = new String[colInfo.size()];
        for (int i = 0; i < colInfo.size(); ++i) {
            colNames[i] = ((Object[])colInfo.get(i))[whichStringInfo].toString();
        }
        return colNames;
    }
    
    public static HashMap getUserColToZDBColMap(final ArrayList colInfo, final int key, final int value) {
        final HashMap hm = new HashMap();
        for (int size = colInfo.size(), i = 0; i < size; ++i) {
            final Object[] colDet = (Object[])colInfo.get(i);
            final String keyStr = colDet[key].toString();
            final String valStr = colDet[value].toString();
            hm.put(keyStr, valStr);
        }
        return hm;
    }
    
    public static String[] getDBcolNamesForDisNames(final ArrayList colInfo, final String[] colDisNames) {
        if (colDisNames != null && colDisNames.length > 0) {
            final String[] dbColNames = new String[colDisNames.length];
            int exIndex = 0;
            for (int i = 0; i < colInfo.size(); ++i) {
                final Object[] curCol = (Object[])colInfo.get(i);
                final String curDisName = curCol[2].toString();
                if (ZDBImportUtil.isFound(colDisNames, curDisName, true)) {
                    dbColNames[exIndex] = curCol[1].toString();
                    ++exIndex;
                    if (exIndex == colDisNames.length) {
                        break;
                    }
                }
            }
            return dbColNames;
        }
        return null;
    }
    
    public static ImportResult parseAndWriteCSV(final ZDBRequest request, final ImportConfig ic, final ZRUserTableSeqIDGenerator gen, final StringBuilder enterData, final String dbTableName, final boolean isUpdate, final boolean isNewImpImplmn) throws Exception {
        final long startTime = System.currentTimeMillis();
        final ImportResult ir = new ImportResult();
        String[] arr = null;
        String[] nextLine = null;
        boolean isPgBuild = ZDBGeneralUtil.isPGBuild();
        ir.totCols = ic.dataTypes.size();
        ir.objId = request.getLongParam("OBJID", null);
        final Reader[] lowerReader = new Reader[1];
        Writer lowerWriter = null;
        long skipRows = ic.skipTop;
        try {
            final ImportState is = (request.getAttribute("ZDBIMPORTSTATE") == null) ? null : ((ImportState)request.getAttribute("ZDBIMPORTSTATE"));
            final int maxRowPerFile = Integer.parseInt(ZDBGlobalSettings.get("localdb.sch.max.row.per.file"));
            final CSVParser parser = ic.getReader(enterData, lowerReader);
            final File tempFile = ZDBFileUtil.createTempFile("ParsedData", ".csv", PARSED_FILE_DIR);
            lowerWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile.getAbsolutePath()), "UTF-8"));
            final CSVPrinter writer = new CSVPrinter(lowerWriter);
            if (ic.headerPresent) {
                CSVUtil.getNextLine(parser);
            }
            while (skipRows > 0L && null != CSVUtil.getNextLine(parser)) {
                ir.reportMsg.append(I18NAPI.get(request).f("zrpt.importutil.import_rpt.skipreq", parser.getLineNumber()));
                --skipRows;
                ++ir.skipRowCnt;
            }
            int tooManySkip = 0;
            final ArrayList<String> curRow = new ArrayList<String>();
            if (request.getAttribute("LOCATION") != "CLOUDDATABASE") {
                arr = CSVUtil.getNextLine(parser);
            }
            final Map colIdxVsLocName = new HashMap();
            final List warnedRows = new ArrayList();
            rowLoop: while (arr != null) {
                nextLine = CSVUtil.getNextLine(parser);
                if (ic.skipLast && nextLine == null) {
                    break;
                }
                // rows the reader could not parse are marked with this prefix
                if (arr[0].compareTo("\u0000\u0001SKIP") == 0) {
                    ++tooManySkip;
                    ir.reportMsg.append(I18NAPI.get(request).f("zrpt.importutil.import_rpt.rownotparse", (nextLine == null) ? parser.getLineNumber() : (parser.getLineNumber() - 1)));
                    if (tooManySkip > 250) {
                        ir.reportMsg.append(I18NAPI.get(request).f("zrpt.importutil.import_rpt.rowskiped", (nextLine == null) ? parser.getLineNumber() : (parser.getLineNumber() - 1)));
                        break;
                    }
                    arr = nextLine;
                }
                else {
                    curRow.clear();
                    int writeStatus = -1;
                    int rowIndex = 0;
                    try {
                        String fileType = getFileTypeFromReq(request);
                        boolean isScheduledImport = request.getAttribute("ZDB_IS_SCHEDULED") != null ? (boolean)(Boolean)request.getAttribute("ZDB_IS_SCHEDULED") : false;
                        if (fileType != null && fileType.equalsIgnoreCase("DATABASE") && isScheduledImport && ZDBImportSchedule.isScheduled(getRequiredObjIdFromRequest(request)) != null) {
                            rowIndex = ((int)is.getCurrentBatchCount() - 1) * maxRowPerFile;
                            rowIndex += parser.getLineNumber();
                        }
                        else {
                            rowIndex = parser.getLineNumber();
                        }
                        writeStatus = writeCSVRow((nextLine == null) ? rowIndex : (rowIndex - 1), arr, curRow, ic, ir, request, colIdxVsLocName, isPgBuild);
                    }
                    catch (NullPointerException npe) {
                        final int maxDebugInfoLen = 1024;
                        final StringBuilder sb = new StringBuilder(1024);
                        sb.append("IMPORTDEBUG_ROW:");
                        for (final String col : arr) {
                            if (sb.length() + col.length() > 1024) {
                                sb.append("LOGLENGTHEXCEEDED");
                                break;
                            }
                            sb.append(col).append(':');
                        }
                        final Object additionalLogParams = request.getAttribute("ADDITIONALLOGPARAMS");
                        if (additionalLogParams != null) {
                            sb.append(additionalLogParams);
                        }
                        request.setAttribute("ADDITIONALLOGPARAMS", sb.toString());
                        throw npe;
                    }
                    switch (writeStatus) {
                        case -2: {
                            if (ic.onImError == 1) {
                                ++ir.skipRowCnt;
                                setConversionStatusMsg(1, ir, "SKIP", "", (nextLine == null) ? rowIndex : (rowIndex - 1), -1, request);
                                arr = nextLine;
                                continue;
                            }
                            if (ic.onImError == 2) {
                                ir.isError = true;
                                setConversionStatusMsg(2, ir, "STOP IMPORT PROCESS", "", (nextLine == null) ? rowIndex : (rowIndex - 1), -1, request);
                                break rowLoop;
                            }
                            break;
                        }
                        case -1: {
                            ++ir.successRowCnt;
                            break;
                        }
                        case 3: {
                            ++ir.warnRowCnt;
                            warnedRows.add(rowIndex);
                            break;
                        }
                    }
                    final int colLen = curRow.size();
                    writer.print(String.valueOf(gen.nextValue()));
                    for (int k = 0; k < colLen; ++k) {
                        writer.print(curRow.get(k));
                    }
                    writer.println();
                    arr = nextLine;
                }
            }
            if (ZDBUtil.IS_ONPREMISE_BUILD && APIFactoryProvider.getZRGeneralUtil().isTrimmedBuild()) {
                boolean isNotNull = false;
                for (final Integer i : ic.geoDataTypes) {
                    if (i != null) {
                        isNotNull = true;
                    }
                }
                if (isNotNull && !APIFactoryProvider.getZRGeneralUtil().isAddOnDownloaded("mapdata")) {
                    throw new ZDBException(ZDBImportErrorCodes.ZROP_MAPDATA_UNAVAILABLE, null, null);
                }
            }
            checkAndUpdateGeoRoleWarningsIfAny(colIdxVsLocName, ic.geoDataTypes, ir, warnedRows, request);
            for (int l = 0; l < ir.totCols; ++l) {
                if (ic.dataTypes.get(l) == -2L) {
                    ++ir.skipColCnt;
                }
            }
            final ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(final Object callBackData) throws Exception {
                    ImportDataController.validateImportRowCount(dbTableName, request, ir, isNewImpImplmn);
                    return true;
                }
            };
            ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
            ir.parsedFile = tempFile.getPath();
            return ir;
        }
        finally {
            try {
                if (lowerReader[0] != null) {
                    lowerReader[0].close();
                }
            }
            catch (Exception e) {
                ImportDataController.logger.log(Level.SEVERE, "Stack Trace : ", e);
            }
            try {
                if (lowerWriter != null) {
                    lowerWriter.close();
                }
            }
            catch (Exception e) {
                ImportDataController.logger.log(Level.SEVERE, "Stack Trace : ", e);
            }
            RequestLogUtil.addToAddtnlLogParams(request, " Time Taken for parseAndWriteCSV : " + (System.currentTimeMillis() - startTime));
        }
    }
    
    public static Integer getColMaxSize(final Long subType, final String value, final Integer curSize) {
        Integer maxSize = ZDBUserDefinedTypeAPI.getMaxSize(subType);
        if (maxSize == null) {
            maxSize = -1;
        }
        if ((subType.equals(ZDBUserDefinedTypeAPI.PLAIN) || subType.equals(ZDBUserDefinedTypeAPI.MULTI_LINE)) && maxSize < value.length()) {
            maxSize = value.length() + (50 - value.length() % 50);
        }
        return (maxSize.compareTo(curSize) < 0) ? curSize : maxSize;
    }
    
    public static int writeCSVRow(final int rowIndex, final String[] srcData, final ArrayList<String> csvRow, final ImportConfig ic, final ImportResult ir, final ZDBRequest req, final Map<Integer, Map> colIdxVsLocName, final boolean isPgBuild) throws Exception {
        int colIndex = 1;
        boolean isWarned = false;
        final String[] errorMsg = { null };
        boolean isUserPk = false;
        if (ic.fieldnullable == null) {
            ic.fieldnullable = new ArrayList<Boolean>();
            for (int k = 0; k < ir.totCols; ++k) {
                ic.fieldnullable.add(Boolean.TRUE);
            }
        }
        for (int i = 0; i < ir.totCols; ++i) {
            isUserPk = false;
            final String fieldName = ic.fieldNames.get(i);
            if (fieldName.equalsIgnoreCase(ic.userPKColFieldName)) {
                isUserPk = true;
            }
            errorMsg[0] = "NONE";
            final Long subType = ic.dataTypes.get(i);
            final boolean isnullable = (i < ic.fieldnullable.size()) ? ic.fieldnullable.get(i) : Boolean.TRUE;
            if (subType != -2L) {
                final String value = (i < srcData.length) ? srcData[i] : "";
                final Integer maxSize = getColMaxSize(subType, value, ic.colSize.get(i));
                if (!maxSize.equals(-1) && !ic.colSize.get(i).equals(maxSize)) {
                    ic.colSize.set(i, maxSize);
                }
                boolean truncateMilliSeconds = true;
                if (ir.objId != null && ir.objId > 0L) {
                    final ViewConfig vc = ZDBCacheAPI.getConfig(ir.objId, req);
                    truncateMilliSeconds = ((vc.getViewProp("import.milliseconds") != null) ? Boolean.parseBoolean(vc.getViewProp("import.milliseconds").toString()) : true);
                }
                Integer georole = null;
                if (GEO.equals(subType) || GEO_NUM.equals(subType)) {
                    georole = ic.geoDataTypes.get(i);
                    if (GEO.equals(subType) && !value.isEmpty()) {
                        if (!colIdxVsLocName.containsKey(i)) {
                            colIdxVsLocName.put(i, new LinkedHashMap());
                        }
                        colIdxVsLocName.get(i).put(value.toLowerCase(), rowIndex);
                    }
                }
                final String cVal = ZDBUserDefinedTypeAPI.convertForImport(subType, (int)maxSize, value, ic.getDateFormat(i), ic.currencyCountry.get(i)[0], errorMsg, req, ic.isAppliedTZone(i), ic.getUserTZone(), ic.separators, truncateMilliSeconds, isnullable, georole, isUserPk, isPgBuild, ic.isIntegMode || ic.isCRMInteg);
                if (subType == 18L && (!ic.autoNumNullCheck || !cVal.contains("\\N"))) {
                    ic.autoNumNullCheck = false;
                }
                final int convertStatus = getConvertStatus(errorMsg[0], req);
                if (convertStatus != -1 && ic.typeUpgradable) {
                    final Long newType = getUpgradedType(subType);
                    if (newType != subType) {
                        // retry the same column with the upgraded type
                        ic.dataTypes.set(i, newType);
                        --i;
                        setConversionStatusMsg(-3, ir, ZDBUserDefinedTypeAPI.getSubTypeDispName(subType), ZDBUserDefinedTypeAPI.getSubTypeDispName(newType), rowIndex, colIndex, req);
                        continue;
                    }
                }
                if (-1 == convertStatus) {
                    csvRow.add(cVal);
                    ++colIndex;
                }
                else if (3 == convertStatus) {
                    csvRow.add(cVal);
                    ++colIndex;
                    isWarned = true;
                    setConversionStatusMsg(convertStatus, ir, errorMsg[0], value, rowIndex, i, req);
                }
                else {
                    if (-2 != convertStatus || 0 != ic.onImError) {
                        setConversionStatusMsg(convertStatus, ir, errorMsg[0], value, rowIndex, i, req);
                        return convertStatus;
                    }
                    csvRow.add(ZDBUserDefinedTypeAPI.getResetValueForType(subType, isnullable));
                    ++colIndex;
                    setConversionStatusMsg(0, ir, errorMsg[0], value, rowIndex, i, req);
                    isWarned = true;
                }
            }
        }
        return isWarned ? 3 : -1;
    }
    
    public static int getConvertStatus(final String statusMsg, final ZDBRequest req) {
        final String err = I18NAPI.g(req, "zrpt.importutil.importfail.err");
        final String warn = I18NAPI.g(req, "zrpt.importutil.importfail.warn");
        if (statusMsg.startsWith(err)) {
            return -2;
        }
        if (statusMsg.startsWith(warn)) {
            return 3;
        }
        return -1;
    }
    
    static {
        ImportDataController.logger = Logger.getLogger(ImportDataController.class.getName());
    }
}
