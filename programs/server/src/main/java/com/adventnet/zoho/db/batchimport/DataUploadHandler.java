/*
 * Registers a batch import and attaches uploaded files to it, keyed by an import string that every
 * query here shares. A new import checks the user's schedule limit and any clash with another
 * queued import. It then generates the string and builds the import properties from the request
 * map. In one new transaction it creates a one-time scheduled task and a sync-status row, and
 * afterwards it stores the properties. When an existing string is given, the instance ID, DB ID
 * and properties are reloaded from stored rows instead; each upload then writes the file to DFS
 * and links it, and the last batch also marks the upload as done.
 */
package com.adventnet.zoho.db.batchimport;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.newscheduler.DefaultTaskInputParams;
import com.adventnet.zoho.db.common.newscheduler.MandatoryJobProps;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.OptJobProps;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.importutil.ImportConfig;
import com.adventnet.zoho.db.importutil.ImportResult;
import com.adventnet.zoho.db.importutil.ZDBImportConstants;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One instance serves one import string; its fields are filled either by the new-import path of
 * the main constructor or by initializeAttributes for an import that already exists.
 */
public class DataUploadHandler implements SQLQueryColConstants, ZDBImportConstants {

    private static final Logger LOGGER = Logger.getLogger(DataUploadHandler.class.getName());

    /**
     * A value of -1 means there is no existing view, so the import creates a new table;
     * handleNewSchedule, constructimportProps and generateImpStr all branch on this.
     */
    Long viewID;
    /**
     * Key for the sync, property and DFS rows; it comes from the request, from the caller, or from
     * generateImpStr, and it is passed to the scheduled task as IMPSTR.
     */
    public Object impStr;
    /**
     * Schedule ID returned by createOneTimeScheduler or read back from the sync row; it is passed
     * to RptSQLAdapter on every update here.
     */
    Long instanceID;
    /**
     * When true, upload also marks the file upload as successful after linking the file.
     */
    boolean isLastBatch = false;
    Long dbId;
    String callBackObj;
    public int imp_PROP_LENGTH = 32;
    ZDBRequest request;
    /**
     * JSON list holding the single supplied ImportConfig; it stays null when the configuration is
     * auto-identified and is then stored as TemplateAPI.NULL_OBJECT.
     */
    String importConfigString = null;
    /**
     * Stored as OVERRIDE_IMPORTPROPS, so it must be set before updateImportProps runs.
     */
    Boolean overrideImportProps = false;
    String joinInfo;
    ImportProps impProps;
    ViewInfo viewInfo;

    /**
     * Typed view of an Object array whose positions 0 to 32 map, in order, to the fields below;
     * constructimportProps and fetchImportProps both produce this same layout.
     */
    public class ImportProps {

        public Long imp_OBJID;

        public String imp_FILETYPE;

        public String imp_FILELOCATION;

        public String imp_URL;

        public String imp_IMPORTTYPE;

        public String imp_MATCHCOLS;

        public Boolean imp_FIRSTROWHEADER;

        public String imp_DATEFORMAT;

        public String imp_SEPARATOR;

        public String imp_TEXTQUAL;

        public Long imp_SKIPROWS;

        public String imp_COMMENTCHAR;

        public int imp_IMPORTERROR;

        public String imp_PREVFILENAME;

        public int imp_FAILURE_COUNT;

        public Object imp_SHEETNO;

        public String imp_GSHEETNAME;

        public String imp_NEWCOLUMN;

        public boolean imp_IMPORTHIDDENROW;

        public boolean imp_IMPORTHIDDENCOLS;

        public String imp_THOUSANDSEPSYMBOL;

        public String imp_DECIMALSEPSYMBOL;

        public boolean imp_FORMULACOLS;

        public boolean imp_RETAINCOLNAMES;

        public Integer imp_FAILURE_WARN_COUNT;

        public int imp_AUTHENTICATIONTYPE;

