/*
 * Creates one database table per selected spreadsheet sheet from an uploaded workbook, records the
 * import settings, and can register a recurring multi-table sync schedule for the workbook.
 * createEmptyTablesFromSample does the work in two phases. First, inside one new transaction, it
 * converts each sheet to CSV, builds the table and its import details, and collects the CSV,
 * config and settings map per table. Then, after that transaction, it uploads each collected CSV.
 * importEndListener, updateSchedule, createSyncNowUpdateScheduler and updateSyncStatus share the
 * workbook id as the key linking schedules and sync status rows.
 */
package com.adventnet.zoho.db.importutil;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.batchimport.DataUploadHandler;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.newscheduler.DefaultTaskInputParams;
import com.adventnet.zoho.db.common.newscheduler.MandatoryJobProps;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.OptCalendarProps;
import com.adventnet.zoho.db.framework.server.scheduler.OptJobProps;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.metadata.ListDBObjectsController;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ZDBMultiTableImport {

    private static final Logger LOGGER = Logger.getLogger(ZDBMultiTableImport.class.getName());

    /**
     * Writes a JSON body holding DBID only after every table's upload has been attempted and none
     * failed; otherwise the first upload exception propagates and no body is written here.
     */
    public static void createEmptyTablesFromSample(final ZDBRequest request, final HttpServletResponse resp) throws Exception {

        // Filled inside the transaction callback and read back after it returns, so DBID must be
        // set before the callback can succeed.
        final JSONObject res = new JSONObject();
        Long workbookid = null;

        // A fresh workbook id is drawn from the sequence here because workbookid is null at this
        // point; all tables of this call share it.
        Long wrkid = workbookid == null ? ZDBMetaDataUtil.getNextSeqGenValue("ZDBImportProps.WORKBOOKID") : workbookid;

        // The second connection id is drawn only when AUTHTYPE parses to 6; a non-numeric AUTHTYPE
        // throws NumberFormatException before any transaction starts.
        Long s3ConnectionId = (request.getParameter("AUTHTYPE") != null && Integer.parseInt(request.getParameter("AUTHTYPE")) == 6) ? ZDBMetaDataUtil.getNextSeqGenValue("ZDBImportProps.S3CONNECTIONID") : null;

        // Maps each new table's object id to {CSV file, ImportConfig, settings map}, handed from
        // the transactional phase to the upload loop.
        final Map dataUploadInfo = new HashMap();
        final ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {

                // A supplied DBID means the tables go into an existing database; without it a
                // database named by DBNAME is created below.
                Long dbId = (request.getParam("DBID") != null) ? Long.valueOf(Long.parseLong(request.getParam("DBID"))) : null;

                String schedulerName = request.getParameter("SCHEDULERNAME");
                // Runs before any database or table is created, so nothing has been built yet when
                // this call completes.
                ZDBImportUtil.isScheduleAllowedForImport(schedulerName, dbId, request);

                if (dbId == null) {
                    dbId = ZDBImportAPI.createDB(request.getParam("DBNAME"), "", request);
                }

                res.put("DBID", dbId.toString());

                // Each entry is expected to have a sheet index after its first underscore, e.g.
                // "Sheet_2" gives sheet 2; tableName[i] is paired by position with sheetlist[i].
                final String[] sheetlist = request.getParameterValues("ZDBSHEETLIST");

                final String[] tableName = request.getParam("MultipleTblList").split(",");

                for (int i = 0; i < sheetlist.length; i++) {
                    ByteArrayInputStream bas = null;
                    try {
                        final ImportConfig ic = new ImportConfig();

                        // Integer.parseInt throws if an entry has no numeric part after the
                        // underscore, which aborts the whole transaction.
                        request.setAttribute("SHEETNO", Integer.parseInt(sheetlist[i].split("_")[1]));

                        // opening the license file fails early if it is missing
                        new FileInputStream(ZDBImportConstants.ASPOSE_LICENSE_PATH).close();

                        File tempFile = null;
                        // The setting defaults to "true", so the file-parser conversion path is
                        // taken unless the setting is explicitly set otherwise.
                        Boolean fileParsing = Boolean.parseBoolean(ZDBGlobalSettings.get("zr.can.use.file.parser.util", "true"));
                        if (fileParsing) {
                            tempFile = FileConversionUtil.getCSVFileFromXlsHtml(request, getImportedFilePath(request.getParam("FILE")), Integer.parseInt(sheetlist[i].split("_")[1]), "XLS", false, ZDBImportUtil.IMPORTED_FILE_DIR);
                        } else {
                            // The alternative path renders the sheet as a CSV string and saves it
                            // under a name built from the user's id plus the current millis.
                            String reqData = ZDBHTMLImportUtil.getXLSXSheetAsCSVString(getImportedFilePath(request.getParam("FILE")), Integer.parseInt(sheetlist[i].split("_")[1]), true, true);
                            bas = new ByteArrayInputStream(reqData.getBytes());
                            String zuId = ZDBSecurityAPI.getZUID().toString();
                            String compFileName = zuId + System.currentTimeMillis();
                            tempFile = ZDBImportUtil.saveToFile(bas, compFileName, "csv", false);
                        }

                        String[] sheetNameList = request.getParam("ZDBSHEETNAMESLIST").split(",");

                        request.setAttribute("FILENAMEHASZUID", false);

                        // The settings below describe the converted CSV: comma-delimited, no
                        // comment character, fixed date pattern.
                        ic.fileNameInServer = tempFile.getName();
                        ic.delimChar = ',';
                        ic.commentChar = '\0';
                        ic.dateFormat = "dd MMM yyyy HH:mm:ss";
                        ic.onImError = 0;
                        ic.getFilePath(request);
                        ic.skipTop = request.getLongParam("ZOHO_SKIPTOP", 0L);

                        // Schema detection must follow the file and skip settings above, since it
                        // reads the file they describe.
                        ic.identifyTableSchema(false, null, request);

                        final ArrayList<Integer> invalidCols = new ArrayList<>();
                        final DataObject tableDetails = new WritableDataObject();

                        ImportDataController.createTableDetails(tableDetails, ic, tableName[i], dbId, invalidCols, "", request, 0);

                        // The object id of the table just created, used as the key for upload,
                        // folder placement and the import result.
                        final Long objid = (Long) tableDetails.getFirstValue("ZDBDBObject", 1);

                        ImportResult ir = null;
                        // Built before importData so the same map can then be filled from both ic
                        // and ir.
                        HashMap hm = constructHashMap(request, ic);

                        ir = ImportDataController.importData(request, tableDetails, ic, false, new StringBuilder(), false);

                        ir.dbId = dbId;
                        ir.objId = objid;

                        ic.setInfoAsAttrs(hm);
                        ir.setInfoAsAttrs(hm);

                        // Every table's settings map carries the same workbook id, which is what
                        // ties the tables to the later schedule and sync status.
                        hm.put("WORKBOOKID", wrkid);
                        hm.put("S3CONNECTIONID", s3ConnectionId);
                        request.setAttribute("IMPORTTYPE", request.getParam("ZDBSCHIMPORTTYPE"));
                        // The sheet index selects the display name by position, e.g. "Sheet_2"
                        // takes the third name in ZDBSHEETNAMESLIST.
                        request.setAttribute("ZDBSHEETNAME", sheetNameList[Integer.parseInt(sheetlist[i].split("_")[1])]);

                        // Receives the request, so the IMPORTTYPE and ZDBSHEETNAME attributes are
                        // set just before it.
                        ImportDataController.storeImportDetails(request, hm, true, ic, ir);

                        // createEmptyTablesFromSample :: tableinfo added in map to import data.
                        dataUploadInfo.put(objid, new Object[]{tempFile, ic, hm});

                        // The first element of the default folder info is used as the folder id
                        // that the new table is placed in.
                        Object[] ob = ListDBObjectsController.getDefaultFolderInfo(dbId);
                        Object folderId = ob[0];
                        ImportDataController.addViewToFolder(request, folderId, objid);

                    } finally {
                        // Only the string-conversion path opens this stream; the file-parser path
                        // leaves it null.
                        if (bas != null) {
                            bas.close();
                        }
                    }
                }

                // Scheduling is skipped when the scheduler name is "none" or when
                // canScheduleImport returns 1 for the given location and header setting.
                if (!schedulerName.equals("none") && ZDBImportSchedule.canScheduleImport(request.getRequiredParam("LOCATION"), request.getRequiredParam("FIRSTROWISFIELDS")) != 1) {

                    String timeZone = request.getParameter("SCHEDULETIMEZONE");

                    boolean isFTP = request.getParam("LOCATION").equals("FTP");

                    String userName = null;
                    String password = null;

                    if (isFTP) {
                        userName = request.getParam("FTPUSERNAME");
                        password = request.getParam("FTPPASSWORD");
                        // An FTP password absent from the request becomes an empty string, so a
                        // present FTP user name still passes updateSchedule's null check and
                        // credentials are stored.
                        if (password == null) {
                            password = "";
                        }
                    } else {
                        userName = request.getParam("USERNAME");
                        password = request.getParam("PASSWORD");
                    }

                    ZDBImportSchedule.checkAndGenerateTokenForCloudStorage(request, request.getParam("ZDBFILENAME"), request.getParam("FILETYPE"));

                    // Passes false for isSyncNow, so the workbook id is stored under WORKBOOKID.
                    updateSchedule(wrkid, schedulerName, timeZone, ZDBSecurityAPI.getZUID(), false, userName, password);

                    createSyncNowUpdateScheduler(request, wrkid);
                }

                // Sync status 1 is written after every table and any schedule have been set up in
                // this callback.
                updateSyncStatus(wrkid, 1);

                // createEmptyTablesFromSample :: set sync count default value...... keeping 0.
                SQLQueryAPI.executeUpdate("ZRMultiTableUpdateInfo", new Object[][]{{"WORKBOOKID", wrkid}, {"SYNCNOWCOUNT", 0}}, new RptSQLAdapter(wrkid), true);

                return true;
            }
        };

        // The upload loop below runs only after this call returns; an exception from the callback
        // skips all uploads.
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);

        // DBID is parsed back to a Long; it was stored as a string in the callback.
        final Long dbId = Long.parseLong((res.get("DBID")).toString());

        final Iterator it = dataUploadInfo.keySet().iterator();
        Exception uploadError = null;

        while (it.hasNext()) {
            // Each table's upload failure is logged, so the remaining tables still upload. The
            // first failure is thrown after the loop instead of writing the response.
            try {
                // Iteration order follows the HashMap, not the sheet order in the request.
                Long objId = (Long) it.next();
                final Object[] arr = (Object[]) dataUploadInfo.get(objId);
                final ImportConfig ic = (ImportConfig) arr[1];
                final HashMap hm = (HashMap) arr[2];

                // this part on-wards will do the import process.

                DataUploadHandler dh = new DataUploadHandler(request, Boolean.TRUE, true, objId, dbId, null, null, ic, hm, "com.adventnet.zoho.db.importutil.ZDBMultiTableImport", Boolean.FALSE, Boolean.FALSE);
                dh.upload((File) arr[0]);

            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Data upload failed for a workbook table", e);
                if (uploadError == null) {
                    uploadError = e;
                }
            }
        }
        if (uploadError != null) {
            throw uploadError;
        }
        ZDBReportClientAPIUtil.setJSONContentType(resp, "CREATEMULTITABLE.txt");
        resp.getWriter().write(res.toString());

    }

    /**
     * Expects SYNCSTATUS, DBID and IMPSTR in hm; a missing key makes toString throw
     * NullPointerException. Status values other than 2, 5 and 6 change nothing.
     */
    public static void importEndListener(HashMap hm) throws Exception {

        final Integer syncStatus = Integer.valueOf(hm.get("SYNCSTATUS").toString());
        final Long dbid = Long.valueOf(hm.get("DBID").toString());
        final String import_Str = (hm.get("IMPSTR").toString());

        // Statuses 5 and 6 both map to status 5 for the workbook, and only when a workbook is
        // found for the import string.
        if (syncStatus.equals(5) || syncStatus.equals(6)) {

            // Step-1:: To get the workbookid.
            final Long workbookid = (Long) SQLQueryAPI.getFirstValue("ZRMultiTableGetWoorkBookId", new Object[][]{{"IMPORT_STR", import_Str}}, new RptSQLAdapter(dbid));
            if (workbookid != null) {
                updateSyncStatus(workbookid, 5);
            }

        } else if (syncStatus.equals(2)) {
            // Status 2 is written from a new transaction; here the workbook id is not null-checked
            // before the update.
            final ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    // Step-1:: To get the workbookid.
                    final Long workbookid = (Long) SQLQueryAPI.getFirstValue("ZRMultiTableGetWoorkBookId", new Object[][]{{"IMPORT_STR", import_Str}}, new RptSQLAdapter(dbid));
                    updateSyncStatus(workbookid, 2);
                    return true;
                }
            };
            ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
        }
    }

    /**
     * Registers a daily job for the workbook whose schedule name encodes the current local time of
     * day in minutes.
     */
    public static void createSyncNowUpdateScheduler(ZDBRequest req, Long workBookId) throws Exception {
        Long zuId = req.getZUID();
        Date date = new Date(System.currentTimeMillis());
        // Uses the server's default time zone, while the schedule gets the user's time zone below.
        Calendar c = Calendar.getInstance();

        int hr = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);

        // Minutes since midnight, e.g. 14:35 gives 14*60+35 = 875 and the name "875_daily".
        int timeInMin = (hr * 60) + min;

        String schName = timeInMin + "_daily";

        ZDBSchedulerUtil.updateSchedule(workBookId.toString(), schName, MULTI_TABLE_SYNC_NOW_UPDATE_CLASS_DETAILS, true, zuId, ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(zuId.longValue(), req, true)));
    }

    /**
     * Builds the job's input parameters and replaces any existing schedule for the same task and
     * workbook id.
     */
    public static void updateSchedule(Long workBookid, String schedulerName, String timezone, Long zuId, boolean isSyncNow, String userName, String password) throws Exception {

        // The workbook id is registered under SYNC_NOW_WORKBOOKID for sync-now jobs and under
        // WORKBOOKID otherwise.
        String varName = isSyncNow ? "SYNC_NOW_WORKBOOKID" : "WORKBOOKID";

        DefaultTaskInputParams uniqDtIp = new DefaultTaskInputParams(workBookid.toString(), varName, "java.lang.Long");

        ArrayList<DefaultTaskInputParams> additionaldtIpList = new ArrayList<>();

        OptCalendarProps ocrp = APIFactoryProvider.getOptCalendarProps();

        // Without a time zone the calendar properties keep whatever defaults the factory provides.
        if (timezone != null) {
            ocrp.setTimeZone(timezone);
        }

        // Credentials are attached only when both user name and password are non-null; each is
        // stored twice, encrypted once with CryptoUtil under the "TP" key and once with EARUtil.
        if (userName != null && password != null) {

            String encryptionKey = ZDBSecurityAPI.SECRET_KEY.get("TP");

            String encryptedUserName = CryptoUtil.encrypt(encryptionKey, userName.toString());
            DefaultTaskInputParams dtIp1 = new DefaultTaskInputParams(encryptedUserName, "USERNAME", "java.lang.String");
            additionaldtIpList.add(dtIp1);

            String encryptedPassword = CryptoUtil.encrypt(encryptionKey, password.toString());
            DefaultTaskInputParams dtIp2 = new DefaultTaskInputParams(encryptedPassword, "PASSWORD", "java.lang.String");
            additionaldtIpList.add(dtIp2);

            DefaultTaskInputParams dtIp3 = new DefaultTaskInputParams(EARUtil.encrypt(userName.toString()), "ENCRYPTED_USERNAME", "java.lang.String");
            additionaldtIpList.add(dtIp3);

            DefaultTaskInputParams dtIp4 = new DefaultTaskInputParams(EARUtil.encrypt(password.toString()), "ENCRYPTED_PASSWORD", "java.lang.String");
            additionaldtIpList.add(dtIp4);

        }
        MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(MULTI_TABLE_IMPORT_SCH_CLASS_DETAILS, uniqDtIp, additionaldtIpList, schedulerName, false, zuId, ocrp);

        // No optional job properties are passed, so the schedule is created with mandatory
        // properties only.
        OptJobProps ojp = null;
        ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(mjp, ojp);
    }

    /**
     * Task name and implementing class for the recurring multi-table import job.
     */
    public static final String[] MULTI_TABLE_IMPORT_SCH_CLASS_DETAILS = {"MultiTableScheduleTask", "com.adventnet.zoho.db.importutil.ZDBMultiTableScheduleTask"};

    /**
     * Task name, implementing class and input variable name for the daily sync-now update job.
     */
    public static final String[] MULTI_TABLE_SYNC_NOW_UPDATE_CLASS_DETAILS = {"MultiTableSyncNowUpdateScheduleTask", "com.adventnet.zoho.db.importutil.ZDBMultiTableSyncNowUpdateScheduleTask", "SYNCNOW_WORKBOOKID"};

    /**
     * Updates the workbook's sync status row through executeUpdateInNewTxn, using a separate
     * SQL-log setting object with false.
     */
    public static void updateSyncStatus(Long workbookid, Integer status) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZRMultiTableUpdateSyncStatus", new Object[][]{{"WORKBOOKID", workbookid}, {"SYNCSTATUS", status}});
        SQLQueryAPI.executeUpdateInNewTxn(sql, new RptSQLAdapter(workbookid), new NewTxnAndSqlLogBinDets(false));
    }

    /**
     * Resolves a file name under the imported-file directory and throws IllegalArgumentException
     * if the canonical result falls outside it, e.g. base "/d/imp/" with "a.xls" passes while
     * "../x" resolves to "/d/x" and throws.
     */
    private static String getImportedFilePath(String fileName) throws Exception {
        String base = ZDBImportUtil.IMPORTED_FILE_DIR;
        String path = base + fileName;
        // An empty base resolves against the working directory.
        File baseDir = new File(base.isEmpty() ? "." : base).getAbsoluteFile();
        if (!base.isEmpty() && !base.endsWith("/") && !base.endsWith(File.separator)) {
            // A base without a trailing separator acts as a file-name prefix, so its parent
            // directory becomes the directory the target must lie under.
            baseDir = baseDir.getParentFile();
        }
        File target = new File(path).getCanonicalFile();
        if (!target.toPath().startsWith(baseDir.getCanonicalFile().toPath())) {
            throw new IllegalArgumentException("Invalid file name");
        }
        return path;
    }

    /**
     * Fixed settings describing the converted CSV rather than the original workbook, plus the
     * request's CANADDNEWCOLUMN flag defaulting to false.
     */
    private static HashMap constructHashMap(ZDBRequest req, ImportConfig ic) throws Exception {

        HashMap hm = new HashMap();

        hm.put("FILETYPE", "CSV");

        hm.put("LOCATION", "CLOUDDATABASE");

        hm.put("ZDBFILENAME", "DATABASEDATA");
        hm.put("ZDBEXIMPORTTYPE", "APPEND");
        hm.put("FIRSTROWISFIELDS", Boolean.TRUE);

        // Always set here, since createEmptyTablesFromSample assigns a date pattern before calling
        // this.
        if (ic.dateFormat != null) {
            hm.put("ZOHO_DATE_FORMAT", ic.dateFormat);
        }

        hm.put("ZOHO_DELIMITER", Integer.valueOf(0));
        hm.put("ZOHO_QUOTED", Integer.valueOf(2));
        hm.put("ZOHO_SKIPTOP", ic.skipTop);
        hm.put("ZOHO_COMMENTCHAR", Character.valueOf('\0'));

        // On-premise builds replace the null-character comment setting with an empty string.
        if (ZDBUtil.IS_ONPREMISE_BUILD) {
            hm.put("ZOHO_COMMENTCHAR", "");
        }

        hm.put("ZOHO_THOUSAND_SEP", Integer.valueOf(0));
        hm.put("ZOHO_DECIMAL_SEP", Integer.valueOf(0));

        hm.put("CANADDNEWCOLUMN", req.getBooleanParam("CANADDNEWCOLUMN", false));

        hm.put("ZOHO_ONIMPORTERROR", 0);

        return hm;
    }
}
