/*
 * Brings import sources into files and bulk-loads them into tables. Uploads, pasted text, web
 * URLs, FTP and SFTP downloads are written under the import directories, and JSON, XML, SAS and
 * spreadsheet input is converted to CSV. The load is a LOAD DATA LOCAL INFILE statement, or on PG
 * builds (ZDBGeneralUtil.isPGBuild) a COPY run through the PostgreSQL driver's CopyManager.
 * Fetching methods pass state through ZDBRequest attributes: the size checks set TotalDataSize,
 * and checkAndGetCountingStream later reads it to wrap the stream for progress or a total-time
 * limit. For FTP and SFTP, getProperties must run first, since setProperties, getFTPClient,
 * getFTPFile and getSFTPFile all read the map it builds.
 */
package com.adventnet.zoho.db.importutil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.database.LocalDatabaseErrorCodes;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.json.JSONUtil;
import com.adventnet.zoho.db.integ.ZDBGoogleIntegAPI;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.integ.ZDBIntegErrorCodes;
import com.adventnet.zoho.db.integ.ZDBIntegrationUtil;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBDataTypeUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.adventnet.zoho.db.sas.ZDBSQLSlaveQueryAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.sqltable.QueryUpdaterUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.LoopbackAddedIPUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentUtil;
import com.epam.parso.CSVDataWriter;
import com.epam.parso.SasFileReader;
import com.epam.parso.impl.CSVDataWriterImpl;
import com.epam.parso.impl.SasFileReaderImpl;
import com.google.gson.Gson;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.zoho.bi.fileparseutil.FileUtilException;
import com.zoho.reports.columnardb.CstoreONPremiseIntegUtil;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.ganalytics.ZRGAUtil;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.DDLApi;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.integ.RptSlaveAdapter;
import com.zoho.sas.container.AppResources;
import com.zoho.security.api.wrapper.URLWrapper;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DataTruncation;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.json.JSONObject;
import org.json.XML;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

/**
 * Static helpers for importing files: converting JSON, XML and SAS input to CSV,
 * building FTP clients and connection properties, and copying those properties onto requests.
 * Helpers for import size limits, counting streams, sample file retrieval, URL redirects,
 * and import property, schedule and audit lookups.
 */
