package com.adventnet.zoho.db.importutil;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.newscheduler.DefaultTaskInputParams;
import com.adventnet.zoho.db.common.newscheduler.MandatoryJobProps;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.OptCalendarProps;
import com.adventnet.zoho.db.framework.server.scheduler.OptJobProps;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.EARUtil;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Imports from an MS Access database file: a table or a query's result as CSV, and the schedule
 * and sync state that all tables imported from one such file share (keyed by MSACCESSDBID).
 */
public class ZRMSAccessDatabaseAction {

    private static final Logger LOGGER = Logger.getLogger(ZRMSAccessDatabaseAction.class.getName());

    /** Task name and task class used when building the import schedule. */
    public static final String[] MSACCESS_IMPORT_SCH_CLASS_DETAILS = {"MSAccessScheduleTask", "com.adventnet.zoho.db.importutil.ZRMSAccessScheduleTask"};

    /**
     * Writes the table tableName (mode 1) or the result of customQuery (mode 2) of the Access file
     * storedFileName, in the permanent or the temporary import directory, as a CSV file beside it
     * with the column names as first row, and returns the CSV file's name. The file is read through
     * the JDBC driver for Access files (jdbc:ucanaccess).
     */
    public static String getCSVFileforTable(String tableName, int mode, String customQuery, String storedFileName, ZDBRequest request, boolean isFromPreview, boolean isPermanStore) throws Exception {
        String dir = isPermanStore ? ZDBImportUtil.IMPORTED_PERM_FILE_DIR : ZDBImportUtil.IMPORTED_FILE_DIR;
        String csvFileName = request.getZUID() + "" + System.currentTimeMillis() + ".csv";
        String sql = mode == 1 ? "SELECT * FROM [" + tableName + "]" : customQuery;
        try (Connection conn = DriverManager.getConnection("jdbc:ucanaccess://" + dir + storedFileName + ";memory=true");
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql);
             Writer writer = new OutputStreamWriter(new FileOutputStream(dir + csvFileName), StandardCharsets.UTF_8);
             CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT)) {
            ResultSetMetaData md = rs.getMetaData();
            int count = md.getColumnCount();
            ArrayList<String> names = new ArrayList<>();
            for (int i = 1; i <= count; i++) {
                names.add(md.getColumnLabel(i));
            }
            printer.printRecord(names);
            while (rs.next()) {
                ArrayList<Object> row = new ArrayList<>();
                for (int i = 1; i <= count; i++) {
                    row.add(rs.getObject(i));
                }
                printer.printRecord(row);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Access database conversion failed", e);
            throw new ZDBException(ZDBImportErrorCodes.STATISTICAL_PARSER_FAILED, new Object[]{request.getDomainMap().getProductName(request)}, e);
        }
        return csvFileName;
    }

    /** The sync state of the Access file's tables: 0 SYNCSTATUS, 1 LASTSYNCTIME (null before the first sync). */
    public static Object[] getSyncDetails(Long accessDbId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZRMSAccessGetSyncDetails", new Object[][]{{"MSACCESSDBID", accessDbId}});
        return SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(accessDbId));
    }

    public static void updateSchFailWarnMailCnt(long accessDbId, int count) throws Exception {
        SQLQueryAPI.executeUpdate("ZRMSAccessUpdateSchFailWarnMailCnt", new Object[][]{{"MSACCESSDBID", accessDbId}, {"SCHFAILUREWARNMAILCOUNT", count}}, new RptSQLAdapter(accessDbId));
    }

    /**
     * Runs in a new transaction, so the status persists even if the caller's transaction later
     * rolls back.
     */
    public static void updateSyncStatus(Long accessDbId, int status) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZRMSAccessUpdateSyncStatus", new Object[][]{{"MSACCESSDBID", accessDbId}, {"SYNCSTATUS", status}});
        SQLQueryAPI.executeUpdateInNewTxn(sql, new RptSQLAdapter(accessDbId), new NewTxnAndSqlLogBinDets(false));
    }

    /**
     * Replaces any existing schedule for the Access file, as ZDBMultiTableImport.updateSchedule
     * does for a workbook: the task input is MSACCESSDBID, or SYNC_NOW_MSACCESSDBID for a sync now,
     * and the credentials are attached only when both are non-null.
     */
    public static void updateSchedule(Long accessDbId, String schedulerName, String timezone, Long zuId, boolean isSyncNow, String userName, String password) throws Exception {
        String varName = isSyncNow ? "SYNC_NOW_MSACCESSDBID" : "MSACCESSDBID";
        DefaultTaskInputParams uniqDtIp = new DefaultTaskInputParams(accessDbId.toString(), varName, "java.lang.Long");
        ArrayList<DefaultTaskInputParams> additionaldtIpList = new ArrayList<>();
        OptCalendarProps ocrp = APIFactoryProvider.getOptCalendarProps();
        if (timezone != null) {
            ocrp.setTimeZone(timezone);
        }
        if (userName != null && password != null) {
            String encryptionKey = ZDBSecurityAPI.SECRET_KEY.get("TP");
            additionaldtIpList.add(new DefaultTaskInputParams(CryptoUtil.encrypt(encryptionKey, userName), "USERNAME", "java.lang.String"));
            additionaldtIpList.add(new DefaultTaskInputParams(CryptoUtil.encrypt(encryptionKey, password), "PASSWORD", "java.lang.String"));
            additionaldtIpList.add(new DefaultTaskInputParams(EARUtil.encrypt(userName), "ENCRYPTED_USERNAME", "java.lang.String"));
            additionaldtIpList.add(new DefaultTaskInputParams(EARUtil.encrypt(password), "ENCRYPTED_PASSWORD", "java.lang.String"));
        }
        MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(MSACCESS_IMPORT_SCH_CLASS_DETAILS, uniqDtIp, additionaldtIpList, schedulerName, false, zuId, ocrp);
        OptJobProps ojp = null;
        ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(mjp, ojp);
    }
}