        public String imp_FILESUBTYPE;

        public Object imp_CONNECTIONID;

        public String imp_ONPREMISEDBNAME;

        public Object imp_ONPREMISEQUERYTYPE;

        public String imp_ONPREMISETBNAME;

        public String imp_ONPREMISESCHEMA;

        public String imp_ONPREMISECUSTOMQUERY;

        /**
         * Needs at least 33 entries. Positions 8, 9, 11, 17, 20 and 21 are read with toString, and
         * 12, 14 and 22 are unboxed, so all of these must be non-null. Positions 18, 19 and 23
         * default to false and 25 to 0 when null. A cast to the wrong type throws
         * ClassCastException.
         */
        public ImportProps(Object[] importProps) {

            this.imp_OBJID = (Long) importProps[0];
            this.imp_FILETYPE = (String) importProps[1];
            this.imp_FILELOCATION = (String) importProps[2];
            this.imp_URL = (String) importProps[3];
            this.imp_IMPORTTYPE = (String) importProps[4];
            this.imp_MATCHCOLS = (String) importProps[5];
            // Parsing the string form accepts either Boolean.TRUE or the text "true"; any other
            // value becomes false.
            this.imp_FIRSTROWHEADER = Boolean.parseBoolean(importProps[6].toString());
            this.imp_DATEFORMAT = (String) importProps[7];
            this.imp_SEPARATOR = importProps[8].toString();
            this.imp_TEXTQUAL = importProps[9].toString();
            // Also parsed from the string form, so a stored "5" and an Integer 5 both give 5L.
            this.imp_SKIPROWS = Long.parseLong(importProps[10].toString());
            this.imp_COMMENTCHAR = importProps[11].toString();
            this.imp_IMPORTERROR = (Integer) importProps[12];
            this.imp_PREVFILENAME = (String) importProps[13];
            this.imp_FAILURE_COUNT = (Integer) importProps[14];
            this.imp_SHEETNO = importProps[15];
            this.imp_GSHEETNAME = (String) importProps[16];
            this.imp_NEWCOLUMN = importProps[17].toString();
            this.imp_IMPORTHIDDENROW = importProps[18] != null ? (Boolean) importProps[18] : false;
            this.imp_IMPORTHIDDENCOLS = importProps[19] != null ? (Boolean) importProps[19] : false;
            this.imp_THOUSANDSEPSYMBOL = importProps[20].toString();
            this.imp_DECIMALSEPSYMBOL = importProps[21].toString();
            this.imp_FORMULACOLS = (Boolean) importProps[22];
            this.imp_RETAINCOLNAMES = importProps[23] != null ? (Boolean) importProps[23] : false;
            this.imp_FAILURE_WARN_COUNT = (Integer) importProps[24];
            this.imp_AUTHENTICATIONTYPE = importProps[25] != null ? (Integer) importProps[25] : 0;
            this.imp_FILESUBTYPE = (String) importProps[26];
            this.imp_CONNECTIONID = importProps[27];
            this.imp_ONPREMISEDBNAME = (String) importProps[28];
            this.imp_ONPREMISEQUERYTYPE = importProps[29];
            this.imp_ONPREMISETBNAME = (String) importProps[30];
            this.imp_ONPREMISESCHEMA = (String) importProps[31];
            this.imp_ONPREMISECUSTOMQUERY = (String) importProps[32];

        }
    }

    /**
     * Null name or description becomes an empty string, so the queries and the generated import
     * string never receive null; a new table with no name gives a string ending in "_".
     */
    public class ViewInfo {

        String viewName;
        String viewDesc;

        public ViewInfo(String viewName, String viewDesc, Long dbId) {
            this.viewName = viewName != null ? viewName : "";
            this.viewDesc = viewDesc != null ? viewDesc : "";
        }
    }

    public DataUploadHandler() {

    }