public class ZDBImportUtil implements SQLQueryColConstants, ZDBCommonErrorCodes, ZDBImportErrorCodes,
        ZDBIntegErrorCodes, ZDBIntegConstants {

    private static Logger logger = Logger.getLogger(ZDBImportUtil.class.getName());

    public static final String IMPORTED_FILE_DIR_SUFFIX = "/importeddata/";
    /**
     * Temporary import files live under service.startPath plus /importeddata/. Files saved with
     * isPerm or isPermanDir set to true go under service.startPath plus /permimportfile/ instead.
     * Both paths are fixed when the class is loaded.
     */
    public static final String IMPORTED_FILE_DIR = AppResources.getProperty("service.startPath") + IMPORTED_FILE_DIR_SUFFIX;
    public static final String IMPORTED_PERM_FILE_DIR = AppResources.getProperty("service.startPath") + "/permimportfile/";
    /**
     * Slot positions 0 to 5 of an import-limits array, so code indexing that array can use names
     * instead of bare numbers.
     */
    public static final int TOT_MAX_ALLOWED_ROWS_IDX = 0;
    public static final int IMP_QUERY_TABLE_ROWS_IDX = 1;
    public static final int IMP_MAX_FILE_SIZE_IDX = 2;
    public static final int IMP_MAX_ALLOWED_LINES_IDX = 3;
    public static final int QUERY_LEVEL_LIMIT_IDX = 4;
    public static final int IMP_MAX_COLUMN_COUNT_IDX = 5;
    /**
     * Name of the import thread pool, read from the application resources when the class loads;
     * null if the property is absent.
     */
    public static final String ZR_IMPORT_THREADPOOL_NAME = AppResources.getProperty("zr.task.import.threadpoolname");

    /**
     * Copies every request parameter into a map, one value each through getParameter. It writes
     * the pasted text held under pasteDataParamName to a new UTF-8 file and records that file's
     * bare name under FILENAME. A written file of 0 bytes fails as PASTED_DATA_EMPTY and one of 1
     * to 4 bytes as INSUFFICIENT_DATA. Any failure that is not a ZDBException, including a missing
     * paste parameter, becomes INTERNAL_SERVER_ERROR.
     */
    public static HashMap writePasteData(ZDBRequestHttpImpl request, String pasteDataParamName, String filePrefix, String fileSuffix) throws Exception {
        try {
            HashMap hm = new HashMap();
            Enumeration enumer = request.request.getParameterNames();
            while (enumer.hasMoreElements()) {
                String key = (String) enumer.nextElement();
                hm.put(key, request.getParameter(key));
            }
            // The paste parameter must be present, because toString is called on whatever the map
            // holds for that name.
            String impData = hm.get(pasteDataParamName).toString();
            File tempFile = writeDataInFile(impData, filePrefix, fileSuffix);
            hm.put("FILENAME", tempFile.getName());
            if (tempFile == null) {
                throw new ZDBException(ZDBImportErrorCodes.EMPTY_DATA, null, null);
            }
            if (tempFile.length() == 0) {
                throw new ZDBException(ZDBImportErrorCodes.PASTED_DATA_EMPTY, null, null);
            }
            // Lengths are UTF-8 byte counts. For example, a,b is 3 bytes and is rejected here,
            // while a,b followed by \r\n is 5 bytes and passes.
            if (tempFile.length() < 5) {
                throw new ZDBException(ZDBImportErrorCodes.INSUFFICIENT_DATA, null, null);
            }
            return hm;
        } catch (ZDBException ze) {
            // ZDBExceptions are rethrown unchanged so their specific codes reach the caller; only
            // other failures get wrapped below.
            throw ze;
        } catch (Exception e) {
            throw new ZDBException(ZDBCommonErrorCodes.INTERNAL_SERVER_ERROR, null, e);
        }

    }

    /**
     * Encodes the text as UTF-8 and hands it to saveToFile as a stream. The text therefore lands
     * in a new temporary file under IMPORTED_FILE_DIR and, unless the suffix is one of the binary
     * formats, is rewritten line by line with \n endings.
     */
    public static File writeDataInFile(String data, String filePrefix, String fileSuffix) throws Exception {
        File tempFile = null;
        ByteArrayInputStream bas = new ByteArrayInputStream(data.getBytes("UTF-8"));
        tempFile = saveToFile(bas, filePrefix, fileSuffix, false);
        return tempFile;
    }

    /**
     * Stores one uploaded file and returns the request parameters together with its stored name.
     * The file is the first UploadedFileItem of the MULTIPART_FORM_REQUEST attribute, or for a
     * demo request a sample downloaded from a configured URL. The file goes through getFileName,
     * so zip archives are unpacked there. Size-limit and content-type failures from the multipart
     * parser become product error codes, and other FileUploadExceptions go to
     * throwFailureInReadingRequest. The final FILENAME must hold no path separator.
     */
    public static HashMap fileUpLoaded(HttpServletRequest request, String filePrefix, String fileSuffix) throws Exception {
        long maxSize = 0;
        HashMap hm = new HashMap();
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        ZDBDomainMap dm = req.getDomainMap();
        try {
            long zuId = req.getZUID();
            File tempFile = null;
            // A FileUploadDemo parameter of 1 or 2 marks a demo request, which needs no uploaded
            // file at all.
            boolean sampleFileUplaod = checkIfFileUploadDemo(request);
            ArrayList<UploadedFileItem> filesList = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");
            // Without a multipart list only demo requests may go on; with an empty list a normal
            // request fails as FILE_EMPTY.
            if (filesList == null && !sampleFileUplaod) {
                throw new ZDBException(INVALID_FILE_CONTENT, null, null);
            }
            if (!sampleFileUplaod && filesList.isEmpty()) {
                throw new ZDBException(ZDBImportErrorCodes.FILE_EMPTY, null, null);
            } else {
                if (!sampleFileUplaod) {
                    UploadedFileItem uploadedfileitem = filesList.get(0);
                    // This call only logs a detected MIME type outside import.allowedMimeTypes.
                    // The actual rejection is made by isAllowedFileType just after it.
                    checkAndThrowFileTypeException(uploadedfileitem);
                    if (!isAllowedFileType(uploadedfileitem)) {
                        throw new ZDBException(INVALID_FILE_CONTENT, null, null);
                    }
                }
            }
            // Only the first uploaded item is read; any further items in the list are ignored.
            String fileName = !sampleFileUplaod ? filesList.get(0).getFileName() : getDemoFileName(request);
            // fileName only lets getFileName spot a zip archive by name. The stored name is built
            // from filePrefix and fileSuffix, and the domain's support mail id is passed along to
            // the zip path.
            tempFile = getFileName(!sampleFileUplaod ? new FileInputStream(filesList.get(0).getUploadedFile())
                    : getSampleFileStream(request), fileName, filePrefix, fileSuffix, false, new Long(zuId), dm.getSupportMailId(req));
            hm.put("FILENAME", tempFile.getName());
            if (tempFile == null) {
                throw new ZDBException(ZDBImportErrorCodes.EMPTY_FILE_NAME, null, null);
            }
            // A stored result under 5 bytes counts as an empty upload.
            if (tempFile.length() < 5) {
                throw new ZDBException(ZDBImportErrorCodes.FILE_EMPTY, null, null);
            }
        } catch (FileUploadBase.SizeLimitExceededException e) {
            // The message reports the limit in whole megabytes, rounded down. If
            // max.allowed.file.size were 52,428,800, the default limit would be 52,433,800 bytes,
            // and 52,433,800 / 1,048,576 gives 50. Custom domains get a different error code
            // carrying the same values.
            maxSize = getImpFileSizeForUser(req.getZUID());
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

        // Parameters are added after FILENAME, so a request parameter that is itself named
        // FILENAME replaces the stored name. A parameter with one value is stored as a String and
        // one with several as a List.
        Enumeration params = request.getParameterNames();
        while (params.hasMoreElements()) {
            String paramName = (String) params.nextElement();
            String[] values = request.getParameterValues(paramName);
            if (values != null) {
                if (values.length == 1) {
                    hm.put(paramName, values[0]);
                } else {
                    hm.put(paramName, Arrays.asList(values));
                }
            }
        }
        // The name finally in the map is checked for / and \\, so a parameter that supplied
        // FILENAME is checked too.
        checkIfValidFileName(hm.get("FILENAME").toString());
        return hm;
    }

    /**
     * Logs at INFO a detected type that does not fully match the import.allowedMimeTypes regex,
     * and never throws. No detected type means nothing is logged.
     */
    public static void checkAndThrowFileTypeException(UploadedFileItem uploadedfileitem) {
        String fileType = uploadedfileitem.getDetectedContentType();
        String pattern = ZDBGlobalSettings.get("import.allowedMimeTypes");

        if ((fileType != null) && (!fileType.matches(pattern))) {

            logger.log(Level.INFO, "MimeType: " + fileType);
        }
    }

    /**
     * Accepts an item with no detected type, or one whose type fully matches the
     * import.allowedMimeTypes regex. String.matches needs the whole type to match, so the pattern
     * text/.* accepts text/csv but text does not.
     */
    private static boolean isAllowedFileType(UploadedFileItem uploadedfileitem) {
        String fileType = uploadedfileitem.getDetectedContentType();
        return fileType == null || fileType.matches(ZDBGlobalSettings.get("import.allowedMimeTypes"));
    }

    /**
     * Resolves the zuid owning an object; the import paths call it when the request's zuid is -2.
     */
    public static long getCustomerZuId(long objId) throws Exception {
        return ZDBZIDUtil.getZUIDFromObjId(objId, null);
    }

    /**
     * Checks a stored import file in order: a null file, then fewer than 5 bytes, then the size
     * limit. Each failure throws a ZDBException that carries addParams. Zip archives (isNotZipFile
     * false) may be twice the user's limit; with a 10,490,760-byte limit an archive of up to
     * 20,981,520 bytes passes.
     */
    public static void checkTempFileValidation(File tempFile, Long zuId, boolean isNotZipFile, String addParams, String supMailId) throws Exception {
        if (tempFile == null) {
            throw new ZDBException(ZDBImportErrorCodes.EMPTY_FILE_NAME, null, null, addParams);
        }
        if (tempFile.length() < 5) {
            tempFile.length();
            throw new ZDBException(ZDBImportErrorCodes.FILE_EMPTY, null, null, addParams);
        }
        long maxSize = isNotZipFile ? getImpFileSizeForUser(zuId) : getImpFileSizeForUser(zuId) * 2;
        if (tempFile.length() > maxSize) {
            // The reported size is rounded down to whole megabytes.
            long sizeMB = maxSize / (1024 * 1024);
            throw new ZDBException(ZDBImportErrorCodes.FILE_EXCEEDS_SIZE_WEB, new Object[]{supMailId, new Long(sizeMB)}, (JSONObject) null, null, null, addParams);
        }
    }

    /**
     * Creates the target file named from filePrefix and "." + formatSuffix, permanent under
     * IMPORTED_PERM_FILE_DIR or temporary under IMPORTED_FILE_DIR. The three-argument overload
     * then fills it.
     */
    public static File saveToFile(Object fileObj, String filePrefix, String formatSuffix, boolean isPerm) throws Exception {
        File tempFile = isPerm ? ZDBFileUtil.createPermanFile(filePrefix, "." + formatSuffix, IMPORTED_PERM_FILE_DIR)
                : ZDBFileUtil.createTempFile(filePrefix, "." + formatSuffix,
                        IMPORTED_FILE_DIR);
        return saveToFile(fileObj, tempFile, formatSuffix);
    }

    /**
     * Fills tempFile according to the runtime type of fileObj and returns tempFile. An InputStream
     * is copied raw for XLS, XLSX, ACCDB, MDB, sas7bdat, sav and rdata (case ignored) and
     * re-encoded line by line otherwise. An OutputStream goes to writeOutputStream, which requires
     * the commons-io ByteArrayOutputStream. Any other object is cast to File and moved by
     * renaming.
     */
    public static File saveToFile(Object fileObj, File tempFile, String formatSuffix) throws Exception {
        if (fileObj instanceof InputStream) {
            InputStream is = (InputStream) fileObj;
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
            File f = (File) fileObj;
            // renameTo can fail, for example when source and target are on different file systems.
            // The failure is raised as a RuntimeException naming both canonical paths.
            if (!f.renameTo(tempFile)) {
                throw new RuntimeException("Renameing of the file  " + f.getCanonicalPath() + " to " + tempFile.getCanonicalPath() + " failed");
            }
        }
        return tempFile;
    }

    /**
     * Looks up slave server details for the object's owner. The dependency list passed along holds
     * only objID, and the returned array comes straight from ZDBSQLSlaveQueryAPI.
     */
    public static Object[] canUseSlave(Long objID, ZDBRequest request) throws Exception {
        long zuId = ZDBZIDUtil.getZUIDFromObjId(objID, request);
        ArrayList depIdsList = new ArrayList();
        depIdsList.add(objID);
        return ZDBSQLSlaveQueryAPI.getIpAndDbDetails(objID, zuId, depIdsList);
    }

    /**
     * Builds the bulk-load statement without running it. PG builds get the COPY text from
     * loadDataToDBQry_pgsql with the NULL-marker flag off. Other builds get LOAD DATA LOCAL INFILE
     * for a comma separated, double-quote enclosed file with \r\n line ends, with an optional
     * REPLACE, skipping linesToIgnore leading lines. With colNames set, derived columns from map
     * are filled through a SET clause.
     */
    public static String getLoadDataToDBQry(String filename, String tableName, int linesToIgnore, List colNames, boolean isReplace, LinkedHashMap<String, String> map, LinkedHashMap<String, String> dynamicFormulaMap) throws Exception {
        if (ZDBGeneralUtil.isPGBuild()) {
            return loadDataToDBQry_pgsql(filename, tableName, linesToIgnore, colNames, isReplace, false, false, null, map, dynamicFormulaMap);
        }
        StringBuilder query = new StringBuilder();
        // Doubles every backslash so a Windows path survives inside the SQL string literal. For
        // example, C:\tmp\a.csv becomes C:\\tmp\\a.csv in the statement and is read back as the
        // original path.
        filename = filename.replaceAll("\\\\", "\\\\\\\\");
        String replace = isReplace ? " REPLACE" : "";
        // IGNORE n LINES skips leading rows of the file, for example 1 to drop a header row. Rows
        // must end in \r\n to be split as separate lines.
        query.append(" LOAD DATA LOCAL INFILE '").append(filename).append("'").append(replace).append(" INTO TABLE ").append(tableName).append((ZDBGeneralUtil.isPGBuild() ? "" : " character set utf8mb4"))
                .append(" FIELDS TERMINATED BY ','  ENCLOSED BY '\"'  LINES TERMINATED BY '\r\n' IGNORE ").append(linesToIgnore).append(" LINES ");
        // When colNames is given, map and dynamicFormulaMap must both be non-null because both are
        // read below.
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
                // Dynamic formula columns are left out of SET. Each other derived column becomes
                // col = expr, with dynamic formula references in expr expanded first. With map {A:
                // x+1, B: y} and B in dynamicFormulaMap, the clause is SET A = x+1.
                if (dynamicFormulaMap.containsKey(colName)) {
                    continue;
                }
                String expr = map.get(colName);
                expr = ZDBCustomFormula.getExpressionWithDynamicFormula(dynamicFormulaMap, expr);
                str = str == null ? colName + " = " + expr : str + "," + colName + " = " + expr;
            }
            if (str != null) {
                query.append(" SET ").append(str);
            }
        }
        return query.toString();
    }

    /**
     * Runs the bulk load in a new transaction and returns the affected-row count. PG builds route
     * to loadDataToDBInNewTxn_pgsql, which ignores isSlaveIp, ipCred, txnSqlLogBin and
     * need_Warnings. Other builds run the getLoadDataToDBQry statement through
     * executeUpdateInNewTxn. The adapter is a slave adapter when isSlaveIp is true, and null
     * otherwise. Warnings that come back are logged by handleWarnings.
     */
    public static int loadDataToDBInNewTxn(String filename, String tableName, int linesToIgnore, List colNames, boolean isReplace, boolean isSlaveIp, DBServerIpCred ipCred, NewTxnAndSqlLogBinDets txnSqlLogBin, boolean need_Warnings, LinkedHashMap<String, String> map, LinkedHashMap<String, String> dynamicFormulaMap) throws Exception {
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
            updateRowCntAndWarnings = SQLQueryAPI.executeUpdateInNewTxn(loadQry, adap, txnSqlLogBin, need_Warnings);
            // The result array holds the update count at index 0 and a SQLWarning chain, or null,
            // at index 1.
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

    /**
     * Logs the warning chain at INFO, up to 21 warnings. count reaches 21 only after the 21st
     * warning has been logged, so the limit message follows that one and the loop stops.
     */
    public static void handleWarnings(SQLWarning warn) {
        logger.log(Level.INFO, "SQL Warnings during import!!!");
        int count = 0;
        while (warn != null) {
            logger.log(Level.INFO, "{0}  : {1}", new Object[]{warn.getClass().getName(), warn.getMessage()});
            warn = warn.getNextWarning();
            if (++count > 20) {
                logger.log(Level.INFO, "Too many sql warnings during import.!!");
                break;
            }
        }
    }

    /**
     * Reads the global switch zdb.loaddata.nullhandling.with.escapedby. A missing setting counts
     * as true, and any text other than exactly true counts as false, TRUE included.
     */
    public static boolean isLoadDataNullHandlingWithEscapedBy() {
        return ZDBGlobalSettings.get("zdb.loaddata.nullhandling.with.escapedby", "true").equals("true");
    }

    /**
     * Same as the full loadDataToDB with isEscapedByEmptyStrNeeded false.
     */
    public static int loadDataToDB(String filename, String tableName, int linesToIgnore, List colNames, boolean isReplace, boolean disableForeignKeyChecks) throws Exception {
        return loadDataToDB(filename, tableName, linesToIgnore, colNames, isReplace, disableForeignKeyChecks, false);
    }

    /**
     * Loads on the default connection, never a slave. On PG builds the COPY path runs instead and
     * disableForeignKeyChecks has no effect.
     */
    public static int loadDataToDB(String filename, String tableName, int linesToIgnore, List colNames, boolean isReplace, boolean disableForeignKeyChecks, boolean isEscapedByEmptyStrNeeded) throws Exception {
        boolean isSlaveIp = false;
        DBServerIpCred ipCred = null;
        if (ZDBGeneralUtil.isPGBuild()) {
            return loadDataToDB_pgsql(filename, tableName, linesToIgnore, colNames, isReplace, disableForeignKeyChecks, isSlaveIp, ipCred, null, null, isEscapedByEmptyStrNeeded);
        }
        return loadDataToDB(filename, tableName, linesToIgnore, colNames, isReplace, disableForeignKeyChecks, isSlaveIp, ipCred, isEscapedByEmptyStrNeeded);
    }

    public static int loadDataToDB(String filename, String tableName, int linesToIgnore, List colNames, boolean isReplace, boolean disableForeignKeyChecks, boolean isSlaveIp, DBServerIpCred ipCred) throws Exception {
        // Same as the full overload with isEscapedByEmptyStrNeeded false.
        return loadDataToDB(filename, tableName, linesToIgnore, colNames, isReplace, disableForeignKeyChecks, isSlaveIp, ipCred, false);
    }
	
	
	
	/**
	 * Runs LOAD DATA directly on a JDBC connection that it opens and always closes itself. The
	 * connection is the default one, or ipCred's when isSlaveIp is true. With
	 * isEscapedByEmptyStrNeeded and the global switch both true, ESCAPED BY '' is added so that
	 * backslashes in the file are not treated as escapes. Returns the row count that executeUpdate
	 * reports.
	 */
	public static int loadDataToDB(String filename, String tableName, int linesToIgnore , List colNames, boolean isReplace, boolean disableForeignKeyChecks, boolean isSlaveIp, DBServerIpCred ipCred, boolean isEscapedByEmptyStrNeeded) throws Exception
	{
		int rowCount = 0;
		StringBuilder query = new StringBuilder();
		//for windows 
		filename = filename.replaceAll("\\\\", "\\\\\\\\");
		String replace = "";
		if(isReplace)
		{
			replace = " REPLACE";
		}
		
		
		// Unlike getLoadDataToDBQry, this statement never has a SET clause, so only the listed
		// columns receive values.
		query.append(" LOAD DATA LOCAL INFILE '"+filename+"'"+replace+" INTO TABLE "+tableName+(ZDBGeneralUtil.isPGBuild() ? "":" character set utf8mb4")+" FIELDS TERMINATED BY ','  ENCLOSED BY '\"' " + (isEscapedByEmptyStrNeeded && isLoadDataNullHandlingWithEscapedBy() ? " ESCAPED BY ''" : "") + " LINES TERMINATED BY '\r\n' IGNORE "+linesToIgnore+" LINES ");
		if(colNames != null)
    	{
    		query.append(" (");
    		int j = colNames.size();
    		for(int i=0;i<j;i++)
    		{
    			if(i>0)
    			{
    				query.append(',');
    			}
        		query.append(colNames.get(i));
    		}
    		query.append(')');
    	}
		Statement st = null;
		Connection con = null;
		// isSlaveIp true requires a non-null ipCred, whose connection is used and whose address is
		// logged.
		if(!isSlaveIp){
			con = RelationalAPI.getInstance().getConnection();
		}
		else{
			con = ipCred.getConnection();
			logger.log(Level.INFO," Got the connection from the slave ip :: {0}",ipCred.ipAddr);
		}
		try
		{
			st = con.createStatement();
			// ZDBSetFKSession with OPTION 0 runs on the same Statement before the load, so it
			// affects only this connection's session. The finally block restores it with OPTION 1.
			if(disableForeignKeyChecks){
				String sessionStr = SQLQueryAPI.getSQLString("ZDBSetFKSession", new Object[][]{{"OPTION",0}});
				st.executeUpdate(sessionStr);
			}
			rowCount = st.executeUpdate(query.toString());
			// The statement text and row count are logged only when zr.enable.import.rowcount.logs
			// is true.
			if(Boolean.parseBoolean(ZDBGlobalSettings.get("zr.enable.import.rowcount.logs","false"))){
				logger.log(Level.INFO," Execution of the temp table load query finished :: {0}",query.toString());
				logger.log(Level.INFO," import.rowcount.logs :: Rows loaded into the temp table :: {0} RowCount :: {1}",new Object[]{tableName,rowCount});
			}
			// Warnings go to standard error with the same cap as handleWarnings: at most 21 are
			// printed before the limit message.
			SQLWarning warn = st.getWarnings();
			if(warn != null)
			{
				System.err.println("SQL Warnings during import!!!");
			}
			int count = 0;
			while(warn != null)
			{
				System.err.println(warn.getClass().getName()+" : "+warn.getMessage());
				warn = warn.getNextWarning();
				if(++count > 20)
				{
					System.err.println("Too many sql warnings during import.!!");//No I18N
					break;
				}
			}
		}
		catch(DataTruncation e)
		{
			// The truncation is printed and not rethrown. rowCount stays 0 if executeUpdate itself
			// threw.
			System.err.println("Data Truncation Error. Should'nt be a problem. But this needs to be handled!!"+e.getMessage());//No I18N
		}
		finally
		{
			try
			{
				// The checks are restored even after a failed load, so the connection is not
				// closed with them still switched off. ZDBFK_Checks must then return 1 in its
				// first column, read as a Long. Otherwise the method throws
				// IMPORT_UNHANDLED_ERROR, which replaces any exception already on its way out.
				if(st != null && con !=null && disableForeignKeyChecks)
				{
					String sessionStr = SQLQueryAPI.getSQLString("ZDBSetFKSession", new Object[][]{{"OPTION",1}});
					st.executeUpdate(sessionStr);
					String fkCheck = SQLQueryAPI.getSQLString("ZDBFK_Checks");
					ResultSet rs = st.executeQuery(fkCheck);
					rs.next();
					if(((Long)rs.getObject(1)).intValue() != 1){
						throw new ZDBException(ZDBCommonErrorCodes.IMPORT_UNHANDLED_ERROR, null, null, "Error : Foreign Key Checks is not enabled in the connection after executing  the query : "+query.toString());
					}
					try{
						rs.close();
					}catch(Exception e1){}
				}
			}finally
			{
				// Statement and connection each close in their own try, so a failure closing one
				// still lets the other close; close errors are ignored.
				try{
				
					if(st != null)
					{
						st.close();
					}
				}catch(Exception e1){}
				try{
				
					if(con != null)
					{
						con.close();
					}
				}catch(Exception e1){}
			}
			
		}
		
		return rowCount;
	}
	
	/**
	 * 
	 * @param filename					name of the file to be imported
	 * @param tableName					name of the table to be imported to
	 * @param linesToIgnore				lines to ignore (not used by the COPY query)
	 * @param colNames					List of table Columns into which the value are to be inserted
	 * @param isReplace					not used by the COPY query
	 * @param disableForeignKeyChecks	not used; FK checks are not disabled here
	 * @param isSlaveIp					not used by the COPY query
	 * @param ipCred					not used by the COPY query
	 * @param map						map keyed by derived column names
	 * @param dynamicFormulaMap			map keyed by dynamic formula column names
	 * @return							number of rows loaded
	 * @throws Exception
	 */
	public static int loadDataToDBInNewTxn_pgsql(final String filename, final String tableName, final int linesToIgnore, final List colNames, final boolean isReplace, final boolean disableForeignKeyChecks, final boolean isSlaveIp, final DBServerIpCred ipCred,final LinkedHashMap<String,String> map, final LinkedHashMap<String,String> dynamicFormulaMap) throws Exception{
		// The one-element array carries the row count out of the callback, because the anonymous
		// class cannot assign a local variable. The same array is passed in as callBackData and
		// read after the transaction returns.
		int[] d = new int[1];
		final ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {

			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				int[] d = (int[]) callBackData;
				// The COPY path runs with foreign key checks passed as false, and its connection
				// comes from RelationalAPI rather than ipCred.
				d[0] = loadDataToDB_pgsql(filename, tableName, linesToIgnore, colNames,isReplace, false,isSlaveIp, ipCred, map, dynamicFormulaMap);
				return true;
			}
		};
		// Runs the callback in a new transaction with d as its data, so d[0] holds the count once
		// this returns.
		ZDBPackageAccessUtil.invokeInNewTransaction(iit, d);
		return d[0];
	}
	
	public static int loadDataToDB_pgsql(String filename, String tableName, int linesToIgnore , List colNames, boolean isReplace, boolean disableForeignKeyChecks, boolean isSlaveIp, DBServerIpCred ipCred, LinkedHashMap<String,String> map, LinkedHashMap<String,String> dynamicFormulaMap) throws Exception{
		// Same as the full overload with isEscapedByEmptyStrNeeded false.
		return loadDataToDB_pgsql(filename, tableName, linesToIgnore, colNames, isReplace, disableForeignKeyChecks, isSlaveIp, ipCred, map, dynamicFormulaMap, false);
	}

	public static int loadDataToDB_pgsql(String filename, String tableName, int linesToIgnore , List colNames, boolean isReplace, boolean disableForeignKeyChecks, boolean isSlaveIp, DBServerIpCred ipCred, LinkedHashMap<String,String> map, LinkedHashMap<String,String> dynamicFormulaMap, boolean isEscapedByEmptyStrNeeded) throws Exception{
		// Only filename, tableName, colNames, the two maps and isEscapedByEmptyStrNeeded shape the
		// COPY text. The load then runs on a new default connection.
		String query = loadDataToDBQry_pgsql(filename, tableName, linesToIgnore, colNames, isReplace, disableForeignKeyChecks, isSlaveIp, ipCred, map, dynamicFormulaMap, isEscapedByEmptyStrNeeded);
		return loadDataToDB_pgsql(filename, tableName, query, null);
	}

	/**
	 * Streams the file into the table with CopyManager.copyIn and returns the copied row count
	 * narrowed to int. The file is read through a FileReader, which uses the platform default
	 * charset, with a 5000-character buffer. A null connection means a new one from RelationalAPI.
	 * The connection is closed in finally even when the caller passed it in, so callers must not
	 * reuse it.
	 */
	public static int loadDataToDB_pgsql(String filename, String tableName, String query, Connection connection) throws Exception{
		int rowCount = 0;
		FileReader fileReader = null;
		CopyManager copyManager = null;
		try
		{
			connection = connection == null ? RelationalAPI.getInstance().getConnection() : connection;
			copyManager = new CopyManager(connection.unwrap(BaseConnection.class));
			fileReader = new FileReader(filename);
			rowCount = Long.valueOf(copyManager.copyIn(query, fileReader, 5000)).intValue();
			// This is a case-sensitive substring test. A table named sales_temp_1 skips the
			// columnar copy, while SalesTEMP gets it, receiving the same file through the same
			// query.
			if(! tableName.contains("temp")) {
				CstoreONPremiseIntegUtil.loadDataFromCopyManager(filename,query,copyManager);
			}

		}
		finally
		{
			if(connection != null)
			{
				try{connection.close();}catch(Exception ex){logger.log(Level.SEVERE, "StackTrace : ", ex);}
			}
			if(fileReader!=null) {
				try {
					fileReader.close();
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "StackTrace : ", ex);
				}
			}
		}

		return rowCount;
	}

	public static String loadDataToDBQry_pgsql(String filename, String tableName, int linesToIgnore , List colNames, boolean isReplace, boolean disableForeignKeyChecks, boolean isSlaveIp, DBServerIpCred ipCred, LinkedHashMap<String,String> map, LinkedHashMap<String,String> dynamicFormulaMap) throws Exception{
		// Same as the full overload with isEscapedByEmptyStrNeeded false.
		return loadDataToDBQry_pgsql(filename, tableName, linesToIgnore, colNames, isReplace, disableForeignKeyChecks, isSlaveIp, ipCred, map, dynamicFormulaMap, false);
	}
	
	/**
	 * 
	 * @param filename					name of the file to be imported
	 * @param tableName					name of the table to be imported to
	 * @param linesToIgnore				lines to ignore (not used by the COPY query)
	 * @param colNames					List of table Columns into which the value are to be inserted
	 * @param isReplace					not used by the COPY query
	 * @param disableForeignKeyChecks	not used by the COPY query
	 * @param isSlaveIp					not used by the COPY query
	 * @param ipCred					not used by the COPY query
	 * @param map						map keyed by derived column names
	 * @param dynamicFormulaMap			map keyed by dynamic formula column names
	 * @param isEscapedByEmptyStrNeeded	whether the literal NULL is read as null instead of \N
	 * @return							copy query
	 * @throws Exception
	 */
	public static String loadDataToDBQry_pgsql(String filename, String tableName, int linesToIgnore , List colNames, boolean isReplace, boolean disableForeignKeyChecks, boolean isSlaveIp, DBServerIpCred ipCred, LinkedHashMap<String,String> map, LinkedHashMap<String,String> dynamicFormulaMap, boolean isEscapedByEmptyStrNeeded) throws Exception
	{
		// Builds text such as COPY t (a,b) From STDIN  DELIMITER ',' CSV QUOTE '"' NULL E'\\N'.
		// Unlike LOAD DATA, there is no clause to skip header lines, so the file must hold data
		// rows only.
		StringBuilder query = new StringBuilder();
		//for windows
		filename = filename.replaceAll("\\\\", "\\\\\\\\");
		File f = new File(filename);
		f.getCanonicalPath();
		query.append("COPY ").append(tableName);
		if(colNames != null)
		{
			List normalCols = colNames;
			ArrayList<String> generalCols = new ArrayList<String>();
			if((map!=null && !map.isEmpty()) || (dynamicFormulaMap!=null && !dynamicFormulaMap.isEmpty())){
				String col;
				// Only the keys of the maps matter here, never their expressions. With colNames
				// [a,b,c] and map {c: expr}, the list becomes (a,b), so the file must hold only
				// the a and b fields.
				for(int i=0,j=colNames.size();i<j;i++){
					col = (String)colNames.get(i);
					if((map==null || !map.containsKey(colNames.get(i))) && (dynamicFormulaMap==null || !dynamicFormulaMap.containsKey(colNames.get(i)))){
						generalCols.add(col);
					}
				}
			}
			// generalCols stays empty unless a map was given and is non-empty. An empty generalCols
			// falls back to the full colNames list.
			normalCols = generalCols.isEmpty() ? normalCols : generalCols;

			query.append(" (");
			for(int i=0,j=normalCols.size();i<j;i++)
			{
				if(i>0)
				{
					query.append(',');
				}
				query.append(normalCols.get(i));
			}
			query.append(')');
		}
		query.append(" From STDIN ");
		query.append(" DELIMITER ','").append(" CSV QUOTE '\"'");
		// The null marker follows the same flag pair as the ESCAPED BY choice in loadDataToDB.
		// With both flags set, the text NULL is read as null. Otherwise \N is (an escape string, whatever the server reads plain literals as).
		query.append(isEscapedByEmptyStrNeeded && isLoadDataNullHandlingWithEscapedBy() ? " NULL 'NULL'" : " NULL E'\\\\N'");
		return query.toString();
	}
	
	
	/**
	 * Formats max.allowed.file.size for display, rounded down: 52,428,800 gives 50 MB, and
	 * 1,048,575 gives 1023 KB. This is the bare setting, without the 5000 bytes that
	 * getImpFileSizeForUser adds.
	 */
	public static String getFileSize()
	{
		String size = "";
		long maxFileSize = Long.parseLong(ZDBGlobalSettings.get("max.allowed.file.size"));
		if(maxFileSize >= 1048576L)
		{
			size = (maxFileSize/1048576L)+" MB";//No I18N
		}
		else
		{
			size = (maxFileSize/1024)+" KB";//No I18N
		}
		return size;
	}
	
	/**
	 * Limits of a million rows or more are shown in millions through an i18n pattern, using
	 * integer division: 2,500,000 is shown as 2. Smaller limits are shown as the plain number.
	 */
	public static String getMaxRowCount(ZDBRequest req)
	{
		String sz = ""; 
		long maxRowsAllowed = Long.parseLong(ZDBGlobalSettings.get("max.allowed.lines"));
		if(maxRowsAllowed >= 1000000L)
		{
			sz = I18NAPI.get(req).f("zrpt.pricing.upgrade.million", (maxRowsAllowed/1000000L));//No I18N
		}
		else
		{
			sz = maxRowsAllowed+""; 
		}
		return sz;
	}
	
	/**
	 * Returns the stored sheet number for the object. The query's first value must be numeric
	 * text; a null value makes parseInt throw NumberFormatException.
	 */
	static int getSheetNumberList(Long objId) throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZDBGetSheetNumber", new Object[][]{{"OBJID",objId}});
		String sheetList = (String)SQLQueryAPI.getFirstValue(sql, null);
		return Integer.parseInt(sheetList);
	}

	/**
	 * Guesses whether qualifier is used as a text qualifier in sampleData. split with limit -1
	 * gives one more piece than there are occurrences, so a single piece means the character never
	 * occurs and the answer is false. A double quote that occurs at all counts as a qualifier. Any
	 * other character must occur an even number of times: a'b'c has 2 occurrences and returns
	 * true, a'b has 1 and returns false.
	 */
	static boolean isTextQualifier(char qualifier, String sampleData) {
		return (sampleData.split("" + qualifier, -1).length) == 1 ? false : qualifier == '"' ? true : ((sampleData.split("" + qualifier, -1).length) - 1) % 2 == 0;
	}
	
	/**
	 * Linear scan that stops at the first match. A null element in from throws
	 * NullPointerException, and a null what never matches.
	 */
	public static boolean isFound(String[] from, String what, boolean ignoreCase) {
        for (String i : from) {
            if (ignoreCase) {
                if (i.equalsIgnoreCase(what)) {
                    return true;
                }
            } else if (i.equals(what)) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Copies each named attribute into hm, storing null for absent ones. It returns false if any
	 * lookup threw, but still goes on with the remaining names.
	 */
	public static boolean fillHash(HashMap hm, ZDBRequestHttpImpl request, String[] attribNames) {
		boolean ret_value = true;
		for (String attribName : attribNames) {
            try {
				hm.put(attribName, request.getAttribute(attribName));
			} catch (Exception e) {
				ret_value = false;
			}

		}
		return ret_value;
	}
	
	/**
	 * Returns the first entry whose element 2 equals colDisName, ignoring case, or null. Every
	 * entry must have a non-null element at index 2.
	 */
	public static Object[] getColInfo(ArrayList colInfo, String colDisName)
	{
		for(int i=0;i<colInfo.size();i++)
		{
			Object[] columnInfo = (Object[])colInfo.get(i);
			if(columnInfo[2].toString().equalsIgnoreCase(colDisName))
			{
				return columnInfo;
			}
		}
		return null;
	}
	
	/**
	 * Looks up the ColumnDetails row selected by DISPLAY_NAME and dispName in the given DataObject
	 * and returns its COLUMN_NAME, or null when no row matches.
	 */
	public static String getDBColumnName(DataObject tableDet, String dispName) throws Exception
	{
		Criteria cr = new Criteria(new Column("ColumnDetails", "DISPLAY_NAME"), dispName, 0);//No i18N
		Row colRow = tableDet.getRow("ColumnDetails",cr);
		if(colRow != null)
		{
			return (String)colRow.get("COLUMN_NAME");
		}
		return null;
	}
	
	/**
	 * Same lookup as getDBColumnName, returning DATA_TYPE, or null when no row matches.
	 */
	public static String getDBDataType(DataObject tableDet, String dispName) throws Exception
	{
		Criteria cr = new Criteria(new Column("ColumnDetails", "DISPLAY_NAME"), dispName, 0);//No i18N
		Row colRow = tableDet.getRow("ColumnDetails",cr);
		if(colRow != null)
		{
			return (String)colRow.get("DATA_TYPE");
		}
		return null;
	}
	
	/**
	 * Same lookup as getDBColumnName. Returns -1 when no row matches and 1000 when the row's
	 * MAX_SIZE is null.
	 */
	public static int getDBMaxSize(DataObject tableDet, String dispName) throws Exception
	{
		Criteria cr = new Criteria(new Column("ColumnDetails", "DISPLAY_NAME"), dispName, 0);//No i18N
		Row colRow = tableDet.getRow("ColumnDetails",cr);
		if(colRow != null)
		{
			return colRow.get("MAX_SIZE") != null ? (Integer)colRow.get("MAX_SIZE") : 1000;
		}
		return -1;
	}
	
	// Appends a closing double quote when the text holds an odd number of double quotes
	public static String doubleQuote(String text)
	{
		// Counts every double quote. For ab"c the count is 1, so a closing quote is appended to
		// give ab"c". For "x" the count is 2 and the text is returned unchanged.
		int cnt = 0;
		int start = text.indexOf("\"");
		while (start != -1) 
		{
		    start = text.indexOf("\"", start + 1);
	    	cnt++;
		}
		if((cnt % 2) != 0){
		  text = text + "\"";
		}
		return text;
	}
	
	/**
	 * Display names may be up to 100 chars as String.length counts them; 101 throws
	 * COLUMNNAME_EXCEEDS with the name and 100. A null name throws COLUMNNAME_NULL.
	 */
	public static void handleColumnDisplayLength(String displayName) throws ZDBException {
		if (displayName == null) {
			throw new ZDBException(COLUMNNAME_NULL, null, null);
		} else if (displayName.length() > 100) {
			throw new ZDBException(ZDBMetaDataErrorCodes.COLUMNNAME_EXCEEDS, new Object[]{displayName,100}, null);
		}
	}
	
	/**
	 * Runs ZDBAllowedRowsForUser in the share-info namespace and returns its first row as is, or
	 * null when there is none.
	 */
	public static Object[] getRowLimitForUser(Long zuId) throws Exception
	{
		String userDataLimitQuery = SQLQueryAPI.getSQLString("ZDBAllowedRowsForUser", new Object[][] { {"ZUID", zuId} });
		Object[] allowedObj = SQLQueryAPI.getFirstResultAsArray(userDataLimitQuery, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
		return allowedObj;
	}
	
	/**
	 * Per-user upload limit in bytes: the IMPORTFILESIZE_BYTES user property, defaulting to
	 * max.allowed.file.size plus 5000. A setting of 10,485,760 gives a default of 10,490,760. A
	 * null zuId returns the default directly, and any failure, such as a missing or non-numeric
	 * setting, becomes a RuntimeException.
	 */
	public static long getImpFileSizeForUser(Long zuId){
		try{
			Long defaultSize = Long.parseLong(ZDBGlobalSettings.get("max.allowed.file.size")) + 5000L;
			if(zuId != null){
				return Long.parseLong(ZDBUserProps.getUserProp("IMPORTFILESIZE_BYTES", null, zuId, defaultSize+ ""));
			}
			return defaultSize;
		}catch (Exception e){
			throw new RuntimeException(e);
		}
	}
	  /**
     * To convert the HTML/XLS data to CSV and return the CSV file name
     * @param req ZDBRequest
     * @param file
     * @param tableNo
     * @param fileType
     * @param isPermDir
     * @param pathForOutputFile
     * @return the CSV file name
     * @throws Exception
     */
    public static String getCSVFileName(ZDBRequest req,String file, 
    		int tableNo, String fileType, boolean isPermDir, String pathForOutputFile) throws Exception {
		// When zr.can.use.file.parser.util is true, which is the default, FileConversionUtil does
		// the whole conversion and the rest of this method is skipped.
		Boolean fileParsing = Boolean.parseBoolean(ZDBGlobalSettings.get("zr.can.use.file.parser.util", "true"));
		if (fileParsing) {
			File tempFileName = FileConversionUtil.getCSVFileFromXlsHtml(req, file, tableNo, fileType, isPermDir, pathForOutputFile);
			return tempFileName.getName();
		}
		StringBuffer reqHTMLData = null;
        String reqData = null;
        File tempFile = null;
        // The remaining path reads ISFROMGDRIVE, and for spreadsheets IMPORTHIDDENROWS and
        // IMPORTHIDDENCOLS, as Boolean request attributes; unboxing a missing one throws
        // NullPointerException.
        boolean isFromGDrive = (Boolean) req.getAttribute("ISFROMGDRIVE");
        String gDrive_Format = (String) req.getAttribute("ZDBGDRIVEFORMAT");
        String fileSubtype = req.getParameter("ZDBFILESUBTYPE");
        // A page is read as HTML when fileType is HTML, when a drive file's format contains HTM,
        // or when an integration file has subtype HTML. tableNo picks which table of the page is
        // read.
        if (fileType.equalsIgnoreCase("HTML") || (isFromGDrive && gDrive_Format.toUpperCase().contains("HTM"))
        		|| (ZDBIntegrationUtil.isIntegFile(fileType) && "HTML".equals(fileSubtype))) {
        	 reqHTMLData = ZDBHTMLImportUtil.getHtmlPageData(file, tableNo);
             reqData = reqHTMLData.toString();
        }
        else if (fileType.equalsIgnoreCase("XLS") || fileType.equalsIgnoreCase("GSHEET")
        		|| fileType.equalsIgnoreCase("GOOGLE_TEAMDRIVE") 
        		|| fileType.equalsIgnoreCase("XLSX") || (ZDBIntegrationUtil.isIntegFile(fileType)
        		&& ("XLS".equals(fileSubtype) || "XLSX".equals(fileSubtype)))) {
        	// For spreadsheet sources, tableNo selects the sheet, and the two flags decide whether
        	// hidden rows and columns are exported.
        	boolean importHiddenRows = (Boolean) req.getAttribute("IMPORTHIDDENROWS");
        	boolean importHiddenCols = (Boolean) req.getAttribute("IMPORTHIDDENCOLS");
             reqData = ZDBHTMLImportUtil.getXLSXSheetAsCSVString(file,tableNo, importHiddenRows, importHiddenCols);
        }
        // The CSV text is encoded with the platform default charset, then saveToFile rewrites it
        // line by line as UTF-8.
        ByteArrayInputStream bas = new ByteArrayInputStream(reqData.getBytes());
        // A zuid of -1 becomes an empty prefix. For zuid 123 at 1234567890123 ms the prefix is
        // 1231234567890123; for -1 it is just 1234567890123.
        String zuId = ZDBSecurityAPI.getZUID().toString();
        if (zuId.equals("-1"))
        {
        	zuId = "";
        }
        String compFileName = zuId + System.currentTimeMillis();
        tempFile = saveToFile(bas, compFileName, "csv", isPermDir);
        return tempFile.getName();
    }
   /**
    * Converts the given html/xls file to CSV and returns the request parameters along with
    * the CSV file name for further reference
    * @param request
    * @return hm
    * @throws Exception
    */
    public static HashMap createFileForXLSHTML(HttpServletRequest request) 
    throws Exception {
        // Copies the request parameters (first value each) and requires ZDBTABLENO to be an
        // integer. The FILE parameter must be a bare name without separators; that file is read
        // from IMPORTED_FILE_DIR, converted, and the name of the CSV written there is returned
        // under FILENAME.
        HashMap hm = new HashMap();
        Enumeration enumer = request.getParameterNames();
        while (enumer.hasMoreElements()) {
            String key = (String) enumer.nextElement();
            hm.put(key, request.getParameter(key));
        }
        int tblNo = Integer.parseInt(hm.get("ZDBTABLENO").toString());
        String file = request.getParameter("FILE");
        ZDBImportUtil.checkIfValidFileName(file);
        file = IMPORTED_FILE_DIR + file;
        String fileType = request.getParameter("FILETYPE");
        String tempPath = IMPORTED_FILE_DIR;
        hm.put("FILENAME", getCSVFileName(new ZDBRequestHttpImpl(request), file, tblNo, fileType, false, tempPath));
        return hm;
    }

    /**
     * To mark if the date format entered by the user is a valid date format or not
     * @param dateFormat
     * @return true if the date format is valid
     */
    public static boolean isValidDateFormat(String dateFormat) {
  	  	// Any digit rejects the format outright, so dd-MM-2020 is invalid. Otherwise the format is
  	  	// mapped to a Java pattern and then to its validation form, and MILLI is accepted without
  	  	// further checks.
  	  	if(dateFormat.matches("^.*[0-9].*$"))
  	  	{
	    	return false;//not valid format;
	    }
  	  	dateFormat = ZDBUserDefinedTypeAPI.getJavaDateFormat(dateFormat);
	    dateFormat = ZDBDataTypeUtil.getValueForDateValidation(dateFormat);
	    if(dateFormat.equalsIgnoreCase("MILLI")){
	       return true;
	    }
      	SimpleDateFormat sdf;
      	try{    
      		sdf = new SimpleDateFormat(dateFormat);
      	}catch(IllegalArgumentException iae){
          return false;
      	}
      	// A format that parses its own pattern text is treated as invalid
      	try{
      		// Parsing the pattern text against itself fails for real patterns, since dd/MM/yyyy is
      		// not a date, so those are accepted. A pattern with no pattern letters, such as --,
      		// parses itself and is rejected. A pattern with an illegal letter such as q fails in
      		// the constructor and is rejected too.
      		sdf.parse(dateFormat);
      		return false;
      	}catch(Exception e){
        	return true;
      	}
      	
    }

    public static void setDateFormatValidatation(HttpServletRequest req, 
            HttpServletResponse res) throws Exception {

        // Answers with the plain text true or false. A missing or empty DATEFORMAT answers false,
        // and the raw value is stored in ADDITIONALLOGPARAMS first.
        res.setContentType("text/plain; charset=UTF-8");
        String formatStr = req.getParameter("DATEFORMAT");
        req.setAttribute("ADDITIONALLOGPARAMS", formatStr);
        if(formatStr == null || formatStr.equals("") || !isValidDateFormat(formatStr)) {
        	res.getWriter().write("false");
        }
        else {
        	res.getWriter().write("true");
        }
        
    }

    /**
     * To get file name
     * @param fileObj
     * @param fileSuffix
     * @return tempFile
     * @throws Exception
     */
    public static File getFileName(Object fileObj, String fileName, String filePrefix,
            String fileSuffix, boolean isPermanDir, Long zuId, String mailId) throws Exception {
    	// Same as the full overload with no content type.
    	return getFileName(fileObj, fileName, filePrefix, fileSuffix, isPermanDir, zuId, mailId, null);
    }
    
    public static File getFileName(Object fileObj, String fileName, String filePrefix, String fileSuffix, boolean isPermanDir, Long zuId, String mailId, String contentType) throws Exception {
        File tempFile = null;
        // A null fileName throws INTERNAL_SERVER_ERROR before anything is written.
        if(fileName == null) {
            throw new ZDBException(ZDBCommonErrorCodes.INTERNAL_SERVER_ERROR, null, null, fileName);
        }
        // Spreadsheet sources GSHEET and GOOGLE_TEAMDRIVE are stored with the XLSX suffix, so
        // saveToFile copies them raw.
        if (fileSuffix.equals("GSHEET") || fileSuffix.equals("GOOGLE_TEAMDRIVE")) {
            fileSuffix = "XLSX";
        }
        // A zip is recognized either by ZipImportUtil from the name or by a content type
        // containing application/zip. This lets a web download without a .zip name still be
        // unpacked. fileName is used only for this test.
        if (ZipImportUtil.isZipFile(fileName) || (contentType != null && contentType.toLowerCase().contains("application/zip"))) {
            logger.log(Level.SEVERE, "zip file --- user is {0}", zuId);
            tempFile = ZipImportUtil.getCSVFileFromZip(fileObj, isPermanDir, filePrefix, fileSuffix, zuId, mailId);
        }
        else {
            tempFile = saveToFile(fileObj, filePrefix, fileSuffix, isPermanDir);
        }
        return tempFile;
    }
    
    /** Method to check whether the url belongs to gadgets or not
     * 
     * @param url
     * @return boolean value
     */

    public static boolean isGadgetsURL(String url) {
        // True when the URL's host equals the host of getGadgetsUrl(), or, on on-premise builds,
        // when it is localhost. Any parse failure gives false. The spreadsheet branches of
        // storeWebFileInServer skip the private-address check for such hosts.
        try {
            URL urlObj = new URL(url); 
            URL gadgetsUrlObj = new URL(ZRGAUtil.getGadgetsUrl()); 
            if (urlObj.getHost().equals(gadgetsUrlObj.getHost())) { 
                return true;
            }
            if (ZDBUtil.IS_ONPREMISE_BUILD && urlObj.getHost().equals("localhost")) {
                return true; 
            }else { 
                return false; 
            }
            

        }
        catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Method to store the data from the web to the server
     * @param request
     * @param url
     * @param isPermanStore
     * @param objId
     * @param fileType
     * @param fileNamePrefix
     * @param isFromSchedule
     * @return
     * @throws Exception
     */
    
    public static String storeWebFileInServer(ZDBRequest request, String url, boolean isPermanStore, Long objId,
            String fileType, String fileNamePrefix, boolean isFromSchedule, boolean isFromGDrive, String gDrive_Format) throws Exception {
        // Downloads an import source and stores it, returning the stored file's name. GSHEET is
        // fetched with a POST and GOOGLE_TEAMDRIVE with a GET through commons-httpclient. Any
        // other URL is built by setParamInfo, which adds parameters, headers and auth, and its
        // response code is handled here. All three paths wrap the stream with
        // checkAndGetCountingStream, and the stored file is checked by checkTempFileValidation
        // before its name is returned.
        InputStream is = null;
        HttpMethodBase urlMeth = null;
        String contentType = null;
        URLWrapper wrapper = null;
        try {
            Long zuId = (Long) request.getZUID();
            // On-premise builds accept a path starting with / and prefix it with the gadgets base
            // URL, so /sheet?id=1 becomes that base followed by /sheet?id=1.
            if(ZDBUtil.IS_ONPREMISE_BUILD && url.startsWith("/")) {
                url = ZRGAUtil.getGadgetsUrl() + url;
            }
            if (fileType.equalsIgnoreCase("GSHEET")) {
                // Hosts other than the gadgets host go through the whitelist-aware private-address
                // check before anything is sent.
                if (!isGadgetsURL(url)) {
                    checkPrivateIPAndThrowException_WL(url);
                }
                HttpClient client = new HttpClient();
                // true makes SimpleHttpConnectionManager close the connection after each request.
                // 1000*60*5 is 300,000 ms, so the connect and read timeouts are five minutes.
                HttpConnectionManager con = new SimpleHttpConnectionManager(true);
                con.getParams().setConnectionTimeout(1000 * 60 * 5);
                con.getParams().setSoTimeout(1000 * 60 * 5);
                client.setHttpConnectionManager(con);
                urlMeth = new PostMethod(url);
                if(request instanceof ZDBRequestHttpImpl){
                    // The caller's remote address is sent as REMOTE_USER_IP only when the request
                    // wraps a servlet request.
                    urlMeth.setRequestHeader("REMOTE_USER_IP", ((ZDBRequestHttpImpl)request).request.getRemoteAddr());
                }
                ImportStatus.updateImportProgress(request, I18NAPI.g(request,"zrpt.importutil.importstatus.Connecting"), false);
                is = ZDBGoogleIntegAPI.getGSheetStream(urlMeth, client);
                // For drive files the drive format replaces fileType, and that becomes the stored
                // file's suffix.
                fileType = isFromGDrive ? gDrive_Format : fileType;
                is = checkAndGetCountingStream(is, request);
            }
            else if (fileType.equalsIgnoreCase("GOOGLE_TEAMDRIVE")) {
                if (!isGadgetsURL(url)) {
                    checkPrivateIPAndThrowException_WL(url);
                }
                HttpClient client = new HttpClient();
                HttpConnectionManager con = new SimpleHttpConnectionManager(true);
                con.getParams().setConnectionTimeout(1000 * 60 * 5);
                con.getParams().setSoTimeout(1000 * 60 * 5);
                client.setHttpConnectionManager(con);
                urlMeth = new GetMethod(url);
                if(request instanceof ZDBRequestHttpImpl){
                    urlMeth.setRequestHeader("REMOTE_USER_IP", ((ZDBRequestHttpImpl)request).request.getRemoteAddr());
                }
                if (isFromSchedule) {
                    // A scheduled fetch whose URL has no ticket parameter sends a one-hour OAuth
                    // token instead. The token is obtained for the view owner from
                    // ZDB_VIEW_OWNER_ZU_ID, or else for the requesting user.
                    if (!url.contains("&ticket=")) {
                        long zuid = (request.getAttribute("ZDB_VIEW_OWNER_ZU_ID") != null)? (Long) request.getAttribute("ZDB_VIEW_OWNER_ZU_ID") : (Long) request.getZUID();
                        String accessToken = ConnectorUtil.getOneHourValidOAuthTokenByScope(request, zuid, "ZohoGadgets", ZDBGlobalSettings.get("teamdrive.client.id"), "google.drive.ALL");
                        urlMeth.setRequestHeader("Authorization", "Zoho-oauthtoken " + accessToken);
                    }
                }
                ImportStatus.updateImportProgress(request, I18NAPI.g(request,"zrpt.importutil.importstatus.Connecting"), false);
                is = ZDBGoogleIntegAPI.getGSheetStream(urlMeth, client);
                fileType = isFromGDrive ? gDrive_Format : fileType;
                is = checkAndGetCountingStream(is, request);
            }
            else {
                try {
                    // The host is checked before the wrapper decision and before any connection is
                    // built.
                    checkPrivateIPAndThrowException_WL(url);
                    boolean useWrapper = canUseWrapper(url);
                    URLConnection conn = setParamInfo(request, url, isFromSchedule, null, useWrapper);
                    setConnectionTimeout(url, conn, request);
                    ImportStatus.updateImportProgress(request, I18NAPI.g(request,"zrpt.importutil.importstatus.Connecting"), false);
                    if (conn instanceof HttpURLConnection) { 
                        // The AUTHTYPE attribute, set for scheduled runs, wins over the AUTHTYPE
                        // parameter; the default is 0.
                        int authType = request.getAttribute("AUTHTYPE") != null ? (Integer) request.getAttribute("AUTHTYPE") :
                                Integer.parseInt(request.getParam("AUTHTYPE", "0"));
                        // For scheduled imports with authType 3, an expired access token is
                        // refreshed before the response code is read. The new token goes into
                        // ACCESSTOKEN, the connection is rebuilt without the wrapper, and the new
                        // tokens are saved in a transaction through updateAccessToken. With no
                        // stored refresh token or refresh URL, the old token is used as is.
                        if (isFromSchedule && authType == 3) {
                            Long expiry = Long.parseLong(request.getAttribute("EXPIRY").toString());
                            Date expTime = new Date(expiry);
                            Date curTime = new Date(System.currentTimeMillis());
                            // EXPIRY is epoch milliseconds and 0 means it never expires. If EXPIRY
                            // is 1,000 and the clock is past that instant, the token is refreshed.
                            if (expiry != 0 && curTime.after(expTime)) {
                                logger.log(Level.INFO,"Access Token Expired :: "+objId);
                                String refreshTok = (String) request.getAttribute("REFRESHTOKEN");
                                String refreshTokURL = (String) request.getAttribute("REFRESHTOKENURL");
                                if (!refreshTokURL.isEmpty() && !refreshTok.isEmpty()) {
                                    String clientID = request.getAttribute("CLIENTID").toString();
                                    String clientSec = request.getAttribute("CLIENTSECRET").toString();
                                    String scope = request.getAttribute("SCOPE") != null ? request.getAttribute("SCOPE").toString() : "";
                                    int clientAuthType = request.getAttribute("CLIENTAUTHTYPE") != null ? 
                                            Integer.parseInt(request.getAttribute("CLIENTAUTHTYPE").toString()) : 0;
                                    JSONObject newTokenJson = ZRWebOAuthUtil.refreshToken(clientID, clientSec, scope, refreshTok, refreshTokURL, clientAuthType);
                                    String newAccessToken = newTokenJson.getString("access_token");
                                    // A response without refresh_token keeps the old refresh
                                    // token, and an empty expires_in is stored as expiry 0.
                                    String newRefreshToken = newTokenJson.has("refresh_token") ? newTokenJson.getString("refresh_token") : refreshTok;
                                    Long newExpiry = newTokenJson.getString("expires_in").toString().isEmpty() ? 0 : Long.parseLong(newTokenJson.getString("expires_in").toString());
                                    request.setAttribute("ACCESSTOKEN", newAccessToken);
                                    conn = setParamInfo(request, url, isFromSchedule, null, false);
                                    setConnectionTimeout(url, conn, request);
                                    logger.log(Level.INFO,"Access Token Refreshed :: "+objId);

                                    ZDBPackageAccessUtil.invokeInTransaction(
                                           new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                                        @Override
                                        public boolean executeCode(Object callBackData) throws Exception {
                                              updateAccessToken(request, objId, newAccessToken, newRefreshToken, newExpiry);
                                              return true;
                                          }

                                    }, request);
                                }
                                else {
                                    logger.log(Level.INFO,"No refresh token or/and refresh token url found :: "+ objId);
                                }
                            }
                        }
                        // Without the wrapper, redirects are not followed automatically, so any
                        // redirect target still has to pass the private-address check below.
                        if (!useWrapper) {
                            ((HttpURLConnection) conn).setInstanceFollowRedirects(false);
                        }
                        int code = ((HttpURLConnection) conn).getResponseCode();
                        if (code == 200) {
                            // Do nothing
                        } else if (code == 301 || code == 302) {
                            // Only one redirect hop is followed, for 301 or 302, and the target
                            // must then answer 200 directly or NON_200_STATUS_CODE_ERROR reports
                            // its code. A relative Location is resolved against url. Other 3xx
                            // codes such as 307 reach the final else and fail.
                            String redirectURL = getRedirectURL(conn.getHeaderField("Location"), url);
                            checkPrivateIPAndThrowException_WL(redirectURL);
                            useWrapper = canUseWrapper(redirectURL);
                            conn = setParamInfo(request, redirectURL, isFromSchedule, null, useWrapper);
                            ((HttpURLConnection) conn).setInstanceFollowRedirects(false);
                            setConnectionTimeout(redirectURL, conn, request);
                            code = ((HttpURLConnection) conn).getResponseCode();
                            if (code != 200) {
                                throw new ZDBException(ZDBImportErrorCodes.NON_200_STATUS_CODE_ERROR, new Object[]{code}, null, url);
                            }
                        }
                        else if (code == 401) {
                            // A 401 is retried once, only when the server names a scheme. Basic
                            // needs authType 1 and Digest needs authType 4, both with a username
                            // and a password. These come from request attributes on scheduled runs
                            // and from parameters otherwise. ISAUTHENTICATED is set before the
                            // retry, and a second 401 maps to the scheme's INVALID_CREDENTIAL
                            // code.
                            String authHeader = ((HttpURLConnection) conn).getHeaderField("WWW-Authenticate");
                            if (authHeader == null) {
                                throw new ZDBException(ZDBImportErrorCodes.NON_200_STATUS_CODE_ERROR, new Object[]{code}, null, url);
                            }
                            request.setAttribute("ISAUTHENTICATED", true);
                            String username = null;
                            String password = null;
                            if (isFromSchedule) {
                                username = request.getAttribute("USERNAME") != null ? request.getAttribute("USERNAME").toString() : null;
                                password = request.getAttribute("PASSWORD") != null ? request.getAttribute("PASSWORD").toString() : null;
                            }
                            else {
                                username = request.getParam("USERNAME");
                                password = request.getParam("PASSWORD");
                            }
                            if (authHeader.startsWith("Basic") || authHeader.startsWith("BASIC")) {
                                if (username == null || password == null || authType != 1) {
                                    throw new ZDBException(ZDBImportErrorCodes.UNAUTHORIZED_ACCESS, new Object[]{code}, null, url);
                                }
                                // The header value is user:password in Base64 over the platform
                                // charset. User a with password b gives Basic YTpi.
                                byte[] encodedbytes = Base64.encodeBase64((username + ":" + password).getBytes());
                                String encodedstring = new String(encodedbytes);
                                String authorizationHeader = "Basic "+ encodedstring;
                                conn = setParamInfo(request, url, isFromSchedule, authorizationHeader, useWrapper);
                                if (!useWrapper) {
                                    ((HttpURLConnection) conn).setInstanceFollowRedirects(false);
                                }
                                setConnectionTimeout(url, conn, request);
                                code = ((HttpURLConnection) conn).getResponseCode();
                                if (code != 200) {
                                    if (code == 401) {
                                        throw new ZDBException(ZDBImportErrorCodes.INVALID_CREDENTIAL, new Object[]{code}, null, url);
                                    }
                                    throw new ZDBException(ZDBImportErrorCodes.NON_200_STATUS_CODE_ERROR, new Object[]{code}, null, url);
                                }
                            } else if (authHeader.startsWith("Digest") || authHeader.startsWith("DIGEST")) {
                                if (username == null || password == null || authType != 4) {
                                    throw new ZDBException(ZDBImportErrorCodes.UNAUTHORIZED_ACCESS_DIGEST, new Object[]{code}, null, url);
                                }
                                // The Digest header is computed from the first connection's method
                                // and path. The path excludes the query string, and the retry goes
                                // to the same url.
                                URL reqURL = ((HttpURLConnection) conn).getURL();
                                String urlMethod = ((HttpURLConnection) conn).getRequestMethod();
                                String urlPath = reqURL.getPath();
                                String digestAuthHeader = ZAWebAuthenticationUtil.getDigestAuthHeader(username, password, authHeader, urlMethod, urlPath);
                                conn = setParamInfo(request, url, isFromSchedule, digestAuthHeader, useWrapper);
                                setConnectionTimeout(url, conn, request);
                                code = ((HttpURLConnection) conn).getResponseCode();
                                if (code != 200) {
                                    if (code == 401) {
                                        throw new ZDBException(ZDBImportErrorCodes.INVALID_CREDENTIAL_DIGEST, new Object[]{code}, null, url);
                                    }
                                    throw new ZDBException(ZDBImportErrorCodes.NON_200_STATUS_CODE_ERROR, new Object[]{code}, null, url);
                                }
                            }
                        }
                        else {
                            throw new ZDBException(ZDBImportErrorCodes.NON_200_STATUS_CODE_ERROR, new Object[]{code}, null, url);
                        }
                    }
                    // The Content-Length check runs before the body is read and records
                    // TotalDataSize, which the counting stream uses for progress.
                    checkAndThrowContentSizeException(conn, request);
                    is = conn.getInputStream();
                    contentType = conn.getContentType();
                    // Marking the request as a web feed import before wrapping makes
                    // checkAndGetCountingStream apply the web.import.total.time limit.
                    request.setAttribute("ZR_IS_WEB_FEED_IMPORT", "true");
                    is = checkAndGetCountingStream(is, request);
                }
                catch (MalformedURLException mex) {
                    // Invalid URL entered
                    throw new ZDBException(ZDBImportErrorCodes.INVALID_URL, null, mex, url);
                } catch (UnknownHostException e) {
                    // Couldn't connect to the URL
                    throw new ZDBException( ZDBImportErrorCodes.URL_COMMUNICATION_FAILURE_UNKNOWNHOST, null, e, url);
                } catch (FileNotFoundException e) {
                    // URL points to non-existent location
                    throw new ZDBException(ZDBImportErrorCodes.RESOURCE_NOT_FOUND, null, e, url);
                } catch (SocketTimeoutException e) {
                    // A connection timeout occurred
                    throw new ZDBException(ZDBImportErrorCodes.URL_CONNECTION_TIMEOUT, null, e, url);
                }catch (IOException e) {
                    // URL returned an internal error
                    throw new ZDBException(ZDBImportErrorCodes.URL_THROW_500_ERROR, null, e, url);
                }catch (ZDBException e) {
                    // ZDBExceptions thrown above keep their own codes; only other exceptions fall
                    // through to URL_UNKNOWN_ERROR.
                    throw e;
                } catch (Exception e) {
                    // Unknown Error
                    throw new ZDBException(ZDBImportErrorCodes.URL_UNKNOWN_ERROR, null, e, url);
                }
            }
            // A zuid of -2 is replaced by the object owner's zuid, whose size limit then applies.
            if (objId != null && zuId.equals(-2L)) {
                zuId = getCustomerZuId(objId);
            }
            ZDBDomainMap dm = request.getDomainMap();
            // url is passed as the file name only so that a zip can be detected by name;
            // contentType catches a zip the URL does not reveal.
            File storedFile = getFileName(is, url, fileNamePrefix, fileType, isPermanStore, zuId, dm.getSupportMailId(request), contentType);
            checkTempFileValidation(storedFile, zuId, true, url, dm.getSupportMailId(request));   
            return storedFile.getName();
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            // The stream and, on the commons-httpclient paths, the method's connection are
            // released even on failure; errors while releasing are ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // Do nothing
                }
            }
            if (urlMeth != null ) {
                try {
                    urlMeth.releaseConnection();
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }
    }
    /**
     * Saves refreshed tokens for an import object. Access and refresh tokens are encrypted with
     * EARUtil and stored with the new expiry in milliseconds through ZDBUpdateWebOAuthAccessToken,
     * on the adapter for objectId.
     */
    public static void updateAccessToken(ZDBRequest req, Long objectId, String newAccessToken, String newRefreshToken, Long newExpiry) throws Exception {

        String updateQuery = SQLQueryAPI.getSQLString("ZDBUpdateWebOAuthAccessToken", new Object[][] {

                { "OBJID", objectId }, 
                { "ENCRYPTED_ACCESSTOKEN", EARUtil.encrypt(newAccessToken) }, 
                { "ENCRYPTED_ACCESSTOKENSECRET", EARUtil.encrypt(newRefreshToken) }, 
                { "EXPIRYTIME", newExpiry } });

        SQLQueryAPI.executeUpdate(updateQuery, new RptSQLAdapter(objectId));
    }

    /**
     * Same token update as updateAccessToken, keyed by workbook id.
     */
    public static void updateAccessTokenByWorkBookId(ZDBRequest req, Long workbookid, String newAccessToken, String newRefreshToken, Long newExpiry)
            throws Exception {
        String updateQuery = SQLQueryAPI.getSQLString("ZDBUpdateWebOAuthAccessTokenByWorkBookId", new Object[][] {

                { "WORKBOOKID", workbookid }, 
                { "ENCRYPTED_ACCESSTOKEN", EARUtil.encrypt(newAccessToken) }, 
                { "ENCRYPTED_ACCESSTOKENSECRET", EARUtil.encrypt(newRefreshToken) }, 
                { "EXPIRYTIME", newExpiry } });

        SQLQueryAPI.executeUpdate(updateQuery, new RptSQLAdapter(workbookid));
    }

    /**
     * Same token update as updateAccessToken, keyed by accessDBId as MSACCESSDBID.
     */
    public static void updateAccessTokenByAccessDBId(ZDBRequest req, Long accessDBId, String newAccessToken, String newRefreshToken, Long newExpiry)
            throws Exception {
        String updateQuery = SQLQueryAPI.getSQLString("ZDBUpdateWebOAuthAccessTokenByAccessDBId", new Object[][] {

                { "MSACCESSDBID", accessDBId }, 
                { "ENCRYPTED_ACCESSTOKEN", EARUtil.encrypt(newAccessToken) }, 
                { "ENCRYPTED_ACCESSTOKENSECRET", EARUtil.encrypt(newRefreshToken) }, 
                { "EXPIRYTIME", newExpiry } });

        SQLQueryAPI.executeUpdate(updateQuery, new RptSQLAdapter(accessDBId));
    }

    /**
     * Builds the connection property map and copies URL and SFTPAUTHTYPE onto the request. It then
     * fetches with commons-net for ftp, ftps and ftpes, or with JSch for sftp and scp. ftpProtocol
     * is passed on as the stored file's type, purpose as its name prefix, and
     * needToStoreFullFileName as the schedule-or-refetch flag.
     */
    public static String storeFTPFileInServer(ZDBRequest req, boolean isPermanentStorage, Long uniqueId, String ftpProtocol, String purpose,
            boolean needToStoreFullFileName) throws Exception {
        HashMap ftpProperties = getProperties(req, needToStoreFullFileName);
        setProperties(req, ftpProperties);
        if (useFTPClient(ftpProperties)) {
            FTPClient ftpClient = getFTPClient(ftpProperties);
            return getFTPFile(req, isPermanentStorage, uniqueId, ftpProtocol, purpose, needToStoreFullFileName, ftpClient, ftpProperties);
        } else {
            return getSFTPFile(req, isPermanentStorage, uniqueId, ftpProtocol, purpose, needToStoreFullFileName, ftpProperties);
        }
    }

    /**
     * Builds a URLConnection for urlString from the import's extra parameters. Interactive
     * requests take them from getUrlParamList and scheduled ones from URLPARAMSINFO. Dynamic date
     * values are filled in, HEADER entries become request headers, and the rest are URL-decoded
     * and appended to strbuf as name and value followed by &. Default User-Agent and Accept
     * headers are added when absent, auth headers are added by authType, and the connection is
     * opened through URLWrapper or plain java.net.URL.
     */
    public static URLConnection setParamInfo(ZDBRequest reqparam, String urlString, Boolean schedule, String authorizationHeader, boolean useWrapper)
            throws Exception
    {
        OutputStream iout= null;
        ArrayList<Object[]> header = new ArrayList<Object[]>();
        ArrayList<Object[]> additionalParams = new ArrayList<Object[]>();
        StringBuilder strbuf = new StringBuilder();
        int authType = 0;
        Boolean isOAuth=false;
        Boolean hasUserAgentHeader=false;
        Boolean hasAcceptHeader=false;
        // OBJID is needed only to look up the last import time when LASTIMPORTDETAILS is not set.
        Object objid = reqparam.getParameter("OBJID");
        if(!schedule)
        {	
            additionalParams = (ArrayList) getUrlParamList(reqparam);
            authType =  Integer.parseInt(reqparam.getParam("AUTHTYPE","0"));
        }
        else
        {
            additionalParams = reqparam.getAttribute("URLPARAMSINFO")!=null?(ArrayList) reqparam.getAttribute("URLPARAMSINFO"):additionalParams;
            authType =  Integer.parseInt(reqparam.getAttribute("AUTHTYPE")!=null?reqparam.getAttribute("AUTHTYPE").toString():"0");
        }
        isOAuth = authType == 2 || authType == 3;
        for (int i=0;i<additionalParams.size();i++)
        {
            // Each entry is cloned, so filling in the date value does not change the stored entry
            // objects.
            Object[] info = additionalParams.get(i).clone();
            // Entry layout as getUrlParamList builds it: name, value or date format, placement
            // (HEADER or a parameter), URL method, dynamic type.
            int paramType = Integer.parseInt(info[4].toString());
            if(paramType == 1 || paramType == 2 || paramType == 3) {
                // dynamic value taken from the current time
                String customformat = info[1].toString();
                // With format HH the value becomes the current hour as two digits; MILLI gives
                // epoch milliseconds as a Long.
                info[1] = customformat.equals("MILLI")? Long.valueOf(System.currentTimeMillis()):new SimpleDateFormat(customformat).format(new Date());
            } else if(paramType == 4 || paramType == 5 || paramType == 6) {
                // dynamic value taken from the last import time; dropped when there is no previous import
                Object[] lastImportDet = reqparam.getAttribute("LASTIMPORTDETAILS")==null?(objid==null?null:ZDBImportSchedule.getLastImportReport(Long.parseLong(objid.toString()))):(Object[]) reqparam.getAttribute("LASTIMPORTDETAILS");
                if (null==lastImportDet) { //No I18N 
                    // Stepping i back after the removal keeps the next entry from being skipped.
                    // The removal changes additionalParams itself, which for schedules is the list
                    // held in URLPARAMSINFO.
                    additionalParams.remove(i);
                    i--;
                    continue;
                }
                String customformat = info[1].toString();
                Long lastImpTime=(Long)lastImportDet[1];
                info[1] = customformat.equals("MILLI")? lastImpTime:new SimpleDateFormat(customformat).format(lastImpTime); //No I18N
            }
            // Headers are kept exactly as stored and never URL-decoded.
            if(info[2].toString().equals("HEADER"))
            {
                header.add(info);
                if("User-Agent".equalsIgnoreCase(info[0].toString()))//No I18N
                {
                    hasUserAgentHeader=true;
                }
                if("Accept".equalsIgnoreCase(info[0].toString()))//No I18N
                {
                    hasAcceptHeader=true;
                }
                continue;
            }
            String paramValue=null;
            String paramName=null;
            try{
                // A value that cannot be decoded, such as a lone %, is used raw; the parameter
                // name gets the same fallback.
                paramValue = URLDecoder.decode(info[1].toString(),"UTF-8");
            }
            catch(Exception e){paramValue=info[1].toString();}
            try{
                paramName = URLDecoder.decode(info[0].toString(),"UTF-8");
            }
            catch(Exception e){paramName=info[0].toString();}
            paramValue = paramValue.equals(info[1].toString())?info[1].toString():paramValue;
            paramName = paramName.equals(info[0].toString())?info[0].toString():paramName;
            ZDBPaymentUtil.addNewParam(strbuf,paramName,paramValue);
            strbuf.append("&");
        }
        if(!hasUserAgentHeader)
        {
            header.add(new Object[]{"User-Agent","Zoho_Analytics"}); //No i18N
        }
        if(!hasAcceptHeader)
        {
            header.add(new Object[]{"Accept","*/*"}); //No i18N
        }
        // Scheduled runs take the method from the first remaining stored parameter, or GET when
        // there is none; interactive runs read URLMETHOD with a default of GET.
        String URLMethod = schedule?(additionalParams.size() > 0 ? additionalParams.get(0)[3].toString() : "GET"):reqparam.getParam("URLMETHOD", "GET");//No i18N
        // authType 2 and 3 go through the OAuth header builder, 5 gets a Hawk header and 6 an AWS
        // signature header; other values add nothing here.
        if(isOAuth) {
            ZRWebOAuthUtil.setParamInfo(reqparam,urlString,header,strbuf,schedule);
            // After OAuth setup a null method becomes GET when parameters were collected.
            URLMethod = URLMethod==null && !strbuf.toString().isEmpty()?"GET":URLMethod;
        } else if(authType == 5) {
            ZAWebAuthenticationUtil.setHawkAuthHeader(reqparam,urlString,URLMethod,header,schedule);
        } else if(authType == 6) {
            ZAWebAuthenticationUtil.setAWSSignatureHeader(reqparam,urlString,URLMethod,header,null,schedule);
        }
        if(useWrapper) {
            // The wrapper gets the same timeout for connect and read, chosen by
            // getConnectionTimeout, before it opens.
            int urltimeout = getConnectionTimeout(urlString,reqparam);
            return getURLConnectionFromWrapper(urlString, URLMethod, strbuf, header, authorizationHeader, urltimeout);
        }
        // POST with parameters: the trailing & is dropped and the body is written at once as
        // UTF-8. Opening the output stream connects, so headers must be set before it.
        if(URLMethod!=null &&URLMethod.equals("POST")&& strbuf!=null && strbuf.length()!=0)
        {
            URLConnection conn = new URL(urlString).openConnection();
            strbuf.deleteCharAt(strbuf.lastIndexOf("&"));
            byte[] paramBytes = strbuf.toString().getBytes("UTF-8");
            ((HttpURLConnection)conn).setRequestMethod("POST");
            for (int i =0 ; i < header.size(); i++)
            {
                Object[] info = header.get(i);
                conn.setRequestProperty(info[0].toString(),info[1].toString());
            }
            if(authorizationHeader!=null)
            {
                conn.setRequestProperty("Authorization", authorizationHeader);
            }
            try {
                conn.setDoOutput(true);
                iout = conn.getOutputStream();
                iout.write(paramBytes);
                iout.flush();
            } finally {
                if(iout != null) {
                    try { iout.close(); } catch(Exception e) {}
                }
            }
            return conn;
        }
        else if(URLMethod!=null &&URLMethod.equals("GET")&& strbuf!=null && strbuf.length()!=0)
        {
            // The parameters join the query string after ? or, if the URL already has one, after
            // &. With h/p?x=1 and a=1 the result is h/p?x=1&a=1.
            strbuf.deleteCharAt(strbuf.lastIndexOf("&"));
            urlString = urlString.contains("?")?urlString.concat("&"):urlString.concat("?");
            urlString=urlString.concat(strbuf.toString());
            URLConnection conn = new URL(urlString).openConnection();
            for (int i =0 ; i < header.size(); i++)
            {
                Object[] info = header.get(i);
                conn.setRequestProperty(info[0].toString(),info[1].toString());
            }
            if(authorizationHeader!=null)
            {
                conn.setRequestProperty("Authorization", authorizationHeader);
            }
            return conn;
        }
        // Every other case, including POST without parameters, opens a connection whose method is
        // left at the HttpURLConnection default of GET.
        URLConnection conn = new URL(urlString).openConnection();
        for (int i =0 ; i < header.size(); i++)
        {
            Object[] info = header.get(i);
            conn.setRequestProperty(info[0].toString(),info[1].toString());
        }
        if(authorizationHeader!=null)
        {
            conn.setRequestProperty("Authorization", authorizationHeader);
        }
        return conn;
    }
    /**
     * Mirrors the plain paths through URLWrapper. GET parameters go onto the URL, any non-empty
     * method is set, and one timeout serves connect and read. Headers and the optional
     * Authorization are added, and POST parameters become post data without the trailing &.
     */
    private static URLConnection getURLConnectionFromWrapper(String urlString, String urlMethod, StringBuilder strbuf, ArrayList<Object[]> header,
                                                             String authorizationHeader, int urlTimeout) throws Exception
    {
        if("GET".equals(urlMethod) && strbuf != null && strbuf.length() != 0)
        {
            strbuf.deleteCharAt(strbuf.lastIndexOf("&"));
            urlString = urlString.contains("?")?urlString.concat("&"):urlString.concat("?");
            urlString=urlString.concat(strbuf.toString());
        }
        URLWrapper urlWrapper =new URLWrapper(urlString,true);
        if(urlMethod != null && urlMethod.length() > 0)
        {
            urlWrapper.setRequestMethod(urlMethod);
        }
        urlWrapper.setConnectTimeout(urlTimeout);
        urlWrapper.setReadTimeout(urlTimeout);
        for (int i =0 ; i < header.size(); i++)
        {
            Object[] info = header.get(i);
            urlWrapper.setRequestProperty(info[0].toString(),info[1].toString());
        }

        if(authorizationHeader != null)
        {
            urlWrapper.setRequestProperty("Authorization", authorizationHeader);
        }
        if("POST".equals(urlMethod) && strbuf != null && strbuf.length() != 0)
        {
            strbuf.deleteCharAt(strbuf.lastIndexOf("&"));
            urlWrapper.setDoOutput(true);
            urlWrapper.setPostData(strbuf.toString());
        }
        return urlWrapper.openURLConnection(null);
    }

    /**
     * Zips the parallel URLPARAMNAME, URLPARAMVALUE, URLPARAMTYPE, DYNAMICPARAMTYPE and
     * DYNAMICPARAMFORMAT arrays by index into five-element entries. Blank names are skipped, and
     * no names at all returns an empty list. Every other array must be at least as long as the
     * names array.
     */
    public static List<Object[]> getUrlParamList(ZDBRequest req) throws Exception
    {
        String[] name = req.getParameterValues("URLPARAMNAME");
        String[] value = req.getParameterValues("URLPARAMVALUE");
        String[] type = req.getParameterValues("URLPARAMTYPE");
        String method = req.getParam("URLMETHOD");
        String[] dynamicType = req.getParameterValues("DYNAMICPARAMTYPE");
        String[] dynamicFormat = req.getParameterValues("DYNAMICPARAMFORMAT");
        List<Object[]> paramList = new ArrayList<Object[]>();
        Object[] paramDetails;
        if(name == null) 
            return paramList;
        for(int i=0; i<name.length; i++)
        {
            paramDetails = new Object[5];
            if(!name[i].trim().isEmpty())
            {
                paramDetails[0] = name[i];
                // Dynamic type 0 stores the literal value; any other type stores the date format,
                // filled in at request time by setParamInfo.
                paramDetails[1] = dynamicType[i].equals("0")?value[i]:dynamicFormat[i]; // first param value second format
                paramDetails[2] = type[i];
                paramDetails[3] = method;
                paramDetails[4] = dynamicType[i];
                paramList.add(paramDetails);
            } 
        }
        return paramList;
    }

    public static void setConnectionTimeout(String urlString, URLConnection conn, ZDBRequest req) throws Exception
    {
        if(urlString.matches("(http|https)://"+ZDBGlobalSettings.get("zr.creator.host")) || urlString.matches("(http|https)://"+ZDBGlobalSettings.get("zr.creator.public.host")) || urlString.matches("(http|https)://"+ZDBGlobalSettings.get("zr.creator.export.host")))
        {
            int creatorUrlTimeOut = Integer.parseInt(ZDBGlobalSettings.get("creator.web.url.read.time"));
            conn.setReadTimeout(creatorUrlTimeOut);
            conn.setConnectTimeout(creatorUrlTimeOut);
        }
        else
        {
            int urlTimeOut;
            if(req.getAttribute("ZDB_VIEW_OWNER_ZU_ID") != null)
            {
                try
                {
                    Long zuid = (Long)req.getAttribute("ZDB_VIEW_OWNER_ZU_ID");
                    urlTimeOut = Integer.parseInt(ZDBUserProps.getUserProp("URLCONNTIMEOUT", req,ZDBGlobalSettings.get("web.url.read.time"),zuid));
                }
                catch(ClassCastException e)
                {
                    // A view owner attribute that is not a Long falls back to the requester's
                    // property.
                    urlTimeOut = Integer.parseInt(ZDBUserProps.getUserProp("URLCONNTIMEOUT", req,ZDBGlobalSettings.get("web.url.read.time")));
                }
            }
            else
            {
                urlTimeOut = Integer.parseInt(ZDBUserProps.getUserProp("URLCONNTIMEOUT", req,ZDBGlobalSettings.get("web.url.read.time")));
            }

            conn.setReadTimeout(urlTimeOut);
            conn.setConnectTimeout(urlTimeOut);
        }
    }
    /**
     * Picks the timeout exactly as setConnectionTimeout does but returns it instead of applying
     * it, so the two must change together.
     */
    public static int getConnectionTimeout(String urlString, ZDBRequest req) throws Exception
    {
        if(urlString.matches("(http|https)://"+ZDBGlobalSettings.get("zr.creator.host")) || urlString.matches("(http|https)://"+ZDBGlobalSettings.get("zr.creator.public.host")) || urlString.matches("(http|https)://"+ZDBGlobalSettings.get("zr.creator.export.host")))
        {
            return Integer.parseInt(ZDBGlobalSettings.get("creator.web.url.read.time"));
        }
        else
        {
            int urlTimeOut;
            if(req.getAttribute("ZDB_VIEW_OWNER_ZU_ID") != null)
            {
                try
                {
                    Long zuid = (Long)req.getAttribute("ZDB_VIEW_OWNER_ZU_ID");
                    urlTimeOut = Integer.parseInt(ZDBUserProps.getUserProp("URLCONNTIMEOUT", req,ZDBGlobalSettings.get("web.url.read.time"),zuid));
                }
                catch(ClassCastException e)
                {
                    urlTimeOut = Integer.parseInt(ZDBUserProps.getUserProp("URLCONNTIMEOUT", req,ZDBGlobalSettings.get("web.url.read.time")));
                }
            }
            else
            {
                urlTimeOut = Integer.parseInt(ZDBUserProps.getUserProp("URLCONNTIMEOUT", req,ZDBGlobalSettings.get("web.url.read.time")));
            }

            return urlTimeOut;
        }
    }
    /**
     * A zuid of -2 is replaced by the owner of the object in the OBJID attribute, which must then
     * be a Long.
     */
    public static Long getImportZuid(ZDBRequest req) throws Exception
    {
        Long ZuId = req.getZUID();
        if(ZuId.equals(-2L))
        {
            Long objectId = (Long)req.getAttribute("OBJID");
            ZuId = getCustomerZuId(objectId);
        }
        return ZuId;
    }
    public static int getImportMaxColCountForUser(ZDBRequest req, int defMaxColCount) throws Exception
    {
        Long ZuId = getImportZuid(req);
        // The column limit is that user's IMPORTCOLUMNCOUNT property, with defMaxColCount as the
        // default.
        return Integer.parseInt(ZDBUserProps.getUserProp("IMPORTCOLUMNCOUNT",req,ZuId,defMaxColCount+""));
    }
    public static boolean isNewImportImplmn(Long tableObjId,String importType,ZDBRequest req,boolean isInteg) throws Exception
    {
        // Case is ignored. TRUNCATEADD qualifies only outside integrations, while DELETEUPDATEADD
        // always does; the table must also not be relational. TRUNCATEADD with isInteg true
        // therefore gives false.
        boolean isTruncateAdd = ("TRUNCATEADD".equalsIgnoreCase(importType) && !isInteg) || "DELETEUPDATEADD".equalsIgnoreCase(importType);//No I18N
        if (isTruncateAdd)
        {
            return !ZDBMetaDataUtil.isRelationalTable(tableObjId,req);
        }
        return false;
    }
    public static void renameTableAndDropTable(String TempTableName,String selectedTable,Long objId,ZDBRequest req) throws Exception {

        // The live table is first renamed to SWAP__ plus its name plus the current milliseconds,
        // for example SWAP__sales_1234567890123. The temp table then takes the live name, and the
        // swap table is dropped.
        String swapName = "SWAP__" + selectedTable + "_" + System.currentTimeMillis();
        // PG builds run two renames, commit, and copy the new table to the columnar store. Other
        // builds use the single ZDBRenameQryTbl statement.
        if(ZDBGeneralUtil.isPGBuild())
        {
            String renameSql1 = SQLQueryAPI.getSQLString("ZDBRenameQry", new Object[][]{{"FROMTABLENAME", selectedTable}, {"TOTABLENAME", swapName}});
            String renameSql2 = SQLQueryAPI.getSQLString("ZDBRenameQry", new Object[][]{{"FROMTABLENAME", TempTableName}, {"TOTABLENAME", selectedTable}});
            SQLQueryAPI.executeUpdate(renameSql1, null);
            SQLQueryAPI.executeUpdate(renameSql2, null);
            SQLQueryAPI.executeUpdate("commit",null);
            CstoreONPremiseIntegUtil.copyTable(selectedTable, new RptSQLAdapter(null));
        }

        else
        {
            String sql = SQLQueryAPI.getSQLString("ZDBRenameQryTbl", new Object[][]{{"FROMTABLENAME",TempTableName},{"SWAPTABLENAME",swapName},{"TOTABLENAME",selectedTable}});
            SQLQueryAPI.executeUpdate(sql, null);
        }
        try
        {
            // The drop runs in a new transaction, suspending any current one. The swap stays done
            // even when the drop fails.
            DDLApi.dropTable(swapName, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
        }
        catch(SQLException se)
        {
            // 1217: drop blocked by a foreign key; drop without FK checks when deleted child tables exist
            if(se.getErrorCode() == 1217)
            {
                String sql = SQLQueryAPI.getSQLString("ZDBGetDeletedChildTables", new Object[][] {{"OBJID",objId}});
                Object obj = SQLQueryAPI.getFirstValue(sql, null);
                if (null != obj)
                {
                    RequestLogUtil.addToAddtnlLogParams(req, " SWAP_TABLE_DELETED_WITH_FK_DISABLED-OBJID-"+objId);
                    String query = "DROP TABLE "+ swapName;
                    SQLQueryAPI.executeUpdateWithoutFKCheck(query, null);
                }
                else
                {
                    throw se;
                }
            }
            else
            {
                throw se;
            }
        }
    }

    public static void createAndUpdateIndices(DataObject addmaps, String ColName) throws Exception
    {
        createAndUpdateIndices(addmaps, ColName, true);
    }
    public static void createAndUpdateIndices(DataObject addmaps, String ColName, boolean addTime) throws Exception {
        createAndUpdateIndices(addmaps, ColName, addTime, false);
    }

    /**
     * Recreates each index described by the ConstraintDefinition rows of tableDet on tableName and
     * writes the constraint name back into tableDet. Index columns come from the constraint's
     * IndexDefinition rows, resolved through ColumnDetails. Each constraint has its own try, so
     * one failing index is logged and the rest still run. For copy-database runs the table name
     * comes from TableDetails for each constraint.
     */
    public static void createAndUpdateIndices(DataObject tableDet, String tableName, boolean needToAppendTimeToIndexKey, boolean isCopyDB) throws Exception {
        Iterator it = tableDet.getRows("ConstraintDefinition");
        while (it.hasNext()) {
            try {
                Row constrRow = (Row) it.next();
                // Constraint column 1 is its id and column 2 its name; IndexDefinition column 1
                // links back to the constraint and column 2 holds the column id.
                Long constrId = (Long) constrRow.get(1);

                String constrName = (String) constrRow.get(2);

                long tableId = -1;
                if (isCopyDB) {
                    tableId = (long) constrRow.get("TABLE_ID");
                    Row r = tableDet.getRow("TableDetails", new Criteria(new Column("TableDetails", "TABLE_ID"), Long.valueOf(tableId), 0));
                    tableName = (String) r.get("TABLE_NAME");
                }
                //adding timestamp to existing index name to update the index table
                if (needToAppendTimeToIndexKey) {
                    // index names are kept within 60 characters
                    int index = constrName.indexOf("_", 10);
                    if (index != -1) {
                        constrName = constrName.substring(0, index);
                    }
                    constrName = constrName + "_" + System.currentTimeMillis();
                    if (constrName.length() > 60) {
                        constrName = constrName.substring(0, 60);
                    }
                }
                Iterator indexDefIt = tableDet.getRows("IndexDefinition", new Criteria(new Column("IndexDefinition", 1), constrId, 0));
                StringBuilder sbr = new StringBuilder();
                HashMap<String, String> colsMap = AdminAction.getTableDescMap(tableName);
                while (indexDefIt.hasNext()) {
                    Row indexDefRow = (Row) indexDefIt.next();
                    if (indexDefRow != null) {
                        Long colId = (Long) indexDefRow.get(2);

                        Row colRow = tableDet.getRow("ColumnDetails", new Criteria(new Column("ColumnDetails", "COLUMN_ID"), colId, 0));
                        String colName = (String) colRow.get("COLUMN_NAME");
                        // PG builds list plain column names. Other builds backquote each name and
                        // add the key length from AdminAction to columns whose described type
                        // contains text.
                        if (ZDBGeneralUtil.isPGBuild()) {
                            sbr.append(colName).append(",");
                            continue;
                        }

                        sbr.append("`").append(colName).append(colsMap.containsKey(colName) && colsMap.get(colName).contains("text") ? "`(" + AdminAction.getTextColumnIndexKeyLength() + ")" : "`").append(",");
                    }
                }
                // A constraint with no resolvable columns creates no index and keeps its old name
                // in tableDet.
                if (!sbr.toString().isEmpty()) {
                    String colNameStr = sbr.substring(0, sbr.length() - 1);
                    String createIndexQuery = SQLQueryAPI.getSQLString("ZDBCreateIndex", new Object[][]{
                            {"IDXNAME", constrName},
                            {"ZTABNAME", tableName},
                            {"ZCOLNAME", colNameStr}
                    }, true);
                    SQLQueryAPI.executeUpdate(createIndexQuery, null);

                    constrRow.set("CONSTRAINT_NAME", constrName);
                    tableDet.updateRow(constrRow);
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "error wile creating indexes", ex);
            }
        }
    }

    /**
     * Returns the second-dialog import settings row for the object, or null when none is stored.
     */
    public static Object[] getScndDlgExtImpSettings(Long objId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBExtImpSecDlgProps", new Object[][]{
                {"OBJID", objId}
        });
        return SQLQueryAPI.getFirstResultAsArray(sql, null);
    }

    /**
     * Serializes an object's first-dialog import settings into a JSON string. It holds the import
     * type, file type and location; for FTP the host, port, path, protocol and SSH auth type;
     * match columns when non-empty; and the decrypted URL. Saved URL parameters are added as JSON
     * arrays of names, values, types and dynamic types, with the first entry's method. No settings
     * row gives {}.
     */
    static String getFstDlgExtImpSettings(Long objId) throws Exception {

        String sql = SQLQueryAPI.getSQLString("ZDBExtImpFirstDlgProps", new Object[][]{
                {"OBJID", objId}
        });
        Object[] settingsProps = SQLQueryAPI.getFirstResultAsArray(sql, null);
        JSONObject impSettingsObj = new JSONObject();
        ArrayList<Object[]> urlparams = getURLImportParamsList(objId);
        if (settingsProps != null) {
            impSettingsObj.put("IMPORTTYPE", settingsProps[0]);
            impSettingsObj.put("FILETYPE", settingsProps[1]);

            impSettingsObj.put("FILELOCATION", settingsProps[2]);

            String location = (String) settingsProps[2];
            if ("FTP".equals(location)) {
                Object[] impSettingsFTPObj = ZDBImportSchedule.getFTPDetails(objId);
                impSettingsObj.put("FTPHOST", impSettingsFTPObj[1]);
                impSettingsObj.put("FTPPORT", impSettingsFTPObj[2]);
                impSettingsObj.put("FTPPATH", impSettingsFTPObj[4]);
                impSettingsObj.put("FTPPROTOCOL", impSettingsFTPObj[3]);
                impSettingsObj.put("SFTPAUTHTYPE",impSettingsFTPObj[5]);

            }
            String str = (String) settingsProps[3];
            // Element 3 must not be null, since its length is read.
            if (str.length() != 0) {
                impSettingsObj.put("MATCHCOLS", settingsProps[3]);
            }
            Object URL=  EARUtil.decrypt(settingsProps[4]);
            if(URL!=null){
                impSettingsObj.put("URL", URL);
            }
            if (urlparams.size() > 0) {
                Gson gson = new Gson();
                ArrayList<String> paramNameList = new ArrayList<>();
                ArrayList<String> paramValueList = new ArrayList<>();
                ArrayList<String> paramTypeList = new ArrayList<>();
                ArrayList<String> dynamicParamTypeList = new ArrayList<>();

                String method = urlparams.get(0)[3].toString();

                for (int i = 0; i < urlparams.size(); i++) {
                    paramNameList.add(urlparams.get(i)[0].toString());
                    paramValueList.add(urlparams.get(i)[1].toString());
                    paramTypeList.add(urlparams.get(i)[2].toString());
                    dynamicParamTypeList.add(urlparams.get(i)[4].toString());
                }

                String paramNamesJsonstr = gson.toJson(paramNameList);

                String paramValuesJsonstr = gson.toJson(paramValueList);

                String paramTypesJsonstr = gson.toJson(paramTypeList);

                String dynamicParamTypeJsonstr = gson.toJson(dynamicParamTypeList);


                impSettingsObj.put("URLPARAMNAMES", paramNamesJsonstr);
                impSettingsObj.put("URLPARAMVALUES", paramValuesJsonstr);
                impSettingsObj.put("URLPARAMTYPES", paramTypesJsonstr);

                impSettingsObj.put("URLMETHOD", method);
                impSettingsObj.put("DYNAMICPARAMTYPE", dynamicParamTypeJsonstr);
            }


        }

        return impSettingsObj.toString();
    }

    /** An import setting: the user's value, else the organization's, else the global setting, else the default. */
    public static String getPropValue(ZDBRequest req, Long zuId, Long zsoId, String propName, String defaultValue) throws Exception {
        String value = zuId != null ? ZDBUserProps.getUserProp(propName, req, zuId, null) : null;
        // With a user value of null and an organization value of 5, the result is 5; with both
        // null it is the global setting, else defaultValue.
        if (value == null && zsoId != null) {
            value = com.adventnet.zoho.db.security.ZROrgProps.getOrgProp(propName, zsoId);
        }
        return value != null ? value : ZDBGlobalSettings.get(propName, defaultValue);
    }

    /** As above for the requesting user and the organization of the request; the global setting when their values cannot be read. */
    public static String getPropValue(ZDBRequest req, String propName, String defaultValue) {
        try {
            return getPropValue(req, req.getZUID(), req.getZSOID(), propName, defaultValue);
        } catch (Exception e) {
            logger.log(Level.WARNING, "The setting " + propName + " of the user could not be read", e); // No I18N
            return ZDBGlobalSettings.get(propName, defaultValue);
        }
    }

    /**
     * Fetches filePath from the internal server named by the encrypted ZDBMCSRC parameter and
     * writes it locally to the same path through ReadCSVFile. A FileNotFoundException asks the
     * user to upload again, and any other failure becomes a ServletException.
     */
    public static void downloadCSVFile(ZDBRequest req, String filePath, String fileSuffix) throws Exception {
        try {
            String encryptedIP = req.getParameter("ZDBMCSRC");
            int delType = 1;
            RequestLogUtil.addToAddtnlLogParams(req, "Downloading file \"" + filePath + "\" from internal server:" + encryptedIP);
            ZDBFileUtil.getFileStream(filePath, encryptedIP, delType, new ReadCSVFile(), new File(filePath), fileSuffix);
        } catch (FileNotFoundException ex) {
            throw new ZDBException(ZDBImportErrorCodes.REUPLOADFILE_AGAIN, null, ex);
        } catch (Exception exp) {
            throw new ServletException(exp);
        }
    }

    /**
     * Callback for ZDBFileUtil.getFileStream that writes the received stream into the target File.
     */
    private static class ReadCSVFile implements ZDBFileUtil.IPFileStream {

        @Override
        public void readFileStream(InputStream is, Object fileObj) throws Exception {
            if (is != null) {
                // available() of 0 or less is treated as nothing received and asks for a new
                // upload.
                int streamSize = is.available();
                if (streamSize <= 0) {
                    throw new ZDBException(ZDBImportErrorCodes.REUPLOADFILE_AGAIN, null, null);
                }

                File file = (File) fileObj;
                String fileName = file.getName();
                int len = fileName.length();
                // Names ending in XLSX or XLS, case ignored, are copied raw; everything else is
                // rewritten as UTF-8 text. Both report.XLSX and data.xls match.
                if (fileName.substring(len - 4, len).equalsIgnoreCase("XLSX") || fileName.substring(len - 3, len).equalsIgnoreCase("XLS")) {
                    ZDBImportUtil.writeExcelInputStream(is, file);
                } else {
                    ZDBImportUtil.writeInputStream(is, file);
                }
            }
        }
    }

    /**
     * Maps leading bytes to a byte-order-mark encoding, appends its name to fileEncoding and
     * returns the BOM's length, or 0 when there is none. FF FE 00 00 is tested before FF FE, so
     * UTF-32LE is not mistaken for UTF-16LE. bomByte must hold at least four bytes.
     */
    private static int getCharacterSet(byte[] bomByte, StringBuffer fileEncoding) throws IOException {
        int length = 0;

        if (bomByte[0] == (byte) 0xFE && bomByte[1] == (byte) 0xFF) {
            fileEncoding.append("UTF-16BE");
            length = 2;
        } else if (bomByte[0] == (byte) 0xFF && bomByte[1] == (byte) 0xFE && bomByte[2] == (byte) 0x00 && bomByte[3] == (byte) 0x00) {
            fileEncoding.append("UTF-32LE");
            length = 4;
        } else if (bomByte[0] == (byte) 0xFF && bomByte[1] == (byte) 0xFE) {
            fileEncoding.append("UTF-16LE");
            length = 2;
        } else if (bomByte[0] == (byte) 0x00 && bomByte[1] == (byte) 0x00 && bomByte[2] == (byte) 0xFE && bomByte[3] == (byte) 0xFF) {
            fileEncoding.append("UTF-32BE");
            length = 4;
        } else if (bomByte[0] == (byte) 0xef && bomByte[1] == (byte) 0xBB && bomByte[2] == (byte) 0xBF) {
            fileEncoding.append("UTF-8");
            length = 3;
        }

        return length;
    }

    /**
     * Writes a text stream into fileObj as UTF-8 with \n line ends. The first four bytes are
     * peeked to pick the encoding from a BOM, UTF-8 when none is found. An empty zip archive fails
     * as FILE_EMPTY, and a zip archive has its first entry copied byte for byte before returning.
     * Otherwise each line is rewritten, so \r\n becomes \n and a final newline is always added. is
     * is always closed.
     */
    public static void writeInputStream(InputStream is, File fileObj) throws IOException {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            StringBuffer fileEncoding = new StringBuffer();
            byte[] bomByte = new byte[4];
            BufferedInputStream bis = new BufferedInputStream(is);
            // mark(4) lets reset return to the start after the four-byte peek, so no content is
            // lost.
            bis.mark(4);
            bis.read(bomByte);
            int bomLength = ZDBImportUtil.getCharacterSet(bomByte, fileEncoding);
            if (fileEncoding.toString().isEmpty()) {
                fileEncoding.append("UTF-8");
            }
            bis.reset();
            // "PK\5\6": zip archive without entries
            if (bomByte[0] == (byte) 0x50 && bomByte[1] == (byte) 0x4b && bomByte[2] == (byte) 0x5 && bomByte[3] == (byte) 0x6) {
                throw new ZDBException(ZDBImportErrorCodes.FILE_EMPTY, null, null);
            }
            // "PK\3\4": zip archive, the first entry is extracted
            if (bomByte[0] == (byte) 0x50 && bomByte[1] == (byte) 0x4b && bomByte[2] == (byte) 0x3 && bomByte[3] == (byte) 0x4) {
                ZipInputStream zipFileIS = null;
                zipFileIS = new ZipInputStream(bis);
                ZipEntry entry;
                if ((entry = zipFileIS.getNextEntry()) != null) {
                    BufferedOutputStream bos = null;
                    try {
                        byte[] buffer = new byte[1024];
                        bos = new BufferedOutputStream(new FileOutputStream(fileObj), buffer.length);
                        int size;
                        while ((size = zipFileIS.read(buffer)) != -1) {
                            bos.write(buffer, 0, size);
                        }
                    } finally {
                        if (bis != null) {
                            try {
                                bis.close();
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Stack Trace : ", e);
                            }
                        }
                        if (bos != null) {
                            try {
                                bos.close();
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Stack Trace : ", e);
                            }
                        }
                        if (zipFileIS != null) {
                            try {
                                zipFileIS.close();
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Stack Trace : ", e);
                            }
                        }
                    }
                    return;
                }
            }
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileObj), "UTF-8"));
            // Skipping bomLength drops the BOM found above; BOMInputStream would also drop a UTF-8
            // BOM if one were still there.
            bis.skip(bomLength);
            reader = new BufferedReader(new InputStreamReader(new BOMInputStream(bis), fileEncoding.toString()));
            String curLine;
            while ((curLine = reader.readLine()) != null) {
                writer.write(curLine);
                writer.write("\n");
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Stack Trace : ", e);
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Stack Trace : ", e);
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Stack Trace : ", e);
                }
            }
        }

    }

    /**
     * Copies the stream into fileObj in 1024-byte chunks and closes both streams. The first three
     * bytes are read separately and tested against the UTF-8 byte order mark before the rest is
     * copied.
     */
    private static void writeExcelInputStream(InputStream is, File fileObj) throws Exception {
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(fileObj));
            byte[] buffer = new byte[1024];
            byte[] bomByte = new byte[3];
            int b;
            if ((b = is.read(bomByte)) > -1 && bomByte[0] != (byte) 0xef && bomByte[1] != (byte) 0xBB && bomByte[2] != (byte) 0xBF) {
                bos.write(bomByte, 0, b);
            }
            while ((b = is.read(buffer)) > -1) {
                bos.write(buffer, 0, b);
            }
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Stack Trace : ", e);
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Stack Trace : ", e);
                }
            }
        }
    }

    /**
     * Collects the config and result counters into one map through their setInfoAsAttrs methods.
     * It then writes an audit row for the object with the start and end times, column and row
     * counts, the error report and the user, storing IMPORT_STR and IMPORTTYPE as SQL NULL. A
     * DataTruncation, for example from a long error report, is logged and not rethrown.
     */
    public static void updateImportAudit(ImportConfig ic, ImportResult ir, long objId, long startTime, long endTime, long zuid) throws Exception {
        HashMap impDet = new HashMap();
        ic.setInfoAsAttrs(impDet);
        ir.setInfoAsAttrs(impDet);
        try {
            SQLQueryAPI.executeUpdate("ZDBSetImportAudit", new Object[][]{
                        {"OBJID", objId},
                        {"IMPORTEDTIME", startTime},
                        {"TOTCOLS", impDet.get("IM_TOTALCOL")},
                        {"SUCCESSCOLS", impDet.get("IM_SUCCESSCOL")},
                        {"TOTROWS", impDet.get("IM_TOTAL")},
                        {"SUCCESSROWS", impDet.get("IM_SUCCESS")},
                        {"WARNROWS", impDet.get("IM_WARN")},
                        {"FAILROWS", impDet.get("IM_FAIL")},
                        {"ERRORREPORT", ir.reportMsg},
                        {"IMPORTTIMEEND", endTime},
                        {"IMPORT_STR", TemplateAPI.NULL_OBJECT},
                        {"IMPORTTYPE", TemplateAPI.NULL_OBJECT},
                        {"ZUID", zuid}
            },null);
        } catch (DataTruncation e) {
            logger.log(Level.INFO, "Data Truncation Error. While Store ErrorReport " + e.getMessage());
        }
    }

    /**
     * Returns the index of the first case-insensitive match, or -1 when there is none; [Id, Name]
     * searched for name gives 1.
     */
    public static int containIgnoreCaseValue(List<String> list, String value) {
        Iterator<String> it = list.iterator();
        int i = 0;
        while (it.hasNext()) {
            String val = it.next();
            if (val.equalsIgnoreCase(value)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Writes the import settings array by fixed positions, so impProps needs at least 40 entries.
     * Index 3, the URL, is always encrypted, and indexes 30 to 32 and 36 to 37 are encrypted when
     * present. Optional slots become SQL NULL through TemplateAPI.NULL_OBJECT. getImportProps
     * decrypts the same positions, so the two must change together.
     */
    public static void setImportProps(Object[] impProps) throws Exception {
        SQLQueryAPI.executeUpdate("ZDBSetImportProps", new Object[][]{
                    {"OBJID", impProps[0]},
                    {"FILETYPE", impProps[1]},
                    {"FILELOCATION", impProps[2]},
                    {"IMPORTTYPE", impProps[4]},
                    {"MATCHCOLS", impProps[5]},
                    {"FIRSTROWHEADER", impProps[6]},
                    {"DATEFORMAT", impProps[7]},
                    {"IMP_SEPARATOR", impProps[8]},
                    {"TEXTQUALIFIER", impProps[9]},
                    {"SKIPROWS", impProps[10]},
                    {"COMMENTCHAR", impProps[11]},
                    {"ONIMPERROR", impProps[12]},
                    {"PREVFILENAME", impProps[13]},
                    {"FAILURECOUNT", impProps[14]},
                    // Excel Properties
                    {"SHEETNO", impProps[15] == null ? TemplateAPI.NULL_OBJECT : impProps[15]},
                    {"GSHEETNAME", impProps[16] == null ? TemplateAPI.NULL_OBJECT : impProps[16]},
                    {"CANADDNEWCOLUMN", impProps[17]},
                    {"IMPORTHIDDENROWS", impProps[18]},
                    {"IMPORTHIDDENCOLS", impProps[19]},
                    {"THOUSANDSEPSYMBOL", impProps[20]},
                    {"DECIMALSEPSYMBOL", impProps[21]},
                    {"IMPORTFORMULACOLS", impProps[22]},
                    {"RETAIN_COLNAMES", impProps[23]},
                    {"SCHFAILUREWARNMAILCOUNT", impProps[24] == null ? TemplateAPI.NULL_OBJECT : impProps[24]},
                    {"AUTHENTICATIONTYPE", impProps[25]},
                    {"FILESUBTYPE", impProps[26] == null ? TemplateAPI.NULL_OBJECT : impProps[26]},
                    {"CONNECTIONID", impProps[27] == null ? TemplateAPI.NULL_OBJECT : impProps[27]},  //No I18N
                    {"ONPREMISEDBNAME", impProps[28] == null ? TemplateAPI.NULL_OBJECT : impProps[28]},  //No I18N
                    {"ONPREMISEQUERYTYPE", impProps[29] == null ? TemplateAPI.NULL_OBJECT : impProps[29]},//No I18N
                    {"WORKBOOKID", impProps[33] == null ? TemplateAPI.NULL_OBJECT : impProps[33]},
                    {"WORKSHEETNAME", impProps[34] == null ? TemplateAPI.NULL_OBJECT : impProps[34]},
                    {"ENCRYPTED_URL", EARUtil.encrypt((String) impProps[3])},
                    {"ENCRYPTED_ONPREMISETBNAME", impProps[30] == null ? TemplateAPI.NULL_OBJECT : EARUtil.encrypt((String)impProps[30],false)},
                    {"ENCRYPTED_ONPREMISESCHEMA", impProps[31] == null ? TemplateAPI.NULL_OBJECT : EARUtil.encrypt((String)impProps[31],false)},
                    {"ENCRYPTED_ONPREMISECUSTOMQUERY", impProps[32] == null ? TemplateAPI.NULL_OBJECT : EARUtil.encrypt((String)impProps[32],false)},
                    {"MSACCESSDBID", impProps[35] == null ? TemplateAPI.NULL_OBJECT : impProps[35]},
                    {"MSACCESSTABLENAME", impProps[36] == null ? TemplateAPI.NULL_OBJECT : EARUtil.encrypt((String)impProps[36])},
                    {"MSACCESSCUSTOMQUERY", impProps[37] == null ? TemplateAPI.NULL_OBJECT : EARUtil.encrypt((String)impProps[37])},
                    {"BATCHSIZE", impProps[38] == null ? TemplateAPI.NULL_OBJECT : impProps[38]},
                    {"S3CONNECTIONID", impProps[39] == null ? TemplateAPI.NULL_OBJECT : impProps[39]},//No I18N

            }, null, true);
    }

    /**
     * For each imported field matching a view column by lower-cased display name, stores the date
     * format at the same index in dateFormatArr on that column. This happens only when the
     * column's type, element 17, is DATE or DATE_AS_DATE. Fields beyond the end of dateFormatArr,
     * or with a null format, are skipped. Element 0 of the column info is the column id.
     */
    public static void setDateFormat(ViewConfig vc, ImportConfig ic, Long objid) throws Exception {
        for (int i = 0; i < ic.fieldNames.size(); i++) {

            if (vc.allViewColLCaseDispNameMap.get(ic.fieldNames.get(i).toLowerCase()) != null) {

                String columnDateFormat = ic.dateFormatArr.size() > i ? ic.dateFormatArr.get(i) : null;

                if (columnDateFormat != null) {
                    if (vc.allViewColLCaseDispNameMap.get(ic.fieldNames.get(i).toLowerCase())[17].equals(ZDBUserDefinedTypeAPI.DATE) || vc.allViewColLCaseDispNameMap.get(ic.fieldNames.get(i).toLowerCase())[17].equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE)) {
                        Long columnID = (Long) vc.allViewColLCaseDispNameMap.get(ic.fieldNames.get(i).toLowerCase())[0];
                        SQLQueryAPI.executeUpdate("ZDBUpdateColumnImpDateFormat", new Object[][]{
                                    {"COLUMNID", columnID},
                                    {"DATEFORMAT", columnDateFormat},
                                    {"VIEWID", objid}
                        }, null);
                    }
                }
            }
        }
    }

	/**
	 * This method deletes and re-inserts the additional parameters associated with the url user wants to import data from
	 * @param additionalparam
	 * @param objid
	 * @throws Exception
	 */
	public static void setURLProps(List<Object[]> additionalparam,Long objid) throws Exception{
		// Every saved parameter is deleted first, so null or an empty list clears them. Values are
		// encrypted, and the dynamic type must be an integer string.
		SQLQueryAPI.executeUpdate("ZDBDelURLProps", new Object[][]{{"OBJID",objid}}, null);
		if(additionalparam!=null)
		{
			for(int i=0;i<additionalparam.size();i++)
			{
				Object[] info = additionalparam.get(i);
				SQLQueryAPI.executeUpdate("ZDBSetURLProps", new Object[][]{{"OBJID",objid},{"PARAMNAME",info[0]},{"TYPE",info[2]},{"URLMETHOD",info[3]},{"DYNAMICPARAMTYPE",Integer.parseInt(info[4].toString())},{"ENCRYPTED_URLPARAMVALUE",EARUtil.encrypt((String)info[1])}}, null,true);
			}
		}
	}
	/*This method is used For JSON, XML files to provide node selection.
	 * since the param are same we are using conditional */
	public static ArrayList fetchAllowedNodes(String jsonFileName, ZDBRequest req,List selCols, String fileType, String filePath) throws Exception
	{
		// Returns null when selCols is empty. Only the parser's INVALID_COLUMNS_SELECTED is
		// rethrown; other FileUtilExceptions leave the result null.
		ArrayList allowedNodes =null;
		try{
			if(allowedNodes==null && !selCols.isEmpty()){
				allowedNodes = FileConversionUtil.getAllowedNodes(jsonFileName, req,selCols,fileType,filePath);
			}
		}catch(FileUtilException ex){
			if(ex.errCode.errorCode == ZDBReportAPIErrorCodes.INVALID_COLUMNS_SELECTED.errorCode)
			{
				throw new ZDBException(ZDBReportAPIErrorCodes.INVALID_COLUMNS_SELECTED,null,null);
			}
		}
		return allowedNodes;
	}


	/**
	 * This method converts JSON to CSV and returns the filename of the generated CSV
	 * @param filePath
	 * @param jsonFileName
	 * @param req
	 * @param retainColNames
	 * @param allowedNodes
	 * @param nodeDispNameMap
	 * @return name of the generated CSV file
	 * @throws Exception
	 * */
	public static String convertJSONToCSV(String filePath, String jsonFileName,
			ZDBRequest req, Boolean retainColNames, List allowedNodes,
			Map nodeDispNameMap) throws Exception {
		// An absent OBJID parameter passes null on; a present one must be a long.
		Long objId = req.getParam("OBJID") == null ? null : Long.parseLong(req.getParam("OBJID"));
		return convertJSONToCSV(filePath, jsonFileName, req, retainColNames, allowedNodes, nodeDispNameMap, objId);
	}

	public static String convertJSONToCSV(String filePath, String jsonFileName, ZDBRequest req, Boolean retainColNames, List allowedNodes, Map nodeDispNameMap, Long objId, List selCols) throws Exception {
		// The allowedNodes argument is replaced by the nodes computed from selCols.
		allowedNodes = fetchAllowedNodes(jsonFileName, req, selCols,"JSON",filePath);
		return convertJSONToCSV(filePath, jsonFileName, req, retainColNames, allowedNodes, nodeDispNameMap, objId);
	}
	/**
	 * This method converts JSON to CSV and returns the filename of the generated CSV
	 * @param filePath
	 * @param jsonFileName
	 * @param req
	 * @param retainColNames
	 * @param allowedNodes
	 * @param nodeDispNameMap
	 * @param objId
	 * @return name of the generated CSV file
	 * @throws Exception
	 * */
	public static String convertJSONToCSV(String filePath, String jsonFileName,
			ZDBRequest req, Boolean retainColNames, List allowedNodes,
			Map nodeDispNameMap, Long objId) throws Exception {

		// The output is filePath plus zuid, the current milliseconds and .csv; zuid 42 at
		// 1234567890123 gives 421234567890123.csv. An existing table first has its JSON input size
		// checked. The converted-file size limit is put on the request, and conversion uses
		// FileConversionUtil by default or JSONUtil.generateCSV when zr.can.use.file.parser.util
		// is false. Failures that are not ZDBExceptions become JSON_PARSER_FAILED with the product
		// name.
		String prodName = req.getDomainMap().getProductName(req);
		String csvFileName = req.getZUID() + "" + System.currentTimeMillis()
		+ ".csv";
		try {
			File out = new File(filePath + csvFileName);
			File input = new File(filePath + jsonFileName);
			Boolean ifTableExists = false;
			if(JSONUtil.checkIfTblExistsAlready(objId, req)){
				ifTableExists=true;
				JSONUtil.checkIfJSONFileSizeExceeds(req, input.length());
			}
			setAllowedCSVFileSize(req, objId);
			Boolean fileParsing = Boolean.parseBoolean(ZDBGlobalSettings.get("zr.can.use.file.parser.util", "true"));
			if(fileParsing){
				FileConversionUtil.getCSVFileFromJsonXml(req, "JSON", jsonFileName, csvFileName, retainColNames, allowedNodes, nodeDispNameMap, ifTableExists, filePath);
			}else{
				JSONUtil.generateCSV(input, out, retainColNames, allowedNodes,
						req, nodeDispNameMap, objId, null);
			}
		} catch (ZDBException ze) {//NO I18N
			throw ze;
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "ool", exp); //No i18n
			throw new ZDBException(ZDBImportErrorCodes.JSON_PARSER_FAILED, new Object[]{prodName}, exp);//NO I18N
		}
		return csvFileName;
	}

	/**
	 * This method converts a SAS statistical file to CSV
	 * @return csvFileName
	 */
	public static String convertSASToCSV(String filePath, String statFileName, ZDBRequest req) throws Exception{
		// Reads the whole SAS dataset into memory with parso, renders the header and every row as
		// CSV text in a StringWriter, and writes it to zuid plus milliseconds plus .csv in
		// filePath. Memory use grows with the dataset because readAll loads every row at once.
		String prodName = req.getDomainMap().getProductName(req);
		String fileName = req.getZUID() + "" + System.currentTimeMillis() + ".csv";
		FileWriter fw = new FileWriter(filePath + fileName);
		InputStream is;
		try {
			is = new FileInputStream(filePath + statFileName);
		} catch (IOException e) {
			// The output file already exists at this point, so its writer is closed before the
			// open failure is rethrown.
			fw.close();
			throw e;
		}
		try
		{
			SasFileReader sas = new SasFileReaderImpl(is);
			Writer writer = new StringWriter();
			CSVDataWriter csvDataWriter = new CSVDataWriterImpl(writer);
			csvDataWriter.writeColumnNames(sas.getColumns());
			csvDataWriter.writeRowsArray(sas.getColumns(),sas.readAll());
			fw.write(writer.toString());
		}
		catch (ZDBException ze) {//NO I18N
			throw ze;
		}catch (Exception e) {
			logger.log(Level.SEVERE, "ool",e);
			throw new ZDBException(ZDBImportErrorCodes.STATISTICAL_PARSER_FAILED, new Object[]{prodName}, e);
		}
		finally
		{
			if (is!=null){
                try
                {
                    is.close();
                } catch (Exception e)
                {//No i18n
                    logger.log(Level.SEVERE, "Stack Trace : ", e); //No i18n

                }
            }
            if (fw!=null){
                try
                {
                    fw.close();
                } catch (Exception e)
                {//No i18n
                    logger.log(Level.SEVERE, "Stack Trace : ", e); //No i18n

                }
            }
		}

		return fileName;
	}



	private static void setAllowedCSVFileSize(ZDBRequest req) {
		// OBJID, when present, must parse as a long.
		Long objId = req.getParam("OBJID") == null ? null : Long.parseLong(req.getParam("OBJID"));
		setAllowedCSVFileSize(req, objId);
	}

	/**
	 * For a positive objId the size comes from the view owner, element 11 of the view details.
	 * Otherwise it comes from ZDB_VIEW_OWNER_ZU_ID when that is set. The value is stored as
	 * XML_JSON_FILECONVERSION_SIZE; failures are only logged and leave the attribute unset.
	 */
	private static void setAllowedCSVFileSize(ZDBRequest req, Long objId){
		if(objId!=null && objId>0){
			try{
			ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
			// owner zuid of the view
			Long zuid = (Long) vc.viewDet[11];
			req.setAttribute("XML_JSON_FILECONVERSION_SIZE", ZDBUserProps.getUserProp("xml_json.fileconversion.size", zuid));
			}catch(Exception e){
				logger.log(Level.INFO,"Exception while setting json/xml to csv converted file size for objid: "+objId, e);//No I18N
			}
		}else{
			if(req.getAttribute("ZDB_VIEW_OWNER_ZU_ID") != null){
				try{
				Long zuid = (Long) req.getAttribute("ZDB_VIEW_OWNER_ZU_ID");
				String toatalsize = ZDBUserProps.getUserProp("xml_json.fileconversion.size", zuid);
				req.setAttribute("XML_JSON_FILECONVERSION_SIZE", toatalsize);
				}catch(Exception e){
					logger.log(Level.INFO,"Exception while setting json/xml to csv converted file size for objid: "+objId, e);//No I18N
				}
			}
		}
	}
	/**
	 *		This method sets the import options on the request
	 * @param req
	 * @throws Exception
	 */
    public static void setImportOptions(ZDBRequest req) throws Exception{
    	// Copies three availability flags onto the request as attributes.
    	req.setAttribute("CANSHOWZDOCSOPT", ZDBIntegrationUtil.canShowZDOCSOpt(req));
    	req.setAttribute("CANSHOWEXTERNALDRIVEOPT", ZDBIntegrationUtil.canShowExternalDriveOpt(req));
    	req.setAttribute("ENABLEGDRIVE", req.getDomainMap().isEnableGDrive());
	}

	/**
	 * Converts XML to CSV
	 * @throws Exception
	 */
	 public static String convertXMLToCSV(String filePath, String xmlFileName, List<String> allowedColumns, ZDBRequest req, Map<String, String> nodeDispNameMap, boolean retColNames, List selCols) throws Exception
	 {
		 // The allowedColumns argument is replaced by the columns computed from selCols.
		 allowedColumns = fetchAllowedNodes(xmlFileName, req,selCols,"XML",filePath);
		 return convertXMLToCSV(filePath, xmlFileName, allowedColumns, req, nodeDispNameMap, retColNames);
	 }
	/**
	 * Converts XML to CSV
	 * @throws Exception
	 */
	 public static String convertXMLToCSV(String filePath, String xmlFileName, List<String> allowedColumns, ZDBRequest req, Map<String, String> nodeDispNameMap, boolean retColNames) throws Exception
	 {
		// Parses the whole XML into a JSONObject first and rejects one with no content. On the
		// legacy path that object goes to JSONUtil. Unlike the JSON conversion, every failure
		// here, ZDBExceptions included, becomes XML_PARSER_FAILED.
		String prodName = req.getDomainMap().getProductName(req);
		String csvFileName = req.getZUID() + "" + System.currentTimeMillis()
		+ ".csv";
		try {
			File out = new File(filePath + csvFileName);
			File input = new File(filePath + xmlFileName);
			JSONObject jsonObj = getJSONObjFromXMLFile(input);
			if(jsonObj == null || jsonObj.length() == 0){
				throw new RuntimeException("Not a proper XML input");
			}
			req.setAttribute("IS_XML_TO_CSV_CONVERSION", true);
			setAllowedCSVFileSize(req);
			Boolean fileParsing = Boolean.parseBoolean(ZDBGlobalSettings.get("zr.can.use.file.parser.util", "true"));
			if(fileParsing){
				FileConversionUtil.getCSVFileFromJsonXml(req, "XML", xmlFileName, csvFileName, retColNames, allowedColumns, nodeDispNameMap, false, filePath);
			}else{
				JSONUtil.generateCSV(input, out, retColNames, allowedColumns,
						req, nodeDispNameMap, null, jsonObj);
			}
		} catch (Exception exp) {
			throw new ZDBException(ZDBImportErrorCodes.XML_PARSER_FAILED, new Object[]{prodName}, exp);
		}
		return csvFileName;
	}

	/**
	 * This method converts xml to jsonObj and returns,
	 * <br>will return empty JSONObject if XML doesnot contain any tags or child nodes
	 * @param inputFile
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getJSONObjFromXMLFile(File inputFile)throws Exception
	{
		//Reading XML File String Contents
		BufferedReader br = new BufferedReader(new FileReader(inputFile));
		// Lines are joined without any separator, so text split across lines runs together: an
		// element whose text is x, a line break and y reads as xy. The file is read with the
		// platform default charset.
		StringBuilder sb = new StringBuilder();
		String str = br.readLine();
		while(str != null)
		{
			sb.append(str);
			str = br.readLine();
		}
		br.close();
		String xmlString = sb.toString().trim();
		return XML.toJSONObject(xmlString);
	}

	/**
	 * Returns csv,xml,json file extension
	 * @param request
	 * @return
	 */
	public static String getFileSubTypeFromReq(ZDBRequest request)
	{
		// The ZDBFILESUBTYPE attribute wins over the parameter of the same name.
		String fileType = (String)request.getAttribute("ZDBFILESUBTYPE");
		if(fileType == null)
		{
			fileType = request.getParameter("ZDBFILESUBTYPE");
		}
		return fileType;
	}



	/**
	 * Chooses the commons-net client from ISFTPS, ISIMPLICIT and import.ftp.useProxy. FTPS through
	 * a proxy uses FTPSHTTPClient, direct FTPS uses FTPSClient, and plain FTP uses FTPHTTPClient
	 * or FTPClient. For FTPS the per-user switch import.ftp.ssl.trustAll picks the constructor
	 * without SSLContext.getDefault(), plus initContext on the proxy client. ZUID must be a Long
	 * in the map.
	 */
	public static FTPClient getFTPClient(HashMap properties) throws Exception {
		FTPClient client = null;
		boolean isFTPS = (Boolean) properties.get("ISFTPS");
		boolean isImplicit = (Boolean) properties.get("ISIMPLICIT");
		boolean useProxy = Boolean.parseBoolean(ZDBGlobalSettings.get("import.ftp.useProxy", "false"));
		String proxy= null;
		int proxyPort = 0;
		String proxyUser = null;
		String proxyPassword = null;
		long zuid = (Long) properties.get("ZUID");
		if(useProxy) {
			proxy = ConnectorUtil.ProxySettings.getHost();
			proxyPort = ConnectorUtil.ProxySettings.getPort();
			proxyUser = ConnectorUtil.ProxySettings.getUsername();
			proxyPassword = ConnectorUtil.ProxySettings.getPassword();
		}
		if(isFTPS) {
			boolean sslTrustAll = ZDBGlobalSettings.isNewImplmn(zuid, "import.ftp.ssl.trustAll");
			if(useProxy) {
				if(!sslTrustAll) {
					client = new FTPSHTTPClient(proxy, proxyPort, proxyUser, proxyPassword, isImplicit, SSLContext.getDefault());
				} else {
					client = new FTPSHTTPClient(proxy, proxyPort, proxyUser, proxyPassword, isImplicit);
					((FTPSHTTPClient) client).initContext();
				}
			} else {
				if(sslTrustAll) {
					client = new FTPSClient(isImplicit);
				} else {
					client = new FTPSClient(isImplicit,SSLContext.getDefault());
				}
			}
		} else {
			if(useProxy) {
				client = new FTPHTTPClient(proxy, proxyPort, proxyUser, proxyPassword);
			} else {
				client = new FTPClient();
			}
		}
		return client;
	}

	private static String getDecryptedPassword(String encryptedPassword) throws Exception {
		return EARUtil.decrypt(encryptedPassword);
	}

	/**
	 * Same choice without the per-user switch: secure clients always use SSLContext.getDefault().
	 */
	public static FTPClient getFTPClient(boolean isSecure, boolean isImplicit, boolean useProxy, String proxy, int proxyPort, String proxyUser, String proxyPassword) throws Exception {
		FTPClient client = null;
		if(isSecure) {
			if(useProxy) {
				client = new FTPSHTTPClient(proxy, proxyPort, proxyUser, proxyPassword, isImplicit, SSLContext.getDefault());
			} else {
				client =  new FTPSClient(isImplicit, SSLContext.getDefault());
			}
		} else {
			if(useProxy) {
				client = new FTPHTTPClient(proxy, proxyPort, proxyUser, proxyPassword);
			} else {
				client = new FTPClient();
			}
		}
		return client;
	}

	public static FTPClient getFTPClient(boolean isImplicit,boolean useProxy, String proxy, int proxyPort, String proxyUser, String proxyPassword, SSLContext sslContext) throws Exception {
		// Always a secure client using the given context, the proxy variant when useProxy is true.
		return useProxy ? new FTPSHTTPClient(proxy, proxyPort, proxyUser, proxyPassword, isImplicit, sslContext) : new FTPSClient(isImplicit, sslContext);
	}

	public static boolean useFTPClient(HashMap properties) {
		String ftpProtocol = (String) properties.get("FTPPROTOCOL");
		// Anything other than sftp or scp, ftps and ftpes included, uses commons-net; a null
		// protocol throws NullPointerException.
		return (!ftpProtocol.equals("sftp") && !ftpProtocol.equals("scp"));
	}

	/**
	 * Builds the property map that getFTPClient, getFTPFile and getSFTPFile read. Scheduled or
	 * refetch runs take host, path, protocol and port from attributes, with FTPPORT required to be
	 * a Long. Username and password parameters override the stored ones and are written back.
	 * Interactive runs read parameters, with the port defaulting to 21. Any read failure becomes
	 * UNABLE_TO_IMPORT, and the path is always URL-decoded.
	 */
	public static HashMap getProperties(ZDBRequest request,boolean isFromScheduleOrRefetch) throws Exception {
		String path = "";
		String server = "";
		String user = "";
		String pass = "";
		String url = "";
		String ftpProtocol = "";
		boolean isImplicit = false;
		boolean isFTPS = false;
		int port = 21;
		String sftpAuthType=null,addsshKey=null;
		// SSHFINGERPRINT always comes from the request parameter, in both modes.
		String acceptedFingerprint=request.getParam("SSHFINGERPRINT");
		HashMap properties = new HashMap();
		if(isFromScheduleOrRefetch){
			try {
				server = request.getAttribute("FTPHOST").toString();
				path =request.getAttribute("FTPPATH").toString();
				path = URLDecoder.decode(path, "UTF-8");
				ftpProtocol = (String) request.getAttribute("FTPPROTOCOL");
				boolean[] isFTPSisImplicit = ZDBImportUtil.getFTPSSLMODE(ftpProtocol);
				isFTPS = isFTPSisImplicit[0];
				isImplicit = isFTPSisImplicit[1];
				port = ((Long) request.getAttribute("FTPPORT")).intValue();
				if(ftpProtocol.equals("sftp")){
					sftpAuthType = (String) (request.getAttribute("SFTPAUTHTYPE") != null ? request.getAttribute("SFTPAUTHTYPE") : "PASSWORD");
					addsshKey = request.getParam("ADDSSHKEY");
				}else{
					// sftp without a stated type defaults to PASSWORD; every other protocol, scp
					// included, gets NONE.
					sftpAuthType = "NONE";
				}
				user = request.getAttribute("FTPUSERNAME") != null ? request.getAttribute("FTPUSERNAME").toString() : null;
				pass =  request.getAttribute("FTPPASSWORD") != null ? request.getAttribute("FTPPASSWORD").toString() :"";
				if(request.getParam("FTPUSERNAME") != null){
					user = request.getParam("FTPUSERNAME");
					request.setAttribute("FTPUSERNAME", user);
				}
				if(request.getParam("FTPPASSWORD") != null){
					pass = request.getParam("FTPPASSWORD");
					request.setAttribute("FTPPASSWORD", pass);
				}
			}catch(Exception e1) {
				throw new ZDBException(ZDBImportErrorCodes.UNABLE_TO_IMPORT, null, e1, e1.getMessage(), url);
			}
		}else{
			try {
				path = (request.getParam("FTPPATH") != null ? request.getParam("FTPPATH") : "");
				path = URLDecoder.decode(path, "UTF-8");
				server = (request.getParam("FTPHOST") != null ? request.getParam("FTPHOST") : "");
				port = Integer.parseInt(request.getParam("FTPPORT") != null ? request.getParam("FTPPORT") : "21");
				ftpProtocol = request.getParam("FTPPROTOCOL");
				boolean[] isFTPSisImplicit = ZDBImportUtil.getFTPSSLMODE(ftpProtocol);
				isFTPS = isFTPSisImplicit[0];
				isImplicit = isFTPSisImplicit[1];
				user = request.getParam("FTPUSERNAME") != null ? request.getParam("FTPUSERNAME") : null;
				pass = request.getParam("FTPPASSWORD") !=null ? request.getParam("FTPPASSWORD") : "";
				if(ftpProtocol.equals("sftp")){
					sftpAuthType = (request.getParam("SFTPAUTHTYPE") != null ? request.getParam("SFTPAUTHTYPE") : "PASSWORD");
					addsshKey = request.getParam("ADDSSHKEY");
					acceptedFingerprint = request.getParam("SSHFINGERPRINT");
				}else{
					sftpAuthType = "NONE";
				}
			} catch(Exception e) {
				throw new ZDBException(ZDBImportErrorCodes.UNABLE_TO_IMPORT, null, e, e.getMessage(), url);
			}
		}
		String ftpProtocolPrefix = ftpProtocol;
		if(ftpProtocolPrefix.equals("ftpes")) {
			ftpProtocolPrefix = "ftps";
		}
		String seperator = "";
		if(!path.startsWith("/")) {
			seperator += "/";
		}
		url = ftpProtocolPrefix+"://" + server +":"+  port + seperator + path;
		properties.put("ZUID", request.getZUID());
		properties.put("FTPPATH", path);
		properties.put("FTPHOST", server);
		properties.put("FTPPORT", port);
		properties.put("FTPUSERNAME", user);
		properties.put("FTPPASSWORD", pass);
		properties.put("ISIMPLICIT", isImplicit);
		properties.put("ISFTPS", isFTPS);
		properties.put("URL", url);
		properties.put("FTPPROTOCOL", ftpProtocol);
		properties.put("ISFTP",true);
		properties.put("SFTPAUTHTYPE",sftpAuthType);
		properties.put("ADDSSHKEY",addsshKey);
		properties.put("SSHFINGERPRINT", acceptedFingerprint);
		return properties;
	}

	/**
	 * Copies the connection properties onto the request and marks it as FTP and authenticated.
	 * FTPPORT must be held as a String in properties, because it is cast and parsed here.
	 */
	public static void setFTPProperties(ZDBRequest request,HashMap properties){
		String ftpProtocol = properties.get("FTPPROTOCOL") != null ? (String) properties.get("FTPPROTOCOL") : null;
		request.setAttribute("ISFTP",true);
		request.setAttribute("ISAUTHENTICATED",true);
		request.setAttribute("FTPPROTOCOL",ftpProtocol);
		request.setAttribute("FTPHOST",properties.get("FTPHOST"));
		request.setAttribute("FTPPORT",Integer.parseInt((String)properties.get("FTPPORT")));
		request.setAttribute("FTPPATH",properties.get("FTPPATH"));
		request.setAttribute("SFTPAUTHTYPE",properties.get("SFTPAUTHTYPE"));
		request.setAttribute("FTPUSERNAME",properties.get("FTPUSERNAME"));
		request.setAttribute("FTPPASSWORD",properties.get("FTPPASSWORD"));
	}
	public static void setProperties(ZDBRequest request,HashMap properties){
		// Only URL and SFTPAUTHTYPE are copied; the credentials stay in the map.
		request.setAttribute("URL",properties.get("URL"));
		request.setAttribute("SFTPAUTHTYPE",properties.get("SFTPAUTHTYPE"));
	}
	
	/**
	 * Downloads one file over FTP or FTPS into memory and stores it, returning the stored name.
	 * When CHECKFORFILE is set and the file exists, it returns an empty string instead. The order
	 * is: private-address check, connect, passive mode, login, binary type, optional EPSV, change
	 * directory, protected data channel for FTPS, size check, retrieve. The client is disconnected
	 * in every case.
	 */
	public static String getFTPFile(ZDBRequest request, boolean isPermanStore, Long objId, String fileType, String fileNamePrefix, boolean isFromScheduleOrRefetch, FTPClient ftpClient, HashMap properties) throws Exception
	{
		Long zuId = request.getZUID();

		String path = (String) properties.get("FTPPATH");
		String server = (String) properties.get("FTPHOST");
		String user = (String) properties.get("FTPUSERNAME");
		String pass = (String) properties.get("FTPPASSWORD");
		String url = (String) properties.get("URL");
		boolean isFTPS = (Boolean) properties.get("ISFTPS");

		boolean loggedin = false;
		boolean checkForFile = request.getAttribute("CHECKFORFILE") != null ? (Boolean)request.getAttribute("CHECKFORFILE") : false ;
		File storedFile = null;
		int port = (int)properties.get("FTPPORT");
		OutputStream ftpFileStream = null;
		
		// FTPPATH is split at its last /, so /in/data.csv gives the directory /in/ and the file
		// data.csv. A bare data.csv gives an empty directory, which becomes ".".
		int fileIndex = path.lastIndexOf("/");
		String filename = path.substring(fileIndex+1);
		path = path.substring(0, fileIndex+1);
		
		if (path.equals("") || path.equals(" "))
		{
			path = ".";
		}
		
		if(objId != null && zuId.equals(-2L))
		{
			zuId = getCustomerZuId(objId);
		}

		ZDBDomainMap dm = request.getDomainMap();

		try
		{
			checkPrivateIPAndThrowException(server);
			// URLCONNTIMEOUT, in milliseconds, serves as connect, socket and data timeout alike.
			int urlTimeOut = Integer.parseInt(ZDBUserProps.getUserProp("URLCONNTIMEOUT", request, ZDBGlobalSettings.get("web.url.read.time")));
			ftpClient.setConnectTimeout(urlTimeOut);
			ImportStatus.updateImportProgress(request, I18NAPI.g(request,"zrpt.importutil.importstatus.Connecting"), false);
			ftpClient.connect(server, port);
			ftpClient.setSoTimeout(urlTimeOut);
			ftpClient.setDataTimeout(urlTimeOut);
			// In passive mode the server opens the data port, so only outbound connections are
			// needed from this side.
			ftpClient.enterLocalPassiveMode();
			// Sends keep-alive commands on the control connection every 300 seconds during long
			// transfers.
			ftpClient.setControlKeepAliveTimeout(300);

			// Scheduled or refetch runs with no stored username fail as UNAUTHORIZED_ACCESS before
			// any login is tried.
			if(user == null && isFromScheduleOrRefetch)
			{
				throw new ZDBException(UNAUTHORIZED_ACCESS, new Object[]{null}, null, url);
			}
			loggedin = ftpClient.login(user, pass);
			if(!loggedin)
			{
				String msg = ftpClient.getReplyString();
				int code = ftpClient.getReplyCode();
				throw new ZDBException(FTP_LOGIN_ERROR, null, new Exception(msg), url);
			}

			ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
			
			if (canUseFTPExtendedPassiveMode(request))
			{
				logger.log(Level.INFO, "Using FTP extended passive mode.");
				ftpClient.setUseEPSVwithIPv4(true);
			}
			
			boolean dirchange = ftpClient.changeWorkingDirectory(path);
			if(!dirchange)
			{
				String msg = ftpClient.getReplyString();
				int code = ftpClient.getReplyCode();
				// FTP reply 550 maps to UNABLE_TO_GET_FILE; other refusals become UNABLE_TO_IMPORT
				// with the server's reply text.
				if(code == 550)
				{
					throw new ZDBException(UNABLE_TO_GET_FILE, null, new Exception(msg), url);
				}
				throw new ZDBException(UNABLE_TO_IMPORT, null, new Exception(msg), url);
			}

			// PBSZ 0 and PROT P switch the data channel to protected mode, and must be sent before
			// the transfer.
			if(isFTPS)
			{
				((FTPSClient)ftpClient).execPBSZ(0);
				((FTPSClient)ftpClient).execPROT("P");
			}

			// The whole file is buffered in a commons-io ByteArrayOutputStream. getConvertedStream
			// later makes binary formats an input stream, while text stays an output stream for
			// writeOutputStream.
			ftpFileStream = new ByteArrayOutputStream();
			// checkForFTPFile sets TotalDataSize and enforces the size limit before any download.
			boolean fileExists = checkForFTPFile(ftpClient, filename, zuId, dm.getSupportMailId(request), request);
			
			if(checkForFile)
			{
				if(fileExists)
				{
					return "";
				}
				else
				{
					String msg = ftpClient.getReplyString();
					throw new ZDBException(UNABLE_TO_GET_FILE, null, new Exception(msg), url);
				}
			}
			// The buffer is wrapped for progress only when ShowImpProgress is set.
			boolean done = ftpClient.retrieveFile(filename, getCountingOutputStream((ByteArrayOutputStream)ftpFileStream, request));
			if(!done)
			{
				int code = ftpClient.getReplyCode();
				String msg = ftpClient.getReplyString();
				if(code == 550)
				{
					throw new ZDBException(UNABLE_TO_GET_FILE, null, new Exception(msg), url);
				}
				throw new Exception(msg);
			}
			
			// The suffix in fileType decides whether the bytes are stored raw or re-encoded as
			// text; url is used only for zip detection.
			storedFile = getFileName(getConvertedStream(ftpFileStream, url, fileType), url, fileNamePrefix, fileType, isPermanStore, zuId, dm.getSupportMailId(request), null);

			checkTempFileValidation(storedFile, zuId, true, url, dm.getSupportMailId(request));
			// Logout happens only after a successful store; the finally block still disconnects
			// after any failure.
			ftpClient.logout();

			return storedFile.getName();
		}
		catch(SSLException ssle)
		{
			// SSL, unknown host, refused connection and timeouts map to their own codes; other
			// failures that are not ZDBExceptions are logged and become UNABLE_TO_IMPORT.
			throw new ZDBException(FTP_SSL_ERROR, null, ssle, url);
		}
		catch(UnknownHostException uke)
		{
			throw new ZDBException(FTP_COMMUNICATION_FAILURE_UNKNOWNHOST, null, uke, url);
		}
		catch(ConnectException ce)
		{
			throw new ZDBException(UNABLE_TO_CONNECT_TO_PORT, null, ce, url);
		}
		catch (SocketTimeoutException e) 
		{
			throw new ZDBException(URL_CONNECTION_TIMEOUT, null, e, url);
		} 
		catch(ZDBException ze)
		{
			throw ze;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Stack Trace : ", e);
			throw new ZDBException(UNABLE_TO_IMPORT, null, e, url);
		}
		finally
		{
			try
			{
				if(ftpFileStream != null)
				{
					ftpFileStream.close();
				}
				if (ftpClient.isConnected())
				{
					ftpClient.disconnect();
				}
			}
			catch (IOException ioe)
			{
			}
		}
	}
	
	/**
	 * Reads ftp.use.epsv for the view owner or the requester, with the global value as the
	 * default. Any error means false, and parseBoolean gives true only for true in any case.
	 */
	private static boolean canUseFTPExtendedPassiveMode(ZDBRequest req)
	{
		boolean canuseEPSV = false;
		try
		{
			if(req.getAttribute("ZDB_VIEW_OWNER_ZU_ID") != null)
			{
				try
				{
					Long zuid = (Long)req.getAttribute("ZDB_VIEW_OWNER_ZU_ID");
					canuseEPSV = Boolean.parseBoolean(ZDBUserProps.getUserProp("ftp.use.epsv", req, ZDBGlobalSettings.get("ftp.use.epsv"), zuid));
				}
				catch(ClassCastException e)
				{
					canuseEPSV = Boolean.parseBoolean(ZDBUserProps.getUserProp("ftp.use.epsv", req, ZDBGlobalSettings.get("ftp.use.epsv")));
				}
			}
			else
			{
				canuseEPSV = Boolean.parseBoolean(ZDBUserProps.getUserProp("ftp.use.epsv", req, ZDBGlobalSettings.get("ftp.use.epsv")));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception occurred while checking whether epsv mode canbe use", e);
			canuseEPSV = false;
		}
		return canuseEPSV;
	}
	
	
	/**
	 * Downloads one file over SFTP with JSch and stores it, with the same path split, owner swap
	 * and CHECKFORFILE rule as getFTPFile. KEY auth uses the private key from getSSHPrivateKeyLoc
	 * and its decrypted pass phrase; otherwise the stored password is set. Host key checking and
	 * an optional HTTP proxy are set before connecting. After a host-key failure this continues
	 * with the session that checkAndThrowHostKeyError puts in SFTPSESSION.
	 */
	private static String getSFTPFile(ZDBRequest request, boolean isPermanStore, Long objId, String fileType, String fileNamePrefix, boolean isFromScheduleOrRefetch, HashMap properties) throws Exception
	{
		JSch jsch = new JSch();

		Long zuId = request.getZUID();

		String path = (String) properties.get("FTPPATH");
		String server = (String) properties.get("FTPHOST");
		String user = (String) properties.get("FTPUSERNAME");
		String pass = (String) properties.get("FTPPASSWORD");
		String url = (String) properties.get("URL");

		boolean checkForFile = request.getAttribute("CHECKFORFILE") != null ? (Boolean)request.getAttribute("CHECKFORFILE") : false ;
		String sftpAuthType = (String) properties.get("SFTPAUTHTYPE");

		File storedFile = null;
		int port = (int)properties.get("FTPPORT");
		InputStream is = null;
		
		int fileIndex = path.lastIndexOf("/");
		String filename = path.substring(fileIndex+1);
		path = path.substring(0, fileIndex+1);
		
		if (path.equals("") || path.equals(" "))
		{
			path = ".";
		}
		
		if(objId != null && zuId.equals(-2L))
		{
			zuId = getCustomerZuId(objId);
		}

		ZDBDomainMap dm = request.getDomainMap();
		Session session = null;
		Channel channel = null;
		ChannelSftp channelSftp = null;

		try
		{
			checkPrivateIPAndThrowException(server);
			if(user == null && isFromScheduleOrRefetch)
			{
				throw new ZDBException(UNAUTHORIZED_ACCESS, new Object[]{null}, null, url);
			}
			
			if(sftpAuthType.equalsIgnoreCase("KEY"))
			{
				String keyLoc = getSSHPrivateKeyLoc();
				jsch.addIdentity(keyLoc, getPassPhrase());
				session = jsch.getSession(user, server, port);
			}
			else
			{
				session = jsch.getSession(user, server, port);
				session.setPassword(pass);
			}
			checkAndSetHostKeyCheck(jsch, session);
			checkAndSetProxy(session);
			
			try
			{
				int urlTimeOut = Integer.parseInt(ZDBUserProps.getUserProp("URLCONNTIMEOUT", request, ZDBGlobalSettings.get("web.url.read.time")));
				session.setTimeout(urlTimeOut);

				jsch.getHostKeyRepository();

				ImportStatus.updateImportProgress(request, I18NAPI.g(request,"zrpt.importutil.importstatus.Connecting"), false);

				session.connect();
				session.setServerAliveInterval(urlTimeOut);
			}
			catch(JSchException jschEx)
			{
				// Unknown host and refused connection are recognized from the exact class of the
				// JSchException's cause; anything else goes to the host-key handler.
				Throwable e = (Exception) jschEx.getCause();
				if(e != null && e.getClass() == UnknownHostException.class)
				{
					throw new ZDBException(FTP_COMMUNICATION_FAILURE_UNKNOWNHOST, null, e, e.getMessage(), url);
				}
				else if(e != null && e.getClass() == ConnectException.class)
				{
					throw new ZDBException(UNABLE_TO_CONNECT_TO_PORT, null, e, e.getMessage(), url);
				}
				checkAndThrowHostKeyError(jsch, session, jschEx, properties, request);
				// The handler either throws or leaves a newly connected session in properties,
				// which replaces the failed one here.
				session = (Session) properties.get("SFTPSESSION");
			}
			channel = session.openChannel("sftp");
			channel.connect();
			channelSftp = (ChannelSftp) channel;
			// cd and then lstat. A missing file throws SftpException, which is mapped below, while
			// a directory counts as not found.
			channelSftp.cd(path);

			boolean fileExists = checkForSFTPFile(channelSftp, filename, zuId, dm.getSupportMailId(request), request);
			
			if(checkForFile)
			{
				if(fileExists)
				{
					return "";
				}
				else
				{
					throw new ZDBException(UNABLE_TO_GET_FILE, null, null, url);
				}
			}
			
			is = channelSftp.get(filename);
			is = checkAndGetCountingStream(is, request);
			
			storedFile = getFileName(is, url, fileNamePrefix, fileType, isPermanStore, zuId, dm.getSupportMailId(request), null);
			checkTempFileValidation(storedFile, zuId, true, url, dm.getSupportMailId(request));

			return storedFile.getName();
		}
		catch(SftpException sftpe)
		{
			// Permission denied and no such file both become UNABLE_TO_GET_FILE; other SFTP errors
			// become UNABLE_TO_IMPORT.
			if(sftpe.id == ChannelSftp.SSH_FX_PERMISSION_DENIED || sftpe.id == ChannelSftp.SSH_FX_NO_SUCH_FILE)
			{
				throw new ZDBException(UNABLE_TO_GET_FILE, null, sftpe, sftpe.getMessage(), url);
			}
			throw new ZDBException(UNABLE_TO_IMPORT, null, sftpe, sftpe.getMessage(), url);
		}
		catch(ZDBException ze)
		{
			throw ze;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Stack Trace : ", e);
			throw new ZDBException(UNABLE_TO_IMPORT, null, e, e.getMessage(), url);
		}
		finally
		{
			if(is != null)
			{
				is.close();
			}
			if(channelSftp != null)
			{
				channelSftp.exit();
			}
			if(session != null && session.isConnected())
			{
				session.disconnect();
			}
			
			if(channelSftp != null && channelSftp.isConnected())
			{
				channelSftp.disconnect();
			}
		}
    }
	
	/**
	 * Handles a failed connect when known-host checking is on, that is when ssh.knownHostsCheck is
	 * not NO. It looks up the server key in the SSHKnownHostsUtil repository. If the key is
	 * unknown or changed and checkToAdd allows it, the key is added, and REPLACE removes the old
	 * one first. A fresh session is then connected and stored as SFTPSESSION. A stored
	 * SSHFINGERPRINT that differs from the server's aborts the add with an exception. Otherwise
	 * SSH_UNKNOWN_HOSTKEY carries the key fields for the user to accept, and every other case
	 * throws.
	 */
	private static void checkAndThrowHostKeyError(JSch jsch, Session session, JSchException jschEx, HashMap properties, ZDBRequest req) throws Exception
	{
		HostKey hk = session.getHostKey();
		String addsshKey = (String) properties.get("ADDSSHKEY");
		String server = (String) properties.get("FTPHOST");
		String user = (String) properties.get("FTPUSERNAME");
		String pass = (String) properties.get("FTPPASSWORD");
		String sftpAuthType = (String) properties.get("SFTPAUTHTYPE");
		int port = (int)properties.get("FTPPORT");

		if(hk != null && (!getKnownHostCheck(properties).equals("NO")))
		{
			String host = hk.getHost();
			String key = hk.getKey();
			SSHKnownHostsUtil repo = (SSHKnownHostsUtil) jsch.getHostKeyRepository(); 
			int checkResult = repo.check(host, key);
			if(checkResult == HostKeyRepository.NOT_INCLUDED || checkResult == HostKeyRepository.CHANGED)
			{
				if(checkToAdd(addsshKey, checkResult))
				{
					try
					{
						String acceptedSSHFingerPrint = (String) properties.get("SSHFINGERPRINT");
						if(acceptedSSHFingerPrint != null && !hk.getFingerPrint(jsch).equals(acceptedSSHFingerPrint))
						{
							Object[] valsToReplace = new Object[2];
							valsToReplace[0] = hk.getHost();
							valsToReplace[1] = acceptedSSHFingerPrint;
							throw new ZDBException(SSH_ACCEPTED_KEY_CHANGED, valsToReplace, null, jschEx.getMessage(), hk.getFingerPrint(jsch));
						}
						if("REPLACE".equalsIgnoreCase(addsshKey))
						{
							repo.remove(hk.getHost(), hk.getType());
							repo.add(hk, jsch);
						}
						else
						{
							repo.add(hk, jsch);
						}
						session = closeSessionAndOpenNew(session, jsch, user, server, port, pass, sftpAuthType);
						session.connect();
						properties.put("SFTPSESSION", session);
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE, "Stack Trace : ", e);
						throw new ZDBException(UNABLE_TO_IMPORT, null, e, e.getMessage());
					}
				}
				else
				{
					Object[] valsToReplace = SSHKnownHostsUtil.getHostKeyFields(hk, jsch);
					throw new ZDBException(SSH_UNKNOWN_HOSTKEY, new Object[]{valsToReplace[0], valsToReplace[1], ZDBDomainAPI.getProductName(req)}, jschEx, jschEx.getMessage(), hk.getFingerPrint(jsch));
				}
			}
			else if(checkResult == -1)
			{
				throw new ZDBException(LocalDatabaseErrorCodes.INTERNAL_SFTP_FAIL, null, jschEx, jschEx.getMessage());
			}
			else
			{
				logger.log(Level.SEVERE, "Stack Trace : ", jschEx);
				throw new ZDBException(UNABLE_TO_IMPORT, null, jschEx, jschEx.getMessage());
			}
		}
		else
		{
			logger.log(Level.SEVERE, "Stack Trace : ", jschEx);
			throw new ZDBException(UNABLE_TO_IMPORT, null, jschEx, jschEx.getMessage());
		}
	}
	
	private static String getKnownHostCheck(HashMap properties)
	{
		// Global ssh.knownHostsCheck, NO when unset.
		return ZDBGlobalSettings.get("ssh.knownHostsCheck","NO");
	}
	
	private static boolean checkToAdd(String addsshKey, int checkResult)
	{
		// Adding is allowed when the user sent ADDSSHKEY as ADD or REPLACE, or in ASK mode when
		// the host is not yet known. A changed key in ASK mode needs an explicit ADD or REPLACE.
		String knownHostsCheck = ZDBGlobalSettings.get("ssh.knownHostsCheck") != null ? ZDBGlobalSettings.get("ssh.knownHostsCheck"):"NO";
		return (addsshKey != null && (addsshKey.equals("ADD") || addsshKey.equals("REPLACE"))) || (knownHostsCheck.equals("ASK") && checkResult == HostKeyRepository.NOT_INCLUDED); 
	}
	
	private static void checkAndSetHostKeyCheck(JSch jsch, Session session) throws JSchException
	{
		// NO turns strict checking off. ASK and YES install SSHKnownHostsUtil as the repository
		// and set the matching StrictHostKeyChecking value. Any other value changes nothing. This
		// must run before connect.
		String knownHostsCheck = ZDBGlobalSettings.get("ssh.knownHostsCheck","NO");
		switch(knownHostsCheck)
		{
			case "NO" :
				session.setConfig("StrictHostKeyChecking","no");
				break;
			case "ASK" :
				jsch.setHostKeyRepository(new SSHKnownHostsUtil());
				session.setConfig("StrictHostKeyChecking","ask");
				break;
			case "YES" :
				jsch.setHostKeyRepository(new SSHKnownHostsUtil());
				session.setConfig("StrictHostKeyChecking","yes");
				break;
		}
	}
	
	private static String getPassPhrase() throws Exception
	{
		// Null when ssh.privateKey.passPhrase is unset, otherwise its decrypted value. Decryption
		// failures become INTERNAL_SFTP_FAIL.
		String passPhrase = null;
		try
		{
			if(ZDBGlobalSettings.get("ssh.privateKey.passPhrase") != null)
			{
				passPhrase = ZDBGlobalSettings.get("ssh.privateKey.passPhrase");
				passPhrase = getDecryptedPassword(passPhrase);
			}
		}
		catch(Exception e)
		{
			throw new ZDBException(INTERNAL_SFTP_FAIL, null, e);
		}
		return passPhrase;
	}
	
	private static String getSSHPrivateKeyLoc()
	{
		// The default key file is service.startPath/.sshproxy/sshproxy, which
		// ssh.privateKey.location replaces when set.
		String privateKeyLoc = AppResources.getProperty("service.startPath")+ File.separator + ".sshproxy" + File.separator + "sshproxy";
		if(ZDBGlobalSettings.get("ssh.privateKey.location")!= null)
		{
			privateKeyLoc = ZDBGlobalSettings.get("ssh.privateKey.location");
		}
		return privateKeyLoc;
	}
	
	private static void checkAndSetProxy(Session session) throws Exception
	{
		// With import.sftp.useProxy true, the session goes through the shared HTTP proxy from
		// ConnectorUtil with its credentials. This must be set before connect.
		boolean useProxy = Boolean.parseBoolean(ZDBGlobalSettings.get("import.sftp.useProxy", "false"));

		String proxy = null;
		int proxyPort = 0;
		String proxyUser = null;
		String proxyPassword = null;
		if(useProxy)
		{
			proxy = ConnectorUtil.ProxySettings.getHost();
			proxyPort = ConnectorUtil.ProxySettings.getPort();
			proxyUser = ConnectorUtil.ProxySettings.getUsername();
			proxyPassword = ConnectorUtil.ProxySettings.getPassword();
			
			ProxyHTTP proxyHttp = new ProxyHTTP(proxy, proxyPort);
			proxyHttp.setUserPasswd(proxyUser, proxyPassword);
			session.setProxy(proxyHttp);
		}
	}
	
	/**
	 * Disconnects the old session and returns a new, unconnected one with the same user, host,
	 * port, auth type and proxy. KEY auth adds the identity to jsch again, and the caller must
	 * connect the result.
	 */
	public static Session closeSessionAndOpenNew(Session session, JSch jsch, String user, String server, int port, String pass, String sftpAuthType) throws Exception
	{
		if(session != null && session.isConnected())
		{
			session.disconnect();
		}
		if(sftpAuthType.equalsIgnoreCase("KEY"))
		{
			jsch.addIdentity(getSSHPrivateKeyLoc(), getPassPhrase());
			session = jsch.getSession(user, server, port);
		}
		else
		{
			session = jsch.getSession(user, server, port);
			session.setPassword(pass);
		}
		checkAndSetProxy(session);
		return session;
	}
	/**
	 * Returns {isFTPS, isImplicit}: ftps gives {true, true}, ftpes gives {true, false}, and
	 * anything else, null included, gives {false, false}.
	 */
	public static boolean[] getFTPSSLMODE(String ftpProtocol)
	{
		boolean[] isFTPSisImplicit = new boolean[2];
		if("ftps".equals(ftpProtocol))
		{
			isFTPSisImplicit[0] = true;
			isFTPSisImplicit[1] = true;
		}
		else if("ftpes".equals(ftpProtocol))
		{
			isFTPSisImplicit[0] = true;
			isFTPSisImplicit[1] = false;
		}
		else
		{
			isFTPSisImplicit[0] = false;
			isFTPSisImplicit[1] = false;
		}
		return isFTPSisImplicit;
	}
	
	/**
	 * This method stores FTP details
	 * @param impFTPProps
	 * @throws Exception
	 */
	public static void storeFTPImportDetails(Object[] impFTPProps) throws Exception
	{
        // Host, port and path are stored encrypted. The port must be an Integer at index 2 and is
        // encrypted as its decimal text, so 21 is stored as the encryption of "21".
        SQLQueryAPI.executeUpdate("ZDBSetFTPImportProps", new Object[][]{
				{"OBJID", impFTPProps[0]},
				{"PROTOCOL", impFTPProps[3]},
				{"SSHAUTHENTICATIONTYPE", impFTPProps[5]},
				{"ENCRYPTED_HOSTNAME", EARUtil.encrypt((String)impFTPProps[1])},
				{"ENCRYPTED_PORT", EARUtil.encrypt((Integer)impFTPProps[2]+"")},
				{"ENCRYPTED_FILEPATH", EARUtil.encrypt((String)impFTPProps[4])},
		}, null, true);
	}
    public static void storeWebOAuthImportDetails(Object[] impOAuthProps) throws Exception
    {
        // Saves OAuth settings by position, from 0 (object id) through 15 (password). Client id
        // and secret, both tokens, username and password are encrypted. A null scope or expiry
        // becomes SQL NULL, and null grant and client auth types become 0. Entries 1, 2, 7 and 8
        // must be non-null.
        SQLQueryAPI.executeUpdate("ZDBSetOAuthImportProps", new Object[][]{
				{"OBJID", impOAuthProps[0]},
				{"ENCRYPTED_CLIENTID", EARUtil.encrypt(impOAuthProps[1].toString())},
				{"ENCRYPTED_CLIENTSECRET", EARUtil.encrypt(impOAuthProps[2].toString())},
				{"REQUESTTOKENURL", impOAuthProps[3]},
				{"AUTHORIZATIONURL", impOAuthProps[4]},
				{"ACCESSTOKENURL", impOAuthProps[5]},
				{"SCOPE", (impOAuthProps[6] == null ? TemplateAPI.NULL_OBJECT : impOAuthProps[6])},
				{"ENCRYPTED_ACCESSTOKEN", EARUtil.encrypt(impOAuthProps[7].toString())},
				{"ENCRYPTED_ACCESSTOKENSECRET", EARUtil.encrypt(impOAuthProps[8].toString())},
				{"EXPIRYTIME", (impOAuthProps[9] == null ? TemplateAPI.NULL_OBJECT : impOAuthProps[9])},
				{"HEADERPREFIX", impOAuthProps[10]},
				{"PARAMTYPE", impOAuthProps[11]},
				{"GRANTTYPE", impOAuthProps[12] != null ? impOAuthProps[12] : 0},
				{"CLIENTAUTHTYPE", impOAuthProps[13] != null ? impOAuthProps[13] : 0},
				{"ENCRYPTED_USERNAME", EARUtil.encrypt(impOAuthProps[14] != null ? impOAuthProps[14].toString() : "")},
				{"ENCRYPTED_PASSWORD", EARUtil.encrypt(impOAuthProps[15] != null ? impOAuthProps[15].toString() : "")}
		}, null, true);
    }
	
    public static void updateWebOAuthImportDetailsByWorkbookId(Object[] impOAuthProps, Long workbookId) throws Exception
    {
        // Same positional mapping as storeWebOAuthImportDetails, updating the rows of the
        // workbook; element 0 is not read.
        SQLQueryAPI.executeUpdate("ZAUpdateOAauthDetailsByWorkBookId", new Object[][]{
				{"WORKBOOKID", workbookId},
				{"ENCRYPTED_CLIENTID", EARUtil.encrypt(impOAuthProps[1].toString())},
				{"ENCRYPTED_CLIENTSECRET", EARUtil.encrypt(impOAuthProps[2].toString())},
				{"REQUESTTOKENURL", impOAuthProps[3]},
				{"AUTHORIZATIONURL", impOAuthProps[4]},
				{"ACCESSTOKENURL", impOAuthProps[5]},
				{"SCOPE", (impOAuthProps[6] == null ? TemplateAPI.NULL_OBJECT : impOAuthProps[6])},
				{"ENCRYPTED_ACCESSTOKEN", EARUtil.encrypt(impOAuthProps[7].toString())},
				{"ENCRYPTED_ACCESSTOKENSECRET", EARUtil.encrypt(impOAuthProps[8].toString())},
				{"EXPIRYTIME", (impOAuthProps[9] == null ? TemplateAPI.NULL_OBJECT : impOAuthProps[9])},
				{"HEADERPREFIX", impOAuthProps[10]},
				{"PARAMTYPE", impOAuthProps[11]},
				{"GRANTTYPE", impOAuthProps[12] != null ? impOAuthProps[12] : 0},
				{"CLIENTAUTHTYPE", impOAuthProps[13] != null ? impOAuthProps[13] : 0},
				{"ENCRYPTED_USERNAME", EARUtil.encrypt(impOAuthProps[14] != null ? impOAuthProps[14].toString() : "")},
				{"ENCRYPTED_PASSWORD", EARUtil.encrypt(impOAuthProps[15] != null ? impOAuthProps[15].toString() : "")}
		}, null, true);
    }

    public static void updateWebOAuthImportDetailsByAccessDBId(Object[] impOAuthProps, Long accessDBId) throws Exception
    {
        // Same positional mapping as storeWebOAuthImportDetails, keyed by accessDBId as
        // MSACCESSDBID; element 0 is not read.
        SQLQueryAPI.executeUpdate("ZAUpdateOAauthDetailsByAccessDBId", new Object[][]{
				{"MSACCESSDBID", accessDBId},
				{"ENCRYPTED_CLIENTID", EARUtil.encrypt(impOAuthProps[1].toString())},
				{"ENCRYPTED_CLIENTSECRET", EARUtil.encrypt(impOAuthProps[2].toString())},
				{"REQUESTTOKENURL", impOAuthProps[3]},
				{"AUTHORIZATIONURL", impOAuthProps[4]},
				{"ACCESSTOKENURL", impOAuthProps[5]},
				{"SCOPE", (impOAuthProps[6] == null ? TemplateAPI.NULL_OBJECT : impOAuthProps[6])},
				{"ENCRYPTED_ACCESSTOKEN", EARUtil.encrypt(impOAuthProps[7].toString())},
				{"ENCRYPTED_ACCESSTOKENSECRET", EARUtil.encrypt(impOAuthProps[8].toString())},
				{"EXPIRYTIME", (impOAuthProps[9] == null ? TemplateAPI.NULL_OBJECT : impOAuthProps[9])},
				{"HEADERPREFIX", impOAuthProps[10]},
				{"PARAMTYPE", impOAuthProps[11]},
				{"GRANTTYPE", impOAuthProps[12] != null ? impOAuthProps[12] : 0},
				{"CLIENTAUTHTYPE", impOAuthProps[13] != null ? impOAuthProps[13] : 0},
				{"ENCRYPTED_USERNAME", EARUtil.encrypt(impOAuthProps[14] != null ? impOAuthProps[14].toString() : "")},
				{"ENCRYPTED_PASSWORD", EARUtil.encrypt(impOAuthProps[15] != null ? impOAuthProps[15].toString() : "")}
		}, null, true);
    }
    
    public static void storeWebHawkImportDetails(Object[] impHawkProps) throws Exception
    {   
         // Stores the Hawk id and key encrypted, and the algorithm as given; entries 1 and 2 must
         // be non-null.
         SQLQueryAPI.executeUpdate("ZASetHawkImportProps", new Object[][]{
            {"OBJID", impHawkProps[0]},
            {"ENCRYPTED_HAWKID", EARUtil.encrypt(impHawkProps[1].toString())},
            {"ENCRYPTED_HAWKKEY", EARUtil.encrypt(impHawkProps[2].toString())},
            {"ALGORITHM", impHawkProps[3]},
         }, null, true);
    }
    
    public static void storeWebAWSImportDetails(Object[] impAWSProps) throws Exception
    {   
        // Keyed by S3CONNECTIONID. The access key, secret key and session token are encrypted, so
        // entry 4 must be non-null. A null entry 5 stores IS_FROM_WEB as false.
        SQLQueryAPI.executeUpdate("ZASetAWSImportProps", new Object[][]{
           {"S3CONNECTIONID", impAWSProps[0]},
           {"ENCRYPTED_ACCESSKEY", EARUtil.encrypt(impAWSProps[1].toString())},
           {"ENCRYPTED_SECRETKEY", EARUtil.encrypt(impAWSProps[2].toString())},
           {"AWS_REGION", impAWSProps[3]},
           {"ENCRYPTED_SESSIONTOKEN",EARUtil.encrypt(impAWSProps[4].toString())},
           {"IS_FROM_WEB",impAWSProps[5] == null ? false : impAWSProps[5]},
        }, null, true);
   }
	
    public static Object getConvertedStream(OutputStream sourceStream, String fileName, String fileSuffix) {
        Object resultStream = sourceStream;
        // Binary formats and zip names get the buffered bytes as a ByteArrayInputStream, so
        // saveToFile copies them raw. Text keeps the output stream, which saveToFile sends to
        // writeOutputStream. sourceStream must be the commons-io ByteArrayOutputStream.
        if (fileSuffix.equalsIgnoreCase("XLS") || fileSuffix.equalsIgnoreCase("XLSX") || fileSuffix.equalsIgnoreCase("ACCDB") || fileSuffix.equalsIgnoreCase("MDB") || ZipImportUtil.isZipFile(fileName) || fileSuffix.equalsIgnoreCase("sas7bdat") || fileSuffix.equalsIgnoreCase("sav") || fileSuffix.equalsIgnoreCase("rdata")) {
            byte[] intermediate = ((ByteArrayOutputStream) sourceStream).toByteArray();
            resultStream = new ByteArrayInputStream(intermediate);
        }
        return resultStream;
    }
	
	 static boolean checkForFTPFile(FTPClient ftpClient, String filename, Long zuId, String supMailId, ZDBRequest request) throws IOException
		{
			Boolean fileExists = false;
			// A non-empty listing means the file exists; only its first entry's size is used.
			FTPFile[] ftpFile = ftpClient.listFiles(filename);
			if(ftpFile != null && ftpFile.length > 0)
			{
				fileExists = true;
				long size = ftpFile[0].getSize();
				long maxSize = getImpFileSizeForUser(zuId);
				// TotalDataSize is recorded before the limit check. With a 10,490,760-byte limit,
				// a 20 MB file fails and the message shows 10 MB.
				request.setAttribute("TotalDataSize",size);
				if (size > maxSize)
				{
					long sizeMB = maxSize/1048576;
					throw new ZDBException(ZDBImportErrorCodes.FILE_EXCEEDS_SIZE_WEB, new Object[]{supMailId, sizeMB}, null, null, null);
				}				
				
			}
			
			return fileExists;
		}
	 
	 static boolean checkForSFTPFile(ChannelSftp channelSftp, String filename, Long zuId, String supMailId, ZDBRequest request) throws Exception
	    {
	        // lstat of a missing path throws SftpException instead of returning null; a directory
	        // returns false.
	        SftpATTRS fileAttrs = channelSftp.lstat(filename);
	        if(fileAttrs != null && !fileAttrs.isDir())
	        {
	            long size = fileAttrs.getSize();
	            long maxSize = getImpFileSizeForUser(zuId);
	            if (size > maxSize){
	                long sizeMB = maxSize/1048576;
	                throw new ZDBException(ZDBImportErrorCodes.FILE_EXCEEDS_SIZE_WEB, new Object[]{supMailId, sizeMB}, null, null, null);
	            }
	            request.setAttribute("TotalDataSize",size);
	            return true;
	        }
	        return false;

	    }
	 
	 
	 /**
	  * In-memory counterpart of writeInputStream for the FTP buffer. It makes the same two zip
	  * checks on the first four bytes, then picks the encoding from a BOM and rewrites each line
	  * as UTF-8 with \n endings. The buffer must be the commons-io ByteArrayOutputStream, and it
	  * is closed at the end.
	  */
	 public static void writeOutputStream(OutputStream is,File fileObj) throws IOException
	    {
	        BufferedReader reader=null;
	        BufferedWriter writer=null;
	        try
	        {
	            StringBuffer fileEncoding = new StringBuffer();
	            byte[] fileContent=((ByteArrayOutputStream)is).toByteArray();
	            long length=fileContent.length;
	            byte[] bomByte=new byte[4];
	            int bomLen = fileContent.length > 4 ? 4 : fileContent.length;
	            for (int i=0;i<bomLen;++i) {
	                bomByte[i] = fileContent[i];
	            }
                    // empty zip archive (end-of-central-directory signature only)
                    if((bomByte[0] == 0x50) && (bomByte[1] == 0x4B) && (bomByte[2] == 0x05) && (bomByte[3] == 0x06))
                    {
                        throw new ZDBException(ZDBImportErrorCodes.FILE_EMPTY,null,null);
                    }
                    // zip archive: extract the first entry as is
                    else if((bomByte[0] == 0x50) && (bomByte[1] == 0x4B) && (bomByte[2] == 0x03) && (bomByte[3] == 0x04))
	            {
	                ZipInputStream zipFileIS = null;
                        // The first entry is read from the full buffer, not from after the peeked
                        // bytes.
                        ByteArrayInputStream bis=new ByteArrayInputStream(fileContent);
	                zipFileIS = new ZipInputStream(bis);
	                ZipEntry entry;
	                if ((entry = zipFileIS.getNextEntry()) != null)
	                {
	                    BufferedOutputStream bos = null;
	                    try
	                    {
	                        final byte[] buffer = new byte[1024];
	                        int size;
	                        bos = new BufferedOutputStream(new FileOutputStream(fileObj), buffer.length);
	                        while ((size = zipFileIS.read(buffer)) != -1)
	                        {
	                            bos.write(buffer, 0, size);
	                        }

	                    }
                        finally
                        {
                            if (bis != null) {
                                try {
                                    bis.close();
                                } catch (Exception e) {
                                    logger.log(Level.SEVERE, "Stack Trace : ", e);
                                }
                            }

                            if (bos != null) {
                                try {
                                    bos.close();
                                } catch (Exception e) {
                                    logger.log(Level.SEVERE, "Stack Trace : ", e);
                                }
                            }
                            if (zipFileIS != null) {
                                try {
                                    zipFileIS.close();
                                } catch (Exception e) {
                                    logger.log(Level.SEVERE, "Stack Trace : ", e);
                                }
                            }
	                    }
                        return;
	                }

	            }
	            int remBom=getCharacterSet(bomByte,fileEncoding);
                    if(fileEncoding.toString().equals("")){
                        fileEncoding.append("UTF-8");
                    }
	            // Drops the BOM; a UTF-8 file starting EF BB BF loses those 3 bytes.
	            byte[] bytesToWrite= Arrays.copyOfRange(fileContent, remBom, fileContent.length);
	            
	            writer=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileObj), "UTF-8"));
                    reader=new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytesToWrite), fileEncoding.toString()));
	            String curLine;
	            while((curLine=reader.readLine())!=null){
	                writer.write(curLine);
	                writer.write("\n");
	            }

	        }
	        finally
	        {   
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                                    logger.log(Level.SEVERE, "Stack Trace : ", e);
                        }
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                                    logger.log(Level.SEVERE, "Stack Trace : ", e);
                        }
                    }
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (Exception e) {
                                    logger.log(Level.SEVERE, "Stack Trace : ", e);
                        }
                    }
	        }
	    }
	    
	    /**
	     * Removes duplicate rows from a temp table. It copies the rows into tempTableName_withpk,
	     * a table of the same shape with a primary key on the match columns, or on __ZDBID when
	     * none are given. The copy statement's update part comes from ImportDataController, and
	     * the keyed table then replaces the temp table. PG builds also add a unique key on
	     * uniqueCol and commit. Every statement runs on the given adapter in a new transaction.
	     */
	    public static void createPkEliminateDups(String tempTableName, Adapter adapter, String columnNamesForSelect, ArrayList<String> clientCols, String[] matchCols, NewTxnAndSqlLogBinDets ttTxnSqlLogBin, String uniqueCol) throws Exception{
                    StringBuilder sb= new StringBuilder(32);
	            int c=0;
	            String[] clientColArr = new String[clientCols.size()];
	            // clientCols gives the insert column list, for example a,b, and the array handed
	            // to the update-string builder.
	            for (String colName : clientCols) {
	                if(c==0){sb.append(colName);}
	                else{sb.append(","+colName);}
	                clientColArr[c]=colName;
	                c++;
	            }
                    
	            StringBuilder uniqueCols=new StringBuilder();
	            c=0;
	            if(matchCols!=null){
	            	// At most the first five match columns form the key: for [a,b,c,d,e,f] it is
	            	// a,b,c,d,e.
	            	for(int i=0; i<matchCols.length; i++){
	            		if(c==0){uniqueCols.append(matchCols[i]);}
			                else if(c<5){uniqueCols.append(","+matchCols[i]);}
			                c++;
		            }
	            }
	            else{uniqueCols=uniqueCols.append("__ZDBID");}
                String createQueryForTempTable = SQLQueryAPI.getSQLString("ZDBGetCreateTableQuerySimilarToAnotherTable", new Object[][]{{"TEMPTABLENAME",tempTableName+"_withpk"},{"TABLENAME",tempTableName}}, true);
                String addPkQry = SQLQueryAPI.getSQLString("ZDBGetADDPKQry", new Object[][]{{"TABLENAME",tempTableName + "_withpk"}, {"UNIQUECOLS",uniqueCols.toString()}}, true);
                SQLQueryAPI.executeUpdateInNewTxn(createQueryForTempTable, adapter, ttTxnSqlLogBin);
	            SQLQueryAPI.executeUpdateInNewTxn(addPkQry, adapter, ttTxnSqlLogBin);
				if((uniqueCol != null) && ZDBGeneralUtil.isPGBuild())
				{
					String addUserPKQry = SQLQueryAPI.getSQLString("ZDBGetADDUKQry", new Object[][]{{"TABLENAME",tempTableName + "_withpk"}, {"COLUMNNAME",uniqueCol}}, true);
                    SQLQueryAPI.executeUpdateInNewTxn(addUserPKQry, adapter, ttTxnSqlLogBin);
				}
                // On PG the update part refers to the EXCLUDED row of the conflicting insert;
                // other builds refer to the source temp table.
                String updateStr = ZDBGeneralUtil.isPGBuild() ? ImportDataController.getSQLUPDATEstring(tempTableName + "_withpk", "EXCLUDED", clientColArr) : ImportDataController.getSQLUPDATEstring(tempTableName + "_withpk", tempTableName, clientColArr);

                    String updateQryToRemoveDups = SQLQueryAPI.getSQLString("ZDBUpdQryToIgnoreDups",
                            new Object[][]{{"INSERTTABLE", tempTableName + "_withpk"}, {"INSERTCOLS", sb}, {"SELECTCOLUMNS", columnNamesForSelect}, {"SELECTTABLE", tempTableName}, {"UPDATESTR", updateStr}}, true);
	            SQLQueryAPI.executeUpdateInNewTxn(updateQryToRemoveDups, adapter, ttTxnSqlLogBin);
                QueryUpdaterUtil.renameTableAndDropTable(tempTableName + "_withpk", tempTableName, adapter, ttTxnSqlLogBin);
	            if(ZDBGeneralUtil.isPGBuild()){
	            	 SQLQueryAPI.executeUpdate("commit",adapter);
	            	}
	    }
		/**
		 * Treats localhost as private, whether given by name or as the address it resolves to. Any
		 * other name is resolved, and its first address is checked by
		 * LoopbackAddedIPUtil.isPrivateIP. A name that cannot be resolved throws
		 * UnknownHostException.
		 */
		public static boolean isPrivateIPAddress(String ipAddress)throws UnknownHostException
		{
			String LOCALHOST = "localhost";
			String RESOLVEDLOCALHOST = InetAddress.getByName("localhost").getHostAddress();
			if(ipAddress.trim().equalsIgnoreCase(LOCALHOST) || ipAddress.equals(RESOLVEDLOCALHOST)){
				return true;
			}
			InetAddress address = InetAddress.getByName(ipAddress);
			String resolvedIpAddress = address.getHostAddress();
			return LoopbackAddedIPUtil.isPrivateIP(resolvedIpAddress);
		}
		
    public static void checkPrivateIPAndThrowException(String hostName) throws Exception {
        // FTP and SFTP variant with no whitelist. A private host fails as
        // FTP_COMMUNICATION_FAILURE_UNKNOWNHOST unless import.allow.privateIP is true.
        boolean allowPrivIP = Boolean.parseBoolean(ZDBGlobalSettings.get("import.allow.privateIP", "false"));
        if (isPrivateIPAddress(hostName) && !allowPrivIP) {
            throw new ZDBException(ZDBImportErrorCodes.FTP_COMMUNICATION_FAILURE_UNKNOWNHOST, null, null, hostName);
        }
    }
    
    public static void checkPrivateIPAndThrowException_WL(String url) throws Exception{
        // Web variant: hosts whitelisted in import.allowed.privateHosts return at once. Other
        // private hosts fail with the web unknown-host code unless import.allow.privateIP is true.
        String hostName = new URL(url).getHost();
        String toLog = "Web Import Host: "+hostName;
        logger.log(Level.INFO, toLog);
        if(isWhiteListedIP(hostName))
        {
            return;
        }
        boolean allowPrivIP = Boolean.parseBoolean(ZDBGlobalSettings.get("import.allow.privateIP", "false"));
        if(isPrivateIPAddress(hostName) && !allowPrivIP){   
                throw new ZDBException(ZDBImportErrorCodes.URL_COMMUNICATION_FAILURE_UNKNOWNHOST, null, null, hostName);
        }
    }
    
    public static boolean canUseWrapper(String url) throws Exception{
        // Whitelisted hosts use the wrapper unless the URL starts with an entry of
        // import.privateipcheck.skipped.urls. Other hosts use it only when
        // import.useWrapper.forall is true.
        String hostName = new URL(url).getHost();
        if(isWhiteListedIP(hostName))
        {       
            logger.log(Level.INFO, "Internal domain whitelisted");
            return !canSkipWrapperForURL(url);
        }
        else
        {
            boolean canUseWrapperForAllURLs = Boolean.parseBoolean(ZDBGlobalSettings.get("import.useWrapper.forall", "false"));
            String toLog = "Can use Wrapper for external URLs: "+canUseWrapperForAllURLs;
            logger.log(Level.INFO, toLog);
            return canUseWrapperForAllURLs;
        }
    }
    
    private static boolean isWhiteListedIP(String hostName)
    {
        // The setting must hold # around each host, or contain *, which whitelists every host.
        // With #hostA#hostB#, hostB matches but sub.hostB does not.
        String allowedHosts = ZDBGlobalSettings.get("import.allowed.privateHosts");
        if( (allowedHosts != null) && ((allowedHosts.indexOf("*") != -1) || (allowedHosts.indexOf("#"+hostName+"#") != -1)))
        {       return true;    }
        else
        {   return false;   }
    }

	private static boolean canSkipWrapperForURL(String url) {
		// A comma-separated prefix list in which empty entries are ignored; matching is a
		// case-sensitive startsWith.
		String interalURLs = ZDBGlobalSettings.get("import.privateipcheck.skipped.urls", "");
		String[] excludedInternalURLs = interalURLs.split(",");
		if(url != null && interalURLs != null) {
			for(int i=0;i<excludedInternalURLs.length;i++) {
				if(excludedInternalURLs[i] != null && excludedInternalURLs[i].length() >0 ) {
					if(url.startsWith(excludedInternalURLs[i])) {
						String toLog = "Internal URL starts with: "+excludedInternalURLs[i];
						logger.log(Level.INFO,toLog);
						return true;
					}
				}
			}
		}
		return false;
	}

	public static void checkIfValidFileName(String fileName)
	{
		// Rejects any name containing / or \ with RuntimeException REUPLOADFILE: ../x.csv fails
		// while x..csv passes. A null name throws NullPointerException.
		if(((fileName.indexOf("/") != -1) || (fileName.indexOf("\\") != -1)))
		{
			throw new RuntimeException("REUPLOADFILE");
		}
	}
	
	private static void checkAndThrowContentSizeException(URLConnection conn,ZDBRequest request) throws ZDBException {
		try {
			// Reading header fields makes a plain connection send its request. Only the first
			// Content-Length value is used.
			List values = (List)conn.getHeaderFields().get("Content-Length");
			if (values != null && !values.isEmpty())	{
				String sLength = (String)values.get(0);
				if (sLength != null)
				{
					// Above the user's limit this throws FILE_EXCEEDS_SIZE_WEB with the limit in
					// whole megabytes; otherwise the size is stored as TotalDataSize.
					long size = Long.parseLong(sLength);
					long maxSize = getImpFileSizeForUser(request.getZUID());
					if (size > maxSize)
					{
						long sizeMB =maxSize /(1024*1024);
						throw new ZDBException(FILE_EXCEEDS_SIZE_WEB,new Object[]{request.getDomainMap().getSupportMailId(request), sizeMB},null,null,null);
					}
					request.setAttribute("TotalDataSize", size);
				}
			}
			else
			{
				// A missing header, or any failure other than the limit (such as an unparsable
				// length), stores -1 to mean an unknown size.
				request.setAttribute("TotalDataSize", -1L);
			}
		} catch (ZDBException ze) {
			throw ze;
		}
		catch (Exception e) {
			request.setAttribute("TotalDataSize", -1L);
			ImportStatus.updateImportProgress(request, I18NAPI.g(request,"zrpt.importutil.importstatus.GettingData"));
		}
	}

	/**
	 * Wraps the stream in ZRImportCountingInputStream when ShowImpProgress is true, counting
	 * against TotalDataSize (-1 when unknown). Otherwise only a web feed import with a positive
	 * web.import.total.time gets a wrapper carrying that time limit. The limit is looked up for
	 * the view owner or the requester. Any error returns the original stream unwrapped.
	 */
	public static InputStream checkAndGetCountingStream(InputStream is, ZDBRequest request) throws Exception {
		try {
			long size = (request.getAttribute("TotalDataSize") != null) ? (Long)request.getAttribute("TotalDataSize") : -1L;
			boolean ShowImpProgress = (request.getAttribute("ShowImpProgress") != null) ? (Boolean)request.getAttribute("ShowImpProgress") : false;
			if (ShowImpProgress)
			{
				return new ZRImportCountingInputStream(is, request, size);
			}

			if(request.getAttribute("ZR_IS_WEB_FEED_IMPORT") == null) {
				return is;
			}

			long totalTimeOut;
			if(request.getAttribute("ZDB_VIEW_OWNER_ZU_ID") != null) {
				try {
					Long zuid = (Long)request.getAttribute("ZDB_VIEW_OWNER_ZU_ID");
					totalTimeOut=Long.parseLong(ZDBUserProps.getUserProp("web.import.total.time", request, ZDBGlobalSettings.get("web.import.total.time","0"), zuid));
				}
				catch(ClassCastException e) {
					totalTimeOut=Long.parseLong(ZDBUserProps.getUserProp("web.import.total.time", request, ZDBGlobalSettings.get("web.import.total.time","0")));
				}
			}
			else {
				totalTimeOut=Long.parseLong(ZDBUserProps.getUserProp("web.import.total.time", request, ZDBGlobalSettings.get("web.import.total.time","0")));
			}

			if(totalTimeOut <= 0) {
				return is;
			}
			logger.log(Level.INFO, "Getting counting stream, Allowed Time For Import: "+totalTimeOut);
			return new ZRImportCountingInputStream(is, request, size, totalTimeOut);
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getLocalizedMessage(), e);
		}
		return is;
	}

	/**
	 * Wraps the FTP buffer for progress only when ShowImpProgress is true. TotalDataSize must
	 * already be set, as checkForFTPFile does; if it is not, unboxing fails and the plain buffer
	 * is returned.
	 */
	private static OutputStream getCountingOutputStream(ByteArrayOutputStream ftpFileStream, ZDBRequest request)
	{
		try {
			long size = (Long)request.getAttribute("TotalDataSize");
			boolean ShowImpProgress = (request.getAttribute("ShowImpProgress") != null) ? (Boolean)request.getAttribute("ShowImpProgress") : false;
			if (!ShowImpProgress)
			{
				return ftpFileStream;
			}
			return new ZRImportCountingOutputStream(ftpFileStream, request, size);
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getLocalizedMessage(), e);
		}
		return ftpFileStream;
	}

	private static boolean checkIfFileUploadDemo(HttpServletRequest request)
	{
		String demoFileName = getDemoFileName(request);
		// Only the FileUploadDemo values 1 and 2 count as demo uploads.
		return ("1".equals(demoFileName) || "2".equals(demoFileName));
	}


	private static String getDemoFileName(HttpServletRequest request)
	{
		return request.getParameter("FileUploadDemo");
	}

	private static InputStream getSampleFileStream(HttpServletRequest request) throws Exception
	{
		InputStream is = null;
		URLConnection connection = null;
		try {
			// Reading the response code first sends the request before the body stream is taken.
			connection = new URL(getSampleFileURL(request)).openConnection();
			((HttpURLConnection)connection).getResponseCode();
			is = connection.getInputStream();
		}
		catch(Exception e) {
			throw e;
		}
		return is;
	}

	public static String getSampleFileURL(HttpServletRequest request)
	{
		return getSampleFileURL(getDemoFileName(request));
	}

	public static String getSampleFileURL(String sourceid)
	{
		// Source id 1 picks the first configured sample and any other value the second; built-in
		// defaults apply when the settings are absent.
		if("1".equals(sourceid)) {
			return ZDBGlobalSettings.get("zr.import.file.sample1.url", "https://cdn.example/db/samples/m4/StoreSales.csv");
		}
		return ZDBGlobalSettings.get("zr.import.file.sample2.url", "https://cdn.example/db/samples/Olympics_2016.html");
	}

	/**
	 * Resolves a relative Location header against the original URL.
	 * @param locationResponseHeader Location: "redirect url" can be an absolute url or relative url
	 * @param originalUrl
	 * @return absolute redirect url
	 * @throws Exception if the locationResponseHeader is an invalid url
	 */
	public static String getRedirectURL(String locationResponseHeader, String originalUrl) throws Exception
	{
		// Relative values are resolved with URI.resolve: original path /a/b.csv with Location
		// c.csv gives /a/c.csv, and Location /c.csv gives /c.csv. Absolute http or https values
		// and null are returned unchanged.
		if(locationResponseHeader != null && !locationResponseHeader.startsWith("http://") && !locationResponseHeader.startsWith("https://")) {
			URI uri = new URI(originalUrl);
			return uri.resolve(locationResponseHeader).toString();
		}
		return locationResponseHeader;
	}

	/**
	 * Reads the settings row and decrypts slots 3, 30 to 32 and 36 to 37 in place, the same slots
	 * setImportProps encrypts. Returns null when no row exists.
	 */
	public static Object[] getImportProps(Long objId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBGetImportProps", new Object[][] {{"OBJID",objId}});
		Object[] impProps = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(objId));
		if(impProps != null){
			impProps[3]= EARUtil.decrypt(impProps[3]);
			impProps[30]= EARUtil.decrypt(impProps[30]);
			impProps[31]= EARUtil.decrypt(impProps[31]);
			impProps[32]= EARUtil.decrypt(impProps[32]);
			impProps[36]= EARUtil.decrypt(impProps[36]);
			impProps[37]= EARUtil.decrypt(impProps[37]);
		}
		return impProps;
	}

	/**
	 * Slots 3, 11 and 32 are replaced by their toString text when non-null; null when no row
	 * exists.
	 */
	public static Object[] getAdminImportProps(Long objId) throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZDBGetAdminImportProps", new Object[][] {{"OBJID",objId}});
		Object[] props = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(objId));
		if(props!=null){
			if(props[3]!=null)
			{
				props[3] = props[3].toString();
			}
			if(props[11]!=null)
			{
				props[11]=props[11].toString();
			}
			if(props[32]!=null){
				props[32] = props[32].toString();
			}
		}
		return props;
	}

	public static ArrayList<Object[]> getAdminImportAudit(Long objId) throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZDBGetAllImportAudit", new Object[][] {{"OBJID",objId}});
		return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objId));

	}

	public static ArrayList<Object[]> getAdminConnTables(Long connId) throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZDBGetConnTables", new Object[][] {{"CONNECTIONID",connId}});
		// The first column of each row is replaced by its text form.
		ArrayList<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(connId));
		for(Object[] j:list){
			j[0] = j[0].toString();
		}
		return list;
	}

	/**
	 * Returns {last import time text, status text} for an object. Without a previous import the
	 * time is the not-known text and the status is not applicable. Success needs all rows to
	 * succeed and an empty error report (element 8). Partial success covers fewer successes, or
	 * any warning or failed rows. Everything else fails: 0 of 0 rows with an error report is
	 * failed. Elements 1, 4, 5, 6 and 7 hold the time, total, successful, with-error and failed
	 * rows.
	 */
	public static Object[] getLocalInfo(Long objId, ZDBRequest req) throws Exception {
		Object[] props = new Object[2];
		Object[] lastImportedDet = ZDBImportSchedule.getLastImportReport(objId);
		String lastImpTime = I18NAPI.getValForRequest(req,"zrpt.importutil.sch.notknown");

		SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy hh:mm:ss a z");
		long successRows = 0L;
		long totRows = 0L;
		long importedWithError = 0L;
		long importfailed = 0L;
		if(lastImportedDet != null)
		{
			lastImpTime = formatter.format(new Date((Long)lastImportedDet[1]));
			successRows = Long.parseLong(lastImportedDet[5].toString());
			totRows = Long.parseLong(lastImportedDet[4].toString());
			importedWithError = Long.parseLong(lastImportedDet[6].toString());
			importfailed = Long.parseLong(lastImportedDet[7].toString());
		}
		int tempModStatus = 1;
		String tempStatusStr = "";
		if(lastImportedDet==null){
			tempStatusStr = "zrpt.importutil.sch.notapplicable";
			props[1]=I18NAPI.g(req,tempStatusStr);
			tempModStatus = 0;
		}
		else if(successRows==totRows&&(lastImportedDet[8]==null || lastImportedDet[8].equals(""))){
			tempStatusStr = "zrpt.conn.js.modstatus.success";
			tempModStatus = 1;
		}
		else if(successRows < totRows && successRows>= 0 || importedWithError > 0 || importfailed > 0){
			tempStatusStr = "zrpt.conn.js.modstatus.partialsuccess";
			tempModStatus = 2;
		}
		else{
			tempStatusStr = "zrpt.conn.js.modstatus.failed";
			tempModStatus = 3;
		}
		props[1]=I18NAPI.g(req,tempStatusStr);
		props[0] = lastImpTime;
		return props;
	}
	/**
	 * Appends the schedule info to the connection row: next time, schedule type, schedule id. The
	 * row's first element is the key passed to getScheduleInfo and is turned into text; the array
	 * grows by three.
	 */
	public static Object[] getConnInfo(Long objId, ZDBRequest req) throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZDBGetConnInfo", new Object[][] {{"OBJID",objId}});
		Object[] props = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(objId));
		String var = "CLOUDDB_IMP_SCHEDULE_DETAILS";
		Object[] temp = getScheduleInfo(var, props[0].toString(),req);
		props[0] = props[0].toString();

		props = Arrays.copyOf(props,props.length+3);
		int n = props.length;
		props[n-3] = temp[0];
		props[n-2] = temp[1];
		props[n-1] = temp[2];
		return props;
	}
	/**
	 * Returns the first row of the sync-now count query and of the sync status query for a
	 * workbook, in that order.
	 */
	public static Object[] getWorkbookInfo(Long wId) throws Exception{
		Object[] temp = new Object[2];
		String sql = SQLQueryAPI.getSQLString("ZRMultiTableGetSyncNowCount",new Object[][] {{"WORKBOOKID",wId}});
		temp[0] = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(wId));
		sql = SQLQueryAPI.getSQLString("ZRMultiTableGetSyncStatus",new Object[][] {{"WORKBOOKID",wId}});
		temp[1] = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(wId));
		return temp;
	}
	/**
	 * Returns {next schedule time or NA, schedule description, schedule id or the text null}. The
	 * description uses the schedule's time zone, else the user's, in short form. Without a
	 * schedule the not-scheduled text is used. val must be a numeric id.
	 */
	public static Object[] getScheduleInfo(String var, String val, ZDBRequest req) throws Exception {
		Object[] t = new Object[3];
		String nextSchTime = ZDBSchedulerUtil.getNextScheduleTime(var,val,req);
		if(nextSchTime.equals("Not Applicable")){
			nextSchTime = "NA";
		}
		Object[] schdet = ZDBImportSchedule.getScheduleType(Long.parseLong(val),var);
		String schType = null;
		String scheduleTimeZone = null;
		long zuId = req.getZUID();
		if(schdet != null)
		{
			scheduleTimeZone = ZDBImportSchedule.getScheduleTimeZone(Long.parseLong(val),var);
			if(scheduleTimeZone==null){
				scheduleTimeZone = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(zuId,req,true));
			}
			TimeZone sch_tz = TimeZone.getTimeZone(scheduleTimeZone);
			String displayTimeZone = sch_tz.getDisplayName(false,TimeZone.SHORT);
			schType = ZDBImportSchedule.getSchedulerName(schdet,req,displayTimeZone);
		}
		else{
			scheduleTimeZone = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(zuId,req,true));
			schType = I18NAPI.getValForRequest(req,"zrpt.common.pricing.backup.js.not_sch");
		}
		t[0] = nextSchTime;
		t[1] = schType;
		if(nextSchTime.equals("NA")){
			t[2] = "null";
		}
		else{
			t[2] = ZDBImportSchedule.getScheduleID(Long.parseLong(val),var).toString();
		}
		return t;

	}

	public static void isScheduleAllowedForImport(String schedulerName, Long dbId, ZDBRequest req) throws Exception {
		// Nothing is checked for the scheduler none. A null dbId or -10 checks the plan for the
		// current user as owner. Any other id checks it for the database owner, passing whether
		// the requester is owner and not admin.
		if(!"none".equals(schedulerName))
		{
			if(dbId ==null || dbId.longValue() == -10L)
			{
				ZDBPaymentAPI.isScheduledImportAllowed(true, req, ZDBSecurityAPI.getZUID(), true);
			}
			else
			{
				Long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId,req);
				boolean isDBOwner = ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req);		
				ZDBPaymentAPI.isScheduledImportAllowed(true,req,zuId,isDBOwner);
			}
		}
	}
	/**
	 * Returns the saved URL parameters with element 1, the value, decrypted; an empty list when
	 * none are stored.
	 */
	public static ArrayList<Object[]> getURLImportParamsList(Long objId) throws Exception{
		String sql= SQLQueryAPI.getSQLString("ZDBGetURLProps",new Object[][]{{"OBJID",objId}});
		ArrayList<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objId));
		if(list.isEmpty())
		{
			return list;
		}
		ArrayList<Object[]> urlparams=new ArrayList<Object[]>();
		for(Object[] obj:list){
			obj[1] = EARUtil.decrypt(obj[1]);
			urlparams.add(obj);
		}
		return urlparams;
	}
	/**
	 * Returns the first row of ZRSelectPropsForSchImp for the object, or null when none.
	 */
	public static Object[] getImportPropsForSchImport(Long objId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRSelectPropsForSchImp" , new Object[][] { {"OBJID",objId} });
		return SQLQueryAPI.getFirstResultAsArray(sql,new RptSQLAdapter(objId));
	}
}
