package com.adventnet.zoho.db.importutil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.integ.ZDBIntegErrorCodes;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.adventnet.zoho.db.sas.ZDBSQLSlaveQueryAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;
import com.zoho.sas.container.AppResources;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.DataTruncation;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.json.JSONObject;

public class ZDBImportUtil implements SQLQueryColConstants, ZDBCommonErrorCodes, ZDBImportErrorCodes,
        ZDBIntegErrorCodes, ZDBIntegConstants {

    private static Logger logger = Logger.getLogger(ZDBImportUtil.class.getName());

    public static final String IMPORTED_FILE_DIR_SUFFIX = "/importeddata/";
    /**
     * Both directories are resolved once, at class load, from service.startPath.
     */
    public static final String IMPORTED_FILE_DIR = AppResources.getProperty("service.startPath") + IMPORTED_FILE_DIR_SUFFIX;
    public static final String IMPORTED_PERM_FILE_DIR = AppResources.getProperty("service.startPath") + "/permimportfile/";
    /**
     * These are index constants, so each must stay distinct.
     */
    public static final int TOT_MAX_ALLOWED_ROWS_IDX = 0;
    public static final int IMP_QUERY_TABLE_ROWS_IDX = 1;
    public static final int IMP_MAX_FILE_SIZE_IDX = 2;
    public static final int IMP_MAX_ALLOWED_LINES_IDX = 3;
    public static final int QUERY_LEVEL_LIMIT_IDX = 4;
    public static final int IMP_MAX_COLUMN_COUNT_IDX = 5;
    public static final String ZR_IMPORT_THREADPOOL_NAME = AppResources.getProperty("zr.task.import.threadpoolname");

    public static HashMap writePasteData(ZDBRequestHttpImpl request, String pasteDataParamName, String filePrefix, String fileSuffix) throws Exception {
        try {
            HashMap hm = new HashMap();
            Enumeration enumer = request.request.getParameterNames();
            while (enumer.hasMoreElements()) {
                String key = (String) enumer.nextElement();
                hm.put(key, request.getParameter(key));
            }
            // If the paste parameter is absent, the resulting NullPointerException is wrapped
            // below as INTERNAL_SERVER_ERROR.
            String impData = hm.get(pasteDataParamName).toString();
            File tempFile = writeDataInFile(impData, filePrefix, fileSuffix);
            hm.put("FILENAME", tempFile.getName());
            if (tempFile == null) {
                throw new ZDBException(ZDBImportErrorCodes.EMPTY_DATA, null, null);
            }
            if (tempFile.length() == 0) {
                throw new ZDBException(ZDBImportErrorCodes.PASTED_DATA_EMPTY, null, null);
            }
            // The zero-length check must come first so that empty pastes get their own code rather
            // than INSUFFICIENT_DATA.
            if (tempFile.length() < 5) {
                throw new ZDBException(ZDBImportErrorCodes.INSUFFICIENT_DATA, null, null);
            }
            return hm;
        } catch (ZDBException ze) {
            throw ze;
        } catch (Exception e) {
            throw new ZDBException(ZDBCommonErrorCodes.INTERNAL_SERVER_ERROR, null, e);
        }

    }

    public static File writeDataInFile(String data, String filePrefix, String fileSuffix) throws Exception {
        File tempFile = null;
        ByteArrayInputStream bas = new ByteArrayInputStream(data.getBytes("UTF-8"));
        tempFile = saveToFile(bas, filePrefix, fileSuffix, false);
        return tempFile;
    }

    public static HashMap fileUpLoaded(HttpServletRequest request, String filePrefix, String fileSuffix) throws Exception {
        long maxSize = 0;
        HashMap hm = new HashMap();
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        ZDBDomainMap dm = req.getDomainMap();
        try {
            long zuId = req.getZUID();
            File tempFile = null;
            boolean sampleFileUplaod = checkIfFileUploadDemo(request);
            ArrayList<UploadedFileItem> filesList = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");
            // A sample-file upload needs no multipart items and reads the demo stream instead.
            // Only the first uploaded item is ever used.
            if (filesList == null && !sampleFileUplaod) {
                throw new ZDBException(INVALID_FILE_CONTENT, null, null);
            }
            if (!sampleFileUplaod && filesList.isEmpty()) {
                throw new ZDBException(ZDBImportErrorCodes.FILE_EMPTY, null, null);
            } else {
                if (!sampleFileUplaod) {
                    UploadedFileItem uploadedfileitem = filesList.get(0);
                    checkAndThrowFileTypeException(uploadedfileitem);
                    if (!isAllowedFileType(uploadedfileitem)) {
                        throw new ZDBException(INVALID_FILE_CONTENT, null, null);
                    }
                }
            }
            String fileName = !sampleFileUplaod ? filesList.get(0).getFileName() : getDemoFileName(request);
            tempFile = getFileName(!sampleFileUplaod ? new FileInputStream(filesList.get(0).getUploadedFile())
                    : getSampleFileStream(request), fileName, filePrefix, fileSuffix, false, new Long(zuId), dm.getSupportMailId(req));
            hm.put("FILENAME", tempFile.getName());
            if (tempFile == null) {
                throw new ZDBException(ZDBImportErrorCodes.EMPTY_FILE_NAME, null, null);
            }
            if (tempFile.length() < 5) {
                throw new ZDBException(ZDBImportErrorCodes.FILE_EMPTY, null, null);
            }
        } catch (FileUploadBase.SizeLimitExceededException e) {
            long sizeMB = maxSize / (1024 * 1024);
            if (!dm.isCustomDomain()) {
                throw new ZDBException(ZDBImportErrorCodes.FILE_EXCEEDS_SIZE_LOCAL, new Object[]{dm.getSupportMailId(req), new Long(sizeMB)}, e);
            } else {
                throw new ZDBException(ZDBImportErrorCodes.FILE_EXCEEDS_SIZE_DOMAIN, new Object[]{dm.getSupportMailId(req), new Long(sizeMB)}, e);
            }

        } catch (FileUploadBase.InvalidContentTypeException e) {
            throw new ZDBException(ZDBImportErrorCodes.REQUEST_NOT_PROPER, new Object[]{e.getMessage()}, e);
        } catch (FileUploadException e) {
            ZDBCommonExceptionAPI.throwFailureInReadingRequest(e, "ZDBImportUtil.fileUpLoaded", new ZDBRequestHttpImpl(request));
        }

        Enumeration params = request.getParameterNames();
        while (params.hasMoreElements()) {
            String paramName = (String) params.nextElement();
            String[] values = request.getParameterValues(paramName);
            if (values != null) {
                // Single-valued parameters are stored as a String and repeated ones as a List, so
                // readers of the map must handle both.
                if (values.length == 1) {
                    hm.put(paramName, values[0]);
                } else {
                    hm.put(paramName, Arrays.asList(values));
                }
            }
        }
        checkIfValidFileName(hm.get("FILENAME").toString());
        return hm;
    }

    /**
     * This only logs a disallowed type. Rejection is left to isAllowedFileType.
     */
    public static void checkAndThrowFileTypeException(UploadedFileItem uploadedfileitem) {
        String fileType = uploadedfileitem.getDetectedContentType();
        String pattern = ZDBGlobalSettings.get("import.allowedMimeTypes");

        if ((fileType != null) && (!fileType.matches(pattern))) {

            logger.log(Level.INFO, "MimeType: " + fileType);
        }
    }

    private static boolean isAllowedFileType(UploadedFileItem uploadedfileitem) {
        String fileType = uploadedfileitem.getDetectedContentType();
        // A null detected type is accepted. Otherwise the whole type string must match the
        // configured regex.
        return fileType == null || fileType.matches(ZDBGlobalSettings.get("import.allowedMimeTypes"));
    }

    public static long getCustomerZuId(long objId) throws Exception {
        return ZDBZIDUtil.getZUIDFromObjId(objId, null);
    }

    public static void checkTempFileValidation(File tempFile, Long zuId, boolean isNotZipFile, String addParams, String supMailId) throws Exception {
        if (tempFile == null) {
            throw new ZDBException(ZDBImportErrorCodes.EMPTY_FILE_NAME, null, null, addParams);
        }
        // Files under 5 bytes count as empty and are rejected before the size limit is checked.
        if (tempFile.length() < 5) {
            tempFile.length();
            throw new ZDBException(ZDBImportErrorCodes.FILE_EMPTY, null, null, addParams);
        }
        // Zip archives may be twice the per-user limit. With a 100 MB limit, a zip may reach 200
        // MB.
        long maxSize = isNotZipFile ? getImpFileSizeForUser(zuId) : getImpFileSizeForUser(zuId) * 2;
        if (tempFile.length() > maxSize) {
            // Integer division rounds down, so 157286400 bytes reports as 150.
            long sizeMB = maxSize / (1024 * 1024);
            throw new ZDBException(ZDBImportErrorCodes.FILE_EXCEEDS_SIZE_WEB, new Object[]{supMailId, new Long(sizeMB)}, (JSONObject) null, null, null, addParams);
        }
    }

    public static File saveToFile(Object fileObj, String filePrefix, String formatSuffix, boolean isPerm) throws Exception {
        // isPerm picks the permanent directory instead of the temporary one. The suffix is passed
        // without a dot, since the dot is added here.
        File tempFile = isPerm ? ZDBFileUtil.createPermanFile(filePrefix, "." + formatSuffix, IMPORTED_PERM_FILE_DIR)
                : ZDBFileUtil.createTempFile(filePrefix, "." + formatSuffix,
                        IMPORTED_FILE_DIR);
        return saveToFile(fileObj, tempFile, formatSuffix);
    }

    public static File saveToFile(Object fileObj, File tempFile, String formatSuffix) throws Exception {
        if (fileObj instanceof InputStream) {
            InputStream is = (InputStream) fileObj;
            // The suffix is compared case-insensitively. These binary formats go through a
            // separate writer, and every other suffix is copied as a plain stream.
            if (formatSuffix.equalsIgnoreCase("XLS") || formatSuffix.equalsIgnoreCase("XLSX") || formatSuffix.equalsIgnoreCase("ACCDB")
                    || formatSuffix.equalsIgnoreCase("MDB")
                    || formatSuffix.equalsIgnoreCase("sas7bdat")
                    || formatSuffix.equalsIgnoreCase("sav")
                    || formatSuffix.equalsIgnoreCase("rdata")) {
                writeExcelInputStream(is, tempFile);
            } else {
                writeInputStream(is, tempFile);
            }
        } else if (fileObj instanceof OutputStream) {
            writeOutputStream((OutputStream) fileObj, tempFile);
        } else {
            // Anything that is neither stream is cast to File, so other types fail with
            // ClassCastException. The file is moved rather than copied, and a false result from
            // renameTo is turned into an exception.
            File f = (File) fileObj;
            if (!f.renameTo(tempFile)) {
                throw new RuntimeException("Renameing of the file  " + f.getCanonicalPath() + " to " + tempFile.getCanonicalPath() + " failed");
            }
        }
        return tempFile;
    }

    public static Object[] canUseSlave(Long objID, ZDBRequest request) throws Exception {
        long zuId = ZDBZIDUtil.getZUIDFromObjId(objID, request);
        ArrayList depIdsList = new ArrayList();
        // The lookup is made with a dependency list holding only the object itself.
        depIdsList.add(objID);
        return ZDBSQLSlaveQueryAPI.getIpAndDbDetails(objID, zuId, depIdsList);
    }

    public static String getLoadDataToDBQry(String filename, String tableName, int linesToIgnore, List colNames, boolean isReplace, LinkedHashMap<String, String> map, LinkedHashMap<String, String> dynamicFormulaMap) throws Exception {
        // PG builds delegate to the PostgreSQL variant. Everything after this builds MySQL syntax.
        if (ZDBGeneralUtil.isPGBuild()) {
            return loadDataToDBQry_pgsql(filename, tableName, linesToIgnore, colNames, isReplace, false, false, null, map, dynamicFormulaMap);
        }
        StringBuilder query = new StringBuilder();
        // LOAD DATA reads the path as a quoted string literal where backslash escapes, so each
        // backslash is doubled: C:\imp\a.csv becomes C:\\imp\\a.csv.
        filename = filename.replaceAll("\\\\", "\\\\\\\\");
        String replace = isReplace ? " REPLACE" : "";
        // REPLACE makes incoming rows overwrite existing rows with the same unique key. The file
        // must be comma-separated, double-quote enclosed and CRLF-terminated, and IGNORE skips
        // that many leading lines, such as a header row.
        query.append(" LOAD DATA LOCAL INFILE '").append(filename).append("'").append(replace).append(" INTO TABLE ").append(tableName).append((ZDBGeneralUtil.isPGBuild() ? "" : " character set utf8mb4"))
                .append(" FIELDS TERMINATED BY ','  ENCLOSED BY '\"'  LINES TERMINATED BY '\r\n' IGNORE ").append(linesToIgnore).append(" LINES ");
        // The column list and SET clause are added only when colNames is given. map, and
        // dynamicFormulaMap when map has entries, must then be non-null.
        if (colNames != null) {
            query.append(" (");
            int j = colNames.size();
            for (int i = 0; i < j; i++) {
                if (i > 0) {
                    query.append(',');
                }
                query.append(colNames.get(i));
            }
            query.append(')');
            Set set = map.keySet();
            Iterator it = set.iterator();
            String str = null;
            while (it.hasNext()) {
                String colName = (String) it.next();
                // Columns defined by a dynamic formula get no SET assignment of their own. Their
                // formula is substituted into the other expressions instead.
                if (dynamicFormulaMap.containsKey(colName)) {
                    continue;
                }
                String expr = map.get(colName);
                expr = ZDBCustomFormula.getExpressionWithDynamicFormula(dynamicFormulaMap, expr);
                // With map {A:"x", B:"y"} this yields "A = x,B = y", which is appended as " SET A
                // = x,B = y". No SET is added if every key was skipped.
                str = str == null ? colName + " = " + expr : str + "," + colName + " = " + expr;
            }
            if (str != null) {
                query.append(" SET ").append(str);
            }
        }
        return query.toString();
    }

    public static int loadDataToDBInNewTxn(String filename, String tableName, int linesToIgnore, List colNames, boolean isReplace, boolean isSlaveIp, DBServerIpCred ipCred, NewTxnAndSqlLogBinDets txnSqlLogBin, boolean need_Warnings, LinkedHashMap<String, String> map, LinkedHashMap<String, String> dynamicFormulaMap) throws Exception {
        // PG builds take the PostgreSQL path. Everything after this assumes MySQL.
        if (ZDBGeneralUtil.isPGBuild()) {
            return loadDataToDBInNewTxn_pgsql(filename, tableName, linesToIgnore, colNames, isReplace, false, isSlaveIp, ipCred, map, dynamicFormulaMap);
        }
        int rowCnt = 0;
        try {
            String loadQry = getLoadDataToDBQry(filename, tableName, linesToIgnore, colNames, isReplace, map, dynamicFormulaMap);
            Adapter adap = null;
            if (isSlaveIp) {
                adap = new RptSlaveAdapter(ipCred);
            }
            Object[] updateRowCntAndWarnings = null;
            updateRowCntAndWarnings = (Object[]) SQLQueryAPI.executeUpdateInNewTxn(loadQry, adap, txnSqlLogBin, need_Warnings);
            // Slot 0 holds the affected row count and slot 1 the warning chain, or null when there
            // is none.
            rowCnt = (Integer) updateRowCntAndWarnings[0];
            Object warnings = updateRowCntAndWarnings[1];
            if (warnings != null) {
                handleWarnings((SQLWarning) warnings);
            }
        } catch (DataTruncation e) {
            logger.log(Level.INFO, "Data Truncation Error. Should'nt be a problem. But this needs to be handled!! {0}", e.getMessage());
        }
        return rowCnt;
    }

    public static void handleWarnings(SQLWarning warn) {
        logger.log(Level.INFO, "SQL Warnings during import!!!");
        int count = 0;
        while (warn != null) {
            logger.log(Level.INFO, "{0}  : {1}", new Object[]{warn.getClass().getName(), warn.getMessage()});
            warn = warn.getNextWarning();
            // At most 21 warnings are logged. The count rises after each one is logged and the
            // loop stops once it passes 20.
            if (++count > 20) {
                logger.log(Level.INFO, "Too many sql warnings during import.!!");
                break;
            }
        }
    }

    public static boolean isLoadDataNullHandlingWithEscapedBy() {
        // A missing setting counts as "true". Any value other than exactly "true" disables the
        // handling.
        return ZDBGlobalSettings.get("zdb.loaddata.nullhandling.with.escapedby", "true").equals("true");
    }

    public static int loadDataToDB(String filename, String tableName, int linesToIgnore, List colNames, boolean isReplace, boolean disableForeignKeyChecks) throws Exception {
        return loadDataToDB(filename, tableName, linesToIgnore, colNames, isReplace, disableForeignKeyChecks, false);
    }

    public static int loadDataToDB(String filename, String tableName, int linesToIgnore, List colNames, boolean isReplace, boolean disableForeignKeyChecks, boolean isEscapedByEmptyStrNeeded) throws Exception {
        boolean isSlaveIp = false;
        DBServerIpCred ipCred = null;
        // The default uses no slave server and no credentials.
        if (ZDBGeneralUtil.isPGBuild()) {
            return loadDataToDB_pgsql(filename, tableName, linesToIgnore, colNames, isReplace, disableForeignKeyChecks, isSlaveIp, ipCred, null, null, isEscapedByEmptyStrNeeded);
        }
        return loadDataToDB(filename, tableName, linesToIgnore, colNames, isReplace, disableForeignKeyChecks, isSlaveIp, ipCred, isEscapedByEmptyStrNeeded);
    }

    public static int loadDataToDB(String filename, String tableName, int linesToIgnore, List colNames, boolean isReplace, boolean disableForeignKeyChecks, boolean isSlaveIp, DBServerIpCred ipCred) throws Exception {
        return loadDataToDB(filename, tableName, linesToIgnore, colNames, isReplace, disableForeignKeyChecks, isSlaveIp, ipCred, false);
    }
}