    /**
     * Delegates with isNewImport false, and with no view name, description, config, property map
     * or join info.
     */
    public DataUploadHandler(ZDBRequest request, boolean isLastBatch, Long viewID, Long dbId, String callBackObj, Boolean autoIdentifyImportConfig, Boolean overrideImportProps) throws Exception {
        this(request, false, isLastBatch, viewID, dbId, null, null, null, null, callBackObj, autoIdentifyImportConfig, overrideImportProps, null);
    }

    public DataUploadHandler(ZDBRequest request, Boolean isNewImport, boolean isLastBatch, Long viewID, Long dbId, String viewName, String viewDesc, ImportConfig ic, HashMap hm, String callBackObj, Boolean autoIdentifyImportConfig, Boolean overrideImportProps) throws Exception {
        this(request, isNewImport, isLastBatch, viewID, dbId, viewName, viewDesc, ic, hm, callBackObj, autoIdentifyImportConfig, overrideImportProps, null);
    }

    /**
     * Either starts a new import, when the request carries no import string or carries "start", or
     * resumes the import named by that string.
     */
    public DataUploadHandler(ZDBRequest request, Boolean isNewImport, boolean isLastBatch, Long viewID, Long dbId, String viewName, String viewDesc, ImportConfig ic, HashMap hm, String callBackObj, Boolean autoIdentifyImportConfig, Boolean overrideImportProps, String joinInfo) throws Exception {
        //Validate for max schedules configured
        long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId, request);
        // The limit check runs before any state is set. The reported limit is the user's value for
        // zdb.batch.import.user.maxschedule, or MAXSCHEDULEALLOWED when that value is -1; for
        // example, a user value of 5 reports 5.
        if (!BatchImportUtil.isNewImportAllowed(viewID, dbId, zuId)) {
            int userLimit = Integer.valueOf(ZDBGeneralUtil.getValueInKeyValuePair(zuId, "zdb.batch.import.user.maxschedule", ":"));
            int maxSchedulesAllowed = (userLimit != (-1)) ? userLimit : BatchImportUtil.MAXSCHEDULEALLOWED;
            throw new ZDBException(ZDBMetaDataErrorCodes.SCHDEULES_ALREADY_IN_QUEUE, new Object[]{maxSchedulesAllowed}, null);
        }
        viewInfo = new ViewInfo(viewName, viewDesc, dbId);
        this.request = request;
        // A null view ID becomes -1, which selects the new-table branches elsewhere.
        this.viewID = viewID != null ? viewID.longValue() : -1;
        this.dbId = dbId;
        this.callBackObj = callBackObj;
        // The request parameter takes precedence over the request attribute of the same name.
        this.impStr = (request.getParam("ZOHO_IMPIDSTR") != null) ? request.getParam("ZOHO_IMPIDSTR") : (request.getAttribute("ZOHO_IMPIDSTR"));
        this.joinInfo = joinInfo;
        if (this.impStr == null || this.impStr.equals("start")) {
            // The duplicate-name check must run before the new string is generated and before any
            // rows are written.
            this.handleNewSchedule();
            this.impStr = generateImpStr();
            LOGGER.log(Level.SEVERE, "Import String successfully generated :: {0}", this.impStr);
            constructimportProps(ic, hm, request);

            // Only an explicitly supplied configuration is kept; it is wrapped in a one-element
            // list so it serializes as a JSON array of ImportConfig.
            if (!autoIdentifyImportConfig) {
                List<ImportConfig> list = new ArrayList<>();
                list.add(ic);
                Gson gson = new Gson();
                Type type = new TypeToken<List<ImportConfig>>() {
                }.getType();
                this.importConfigString = gson.toJson(list, type);
                LOGGER.log(Level.SEVERE, "Import configurations :: {0}", this.importConfigString);
            }
            // The schedule and the sync row are created in one new transaction so that neither
            // exists without the other. The schedule must come first, because createSynStatusEntry
            // writes the instanceID assigned here.
            ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {

                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    instanceID = DataUploadHandler.createOneTimeScheduler(impStr.toString(), request.getZUID());
                    createSynStatusEntry();
                    return true;
                }
            };
            ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
            LOGGER.log(Level.SEVERE, "Import Scheduler successfully created :: {0}", instanceID);
            // Set before updateImportProps, which writes this flag together with the properties.
            this.overrideImportProps = overrideImportProps;
            updateImportProps(this.impProps);
            LOGGER.log(Level.SEVERE, "Import Properties :: {0}", this.impProps.toString());
        } else {
            // For an existing import string, the instance ID, DB ID and properties come from the
            // stored rows.
            this.initializeAttributes();
        }
        if (isLastBatch) {
            this.isLastBatch = true;
        }
    }

    /**
     * Resumes an import from its string alone; it throws if the sync row no longer exists.
     */
    public DataUploadHandler(Object impStr, Boolean isLastBatch) throws Exception {
        this.impStr = impStr;
        this.initializeAttributes();
        if (isLastBatch) {
            this.isLastBatch = true;
        }
    }

    /**
     * Only applies to new tables. It rejects the import when the GetNewImportInQueue query returns
     * a row for the same view name in the same DB with a cutoff of 1,500,000 ms (25 minutes)
     * before now, and it reports the name as duplicated.
     */
    private void handleNewSchedule() throws Exception {
        if (this.viewID == -1) {
            String sql = SQLQueryAPI.getSQLString("GetNewImportInQueue", new Object[][]{
                {"VIEWNAME", this.viewInfo.viewName}, {"DBID", this.dbId}, {"LASTBATCHRECEIVEDTIME", (System.currentTimeMillis() - 1500000L)}
            });
            List result = SQLQueryAPI.getAsList(sql, 1, null);
            if (!result.isEmpty()) {
                throw new ZDBException(ZDBMetaDataErrorCodes.DBOBJECT_NAME_DUPLICATED, new Object[]{ZDBMetaDataUtil.TYPES[0], this.viewInfo.viewName}, null);
            }
        }
    }

    /**
     * fetchImportSyncEntries runs first because it throws when the schedule row is gone and it
     * sets dbId and instanceID.
     */
    public void initializeAttributes() throws Exception {
        this.fetchImportSyncEntries();
        this.fetchImportProps();
    }

    public void fetchImportSyncEntries() throws Exception {
        String sql = SQLQueryAPI.getSQLString("GetImportSyncEntries", new Object[][]{
            {"IMPORT_STR", this.impStr},});
        List<Object[]> result = SQLQueryAPI.getAsListOfArray(sql, null);
        // An empty result is reported as the schedule having been paused or stopped while running.
        if (result.isEmpty()) {
            throw new ZDBException(ZDBMetaDataErrorCodes.SCHEDULE_PAUSED_OR_STOPPED_WHILE_RUNNING, new Object[]{}, null);
        }
        this.instanceID = (Long) result.get(0)[0];
        this.dbId = (Long) result.get(0)[1];
    }

    /**
     * Reads the first property row for the import string. Columns 3, 30, 31 and 32 are decrypted
     * in place before ImportProps is built, matching the ENCRYPTED_ parameters written by
     * updateImportProps.
     */
    public void fetchImportProps() throws Exception {
        String sql = SQLQueryAPI.getSQLString("GetBatchImportProps", new Object[][]{
            {"IMPORT_STR", this.impStr}
        });
        ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(sql, null);
        Object[] obj = result.get(0);
        // URL and on-premise table name, schema and custom query are stored encrypted
        obj[3] = EARUtil.decrypt(obj[3]);
        obj[30] = EARUtil.decrypt(obj[30]);
        obj[31] = EARUtil.decrypt(obj[31]);
        obj[32] = EARUtil.decrypt(obj[32]);
        this.impProps = new ImportProps(obj);
    }

    /**
     * Writes download status 3 with the message shown to the user; createSynStatusEntry starts at
     * 1, and upateSynStatusEntry sets 2.
     */
    public void handleFileUploadFailure(String errorMsg) throws Exception {

        String sql = SQLQueryAPI.getSQLString("MarkFileUploadFailure", new Object[][]{
            {"FILE_DOWNLOADSTATUS", 3},
            {"USERERRORMSG", errorMsg},
            {"IMPORT_STR", this.impStr},});
        SQLQueryAPI.execute(sql, null);
    }

    /**
     * Builds the ImportProps array from the request map in the same layout that fetchImportProps
     * reads; only positions 0 to 32 are used by the ImportProps constructor.
     */
    public void constructimportProps(ImportConfig ic, HashMap hm, ZDBRequest req) throws Exception {
        Object[] importProps = new Object[40];
        importProps[0] = this.viewID;
        importProps[1] = hm.get("FILETYPE");
        importProps[2] = hm.get("LOCATION");
        importProps[3] = hm.get("ZDBFILENAME");
        // A new table always appends; otherwise the ZDBEXIMPORTTYPE value is upper-cased, so
        // "updateadd" becomes UPDATEADD.
        String importType = (this.viewID == (-1) ? "APPEND" : ((String) hm.get("ZDBEXIMPORTTYPE")).toUpperCase());
        importProps[4] = importType;
        String matchingColsId = "";
        // Matching columns are resolved only for the three update types. Each display name is
        // looked up in lower case in the view's map and replaced by element 0 of its entry, with
        // commas between entries; for example, two names give "a,b". An unknown name throws
        // IMPORT_MATCHING_COLUMN_NOT_PRESENT, and a null or empty array leaves the value "".
        if (importType.equalsIgnoreCase("UPDATEADD") || importType.equalsIgnoreCase("DELETEUPDATEADD") || "UPDATEONLY".equalsIgnoreCase(importType)) {
            ViewConfig vc = ZDBCacheAPI.getConfig(this.viewID, req);
            String[] matchColsArr = (String[]) hm.get("ZOHO_MATCHING_COLUMNS");
            if (matchColsArr != null && matchColsArr.length != 0) {
                HashMap<String, Object[]> dispNameMap = vc.allViewColLCaseDispNameMap;
                for (int i = 0; i < matchColsArr.length; i++) {
                    if (i > 0) {
                        matchingColsId += ",";
                    }
                    Object[] col = dispNameMap.get(matchColsArr[i].toLowerCase());
                    if (col == null) {
                        throw new ZDBException(ZDBImportErrorCodes.IMPORT_MATCHING_COLUMN_NOT_PRESENT, new Object[]{matchColsArr[i]}, null);
                    } else {
                        matchingColsId += col[0];
                    }
                }
            }
        }
        importProps[5] = matchingColsId;
        // For a new table, the header flag comes from the ImportConfig; otherwise it comes from
        // FIRSTROWISFIELDS.
        importProps[6] = this.viewID == -1 ? ic.headerPresent : hm.get("FIRSTROWISFIELDS");
        importProps[7] = hm.get("ZOHO_DATE_FORMAT");
        importProps[8] = hm.get("ZOHO_DELIMITER");
        importProps[9] = hm.get("ZOHO_QUOTED");
        importProps[10] = hm.get("ZOHO_SKIPTOP");
        importProps[11] = hm.get("ZOHO_COMMENTCHAR");
        importProps[12] = hm.get("ZOHO_ONIMPORTERROR");
        // A new import starts with an empty previous file name and a failure count of 0.
        importProps[13] = "";
        importProps[14] = 0;
        importProps[15] = hm.get("ZDBSHEETNO");
        importProps[16] = hm.get("ZDBGSHEETNAME");
        // New columns are allowed unless the map says otherwise.
        importProps[17] = hm.get("CANADDNEWCOLUMN") == null ? true : hm.get("CANADDNEWCOLUMN");
        importProps[18] = hm.get("IMPORTHIDDENROWS");
        importProps[19] = hm.get("IMPORTHIDDENCOLS");
        importProps[20] = hm.get("ZOHO_THOUSAND_SEP");
        importProps[21] = hm.get("ZOHO_DECIMAL_SEP");
        // Formula-column import starts as false and the failure warning count as 0.
        importProps[22] = (Object) false;
        importProps[23] = hm.get("RETAIN_COLNAMES");
        importProps[24] = 0;
        importProps[25] = hm.get("AUTHTYPE");
        importProps[26] = hm.get("ZDBFILESUBTYPE");
        importProps[27] = hm.get("CONNECTIONID");
        importProps[28] = hm.get("ONPREMISEDBNAME");
        importProps[29] = hm.get("ONPREMISEQUERYTYPE");
        importProps[30] = hm.get("ONPREMISETBNAME");
        importProps[31] = hm.get("ONPREMISESCHEMA");
        importProps[32] = hm.get("ONPREMISECUSTOMQUERY");

        importProps[38] = null;

        this.impProps = new ImportProps(importProps);
    }

    /**
     * Writes every property under the import string in its own new transaction. Null optional
     * values are sent as TemplateAPI.NULL_OBJECT. The URL and the on-premise table, schema and
     * custom query are encrypted, and the instance's import config, override flag and join info
     * are written with them.
     */
    public void updateImportProps(ImportProps impProps) throws Exception {
        Object importString = this.impStr;
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {

            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                SQLQueryAPI.executeUpdate("ZDBSetSchImportProps", new Object[][]{
                    {"IMPORT_STR", importString}, {"OBJID", impProps.imp_OBJID}, {"FILETYPE", impProps.imp_FILETYPE},
                    {"FILELOCATION", impProps.imp_FILELOCATION}, {"IMPORTTYPE", impProps.imp_IMPORTTYPE},
                    {"MATCHCOLS", impProps.imp_MATCHCOLS}, {"FIRSTROWHEADER", impProps.imp_FIRSTROWHEADER},
                    {"DATEFORMAT", impProps.imp_DATEFORMAT == null ? TemplateAPI.NULL_OBJECT : impProps.imp_DATEFORMAT},
                    {"IMP_SEPARATOR", impProps.imp_SEPARATOR}, {"TEXTQUALIFIER", impProps.imp_TEXTQUAL}, {"SKIPROWS", impProps.imp_SKIPROWS},
                    {"COMMENTCHAR", impProps.imp_COMMENTCHAR}, {"ONIMPERROR", impProps.imp_IMPORTERROR},
                    {"PREVFILENAME", impProps.imp_PREVFILENAME}, {"FAILURECOUNT", impProps.imp_FAILURE_COUNT},
                    {"SHEETNO", impProps.imp_SHEETNO == null ? TemplateAPI.NULL_OBJECT : impProps.imp_SHEETNO},
                    {"GSHEETNAME", impProps.imp_GSHEETNAME == null ? TemplateAPI.NULL_OBJECT : impProps.imp_GSHEETNAME},
                    {"CANADDNEWCOLUMN",  impProps.imp_NEWCOLUMN},{"IMPORTHIDDENROWS",  impProps.imp_IMPORTHIDDENROW},{"IMPORTHIDDENCOLS",  impProps.imp_IMPORTHIDDENCOLS},
                    {"THOUSANDSEPSYMBOL",  impProps.imp_THOUSANDSEPSYMBOL},
                    {"DECIMALSEPSYMBOL",  impProps.imp_DECIMALSEPSYMBOL},
                    {"IMPORTFORMULACOLS",  impProps.imp_FORMULACOLS},
                    {"RETAIN_COLNAMES",  impProps.imp_RETAINCOLNAMES},
                    {"SCHFAILUREWARNMAILCOUNT" , impProps.imp_FAILURE_WARN_COUNT == null ? TemplateAPI.NULL_OBJECT : impProps.imp_FAILURE_WARN_COUNT},
                    {"AUTHENTICATIONTYPE", impProps.imp_AUTHENTICATIONTYPE},
                    {"FILESUBTYPE", impProps.imp_FILESUBTYPE == null ? TemplateAPI.NULL_OBJECT : impProps.imp_FILESUBTYPE},
                    {"CONNECTIONID", impProps.imp_CONNECTIONID == null ? TemplateAPI.NULL_OBJECT : impProps.imp_CONNECTIONID},
                    {"ONPREMISEDBNAME", impProps.imp_ONPREMISEDBNAME == null ? TemplateAPI.NULL_OBJECT : impProps.imp_ONPREMISEDBNAME},
                    {"ONPREMISEQUERYTYPE", impProps.imp_ONPREMISEQUERYTYPE == null ? TemplateAPI.NULL_OBJECT : impProps.imp_ONPREMISEQUERYTYPE},                    
                    {"IMPORTCONFIG", importConfigString == null ? TemplateAPI.NULL_OBJECT : importConfigString},
                    {"OVERRIDE_IMPORTPROPS", overrideImportProps},
                    {"JOININFO", joinInfo == null ? TemplateAPI.NULL_OBJECT : joinInfo},
                    {"ENCRYPTED_URL", EARUtil.encrypt(impProps.imp_URL)},
                    {"ENCRYPTED_ONPREMISETBNAME", impProps.imp_ONPREMISETBNAME == null ? TemplateAPI.NULL_OBJECT : EARUtil.encrypt(impProps.imp_ONPREMISETBNAME)},
                    {"ENCRYPTED_ONPREMISESCHEMA", impProps.imp_ONPREMISESCHEMA == null ? TemplateAPI.NULL_OBJECT : EARUtil.encrypt(impProps.imp_ONPREMISESCHEMA)},
                    {"ENCRYPTED_ONPREMISECUSTOMQUERY", impProps.imp_ONPREMISECUSTOMQUERY == null ? TemplateAPI.NULL_OBJECT : EARUtil.encrypt(impProps.imp_ONPREMISECUSTOMQUERY)},
                }, null, true);

                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
    }

    /**
     * Creates an enabled one-time task for BATCH_IMPORT_CLASS_DETAILS on the import thread pool,
     * with no transaction timeout (-1). The task receives the import string as its only parameter,
     * IMPSTR, and the returned schedule ID becomes instanceID.
     */
    public static Long createOneTimeScheduler(String importStr, Long zuid) throws Exception {
        // The delay comes from batch.import.schedule.starttime, 120000 ms by default; it is parsed
        // as an Integer, so the setting must fit an int.
        long scheduleTime = Integer.valueOf(ZDBGlobalSettings.get("batch.import.schedule.starttime", "120000"));
        String schedulerName = ZDBSchedulerUtil.getOneTimeSchedulerName(scheduleTime);
        DefaultTaskInputParams uniqDtIp = new DefaultTaskInputParams(importStr, "IMPSTR", "java.lang.String");
        ArrayList<DefaultTaskInputParams> additionaldtIpList = new ArrayList<DefaultTaskInputParams>();
        Long zuId = zuid;
        MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(BATCH_IMPORT_CLASS_DETAILS, uniqDtIp,
                additionaldtIpList, schedulerName, false, zuId, null);
        OptJobProps ojp = APIFactoryProvider.getOptJobProps();
        ojp.setTxnTimeOut(-1);
        ojp.setIsEnabled(true);
        mjp.setThreadPoolName(ZDBImportUtil.ZR_IMPORT_THREADPOOL_NAME);
        return ZDBSchedulerUtil.addSchedule(mjp, ojp);
    }

    /**
     * Inserts the sync row with upload status 1 and sync status 0. Its execution time is now plus
     * the same start delay, so with the default, now + 120000. It must run after instanceID is
     * set.
     */
    public void createSynStatusEntry() throws Exception {
        long scheduleTimeInMilliSec = Integer.valueOf(ZDBGlobalSettings.get("batch.import.schedule.starttime", "120000"));
        String sql = SQLQueryAPI.getSQLString("AddSyncEntires", new Object[][]{
            {"INSTANCEID", this.instanceID}, {"IMPORT_STR", this.impStr}, {"FILEUPLOADSTATUS", 1},
            {"VIEWID", this.viewID}, {"DBID", this.dbId}, {"VIEWNAME", this.viewInfo.viewName}, {"SYNCSTATUS", 0}, {"ZUID", this.request.getZUID()},
            {"CALLBACKCLASS", this.callBackObj}, {"LASTBATCHRECEIVETIME", System.currentTimeMillis()}, {"ERRORMSG", ""}, {"USERERRORMSG", ""}, {"TIMEOFEXEC", System.currentTimeMillis() + scheduleTimeInMilliSec}
        });
        SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(this.instanceID));
    }

    /**
     * Sets download status 2 in a separate new transaction, so it does not depend on the caller's
     * transaction.
     */
    public void upateSynStatusEntry() throws Exception {
        String sql = SQLQueryAPI.getSQLString("MarkFileUploadSuccess", new Object[][]{
            {"FILE_DOWNLOADSTATUS", 2}, {"IMPORT_STR", this.impStr}
        });
        SQLQueryAPI.executeUpdateInNewTxn(sql, new RptSQLAdapter(instanceID), new NewTxnAndSqlLogBinDets(false));
    }

    /**
     * For view 42 at time 1000 ms this gives "1000_42". For a new table in DB 7 named Sales it
     * gives "1000_7_Sales", which ties the string to the view name checked by handleNewSchedule.
     */
    public Object generateImpStr() {
        if (this.viewID != null && this.viewID != -1) {
            return System.currentTimeMillis() + "_" + this.viewID;
        } else {
            return System.currentTimeMillis() + "_" + this.dbId + "_" + this.viewInfo.viewName;
        }
    }

    /**
     * Stores the file in DFS with the DB's organisation encryption for the import's file type,
     * then links it to the import string. The result is marked as a batch import carrying the
     * string and view ID, with canUpdateUserRes false.
     */
    public ImportResult upload(File fileObj) throws Exception {

        Long dfsId = DFSUtil.writeTempFileForDBWithOrgIDEncryption(fileObj, this.dbId, this.impProps.imp_FILETYPE);
        this.includeDFSEntry(dfsId);
        if (isLastBatch == true) {
            upateSynStatusEntry();
        }
        ImportResult ir = new ImportResult();
        ir.isBatchImport = true;
        ir.impIdStr = (this.impStr).toString();
        ir.objId = this.viewID;
        ir.canUpdateUserRes = false;
        return ir;
    }

    /**
     * Adds the DFS link with status 1 and refreshes the last-batch-received time in one new
     * transaction, so the two updates are committed together.
     */
    public void includeDFSEntry(Long dfsId) throws Exception {
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                String sql = SQLQueryAPI.getSQLString("AddDFSEntriesForImport", new Object[][]{
                    {"IMPORT_STR", impStr}, {"DFSID", dfsId}, {"STATUS", 1}
                });
                SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(instanceID));
                Long updateTime = System.currentTimeMillis();
                sql = SQLQueryAPI.getSQLString("UpdateLastBatchReceivedTime",
                        new Object[][]{
                            {"LASTBATCHRECEIVEDTIME", updateTime},
                            {"IMPORT_STR", impStr}
                        });
                SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(instanceID));
                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
    }

    /**
     * Task name and class handed to the scheduler as the job that runs the queued import.
     */
    public static final String[] BATCH_IMPORT_CLASS_DETAILS = new String[]{"BatchImportTask", "com.adventnet.zoho.db.batchimport.ZDBScheduleBatchImportTask"};
}
