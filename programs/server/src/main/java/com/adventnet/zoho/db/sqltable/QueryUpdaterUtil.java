package com.adventnet.zoho.db.sqltable;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.sas.ZDBSQLSlaveQueryAPI;
import com.adventnet.zoho.db.staticcontent.ZDBContentCacheServlet;
import com.zoho.reports.framework.formula.CustomFormulaConfig;
import com.zoho.reports.framework.query.DDLApi;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.DefaultRSHandlers;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import java.io.File;
import java.sql.ResultSetMetaData;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Filling and swapping the tables of query tables. The _Old methods are the earlier way, kept for
 * comparing the two: the query's rows are written to a file on the database server (select into
 * outfile) and loaded into the table from there (load data infile).
 */
public class QueryUpdaterUtil {
    private static final Logger LOGGER = Logger.getLogger(QueryUpdaterUtil.class.getName());
    private static final String MODULE = "QueryUpdaterUtil"; // No I18N

    public static final String QT_OUTFILE_DIR = "QT_OUTFILE_DIR";

    /** Sets the storage engine of the table (MySQL). */
    public static void changeTheEngineType(String tableName, String engine, Long id) throws Exception {
        DDLApi.executeDDLUpdate("ALTER TABLE " + tableName + " ENGINE=" + engine, new RptSQLAdapter(id).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING)); // No I18N
    }

    /**
     * Deletes a file that a query wrote on the user's database server: here in development mode,
     * else on that server over SSH.
     */
    public static void delTempFileForQtOLDImpl(long id, String filePath, Long timeout) throws Exception {
        if (ZDBContentCacheServlet.ISDEVELOPMENTMODE) {
            new File(filePath).delete();
        } else {
            AppSerToDBSerSsh.deleteFile(filePath, ZDBSQLSlaveQueryAPI.getDBSerIpAddr(id), timeout);
        }
    }

    /** Runs the select into outfile query and returns the rows written. */
    public static int executeSelectIntoQuery_Old(String query, Long id, String killMessage, Object[] columns, Long maxTime) throws Exception {
        int rows = SQLQueryAPI.executeSelectIntoOutQuery(query, new RptSQLAdapter(id, true, killMessage, maxTime == null ? -1L : maxTime.longValue(), MODULE));
        LOGGER.log(Level.INFO, "{0} rows of {1} columns written out", new Object[] {rows, columns == null ? null : columns[1]});
        return rows;
    }

    /** Runs the load data query into the table and returns the rows loaded. */
    public static int fillTheTable_old(String query, Long id, String name2, ZDBRequest request, String killMessage, Long maxTime) throws Exception {
        RptSQLAdapter adapter = new RptSQLAdapter(id, true, killMessage, maxTime == null ? -1L : maxTime.longValue(), MODULE);
        return DDLApi.executeDDLUpdate(query, adapter.txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
    }

    /** The result columns of the select: [0] their names joined by commas, [1] how many there are. */
    public static Object getColumnNamesAsStringWithCommaSeparator_Old(String selectQuery, Long id, Object obj) throws Exception {
        ResultSetMetaData meta = (ResultSetMetaData) SQLQueryAPI.executeQuery("SELECT * FROM (" + selectQuery + ") qtcols WHERE 1 = 0", new DefaultRSHandlers.MetaDataResultSetHandler(), null, new RptSQLAdapter(id)); // No I18N
        StringBuilder cols = new StringBuilder();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            cols.append(i > 1 ? "," : "").append(meta.getColumnLabel(i));
        }
        return new Object[] {cols.toString(), meta.getColumnCount()};
    }

    /** [0] the select writing its rows to the file, [1] the load of the file into the table (the caller adds the column list). */
    public static String[] getSelectIntoAndLoadDataQueriesForGivenSelQuery_Old(String selectQuery, String filePath, String tableName) {
        String file = filePath.replace("'", "''");
        return new String[] {
            selectQuery + " INTO OUTFILE '" + file + "'", // No I18N
            "LOAD DATA INFILE '" + file + "' INTO TABLE " + tableName // No I18N
        };
    }

    /** Computes the custom formula columns of the query table in the given table; whether it has any. */
    public static boolean handleCustomFormulaCols(Long id, String tableName, ZDBRequest request) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(id, request);
        LinkedHashMap<String, String> formulas = new LinkedHashMap<String, String>();
        for (Object[] viewCol : vc.viewCols) {
            CustomFormulaConfig cfc = vc.getCustomFormulaConfig((Long) viewCol[0]);
            if (cfc != null) {
                formulas.put((String) viewCol[1], cfc.getDispActFormula());
            }
        }
        if (formulas.isEmpty()) {
            return false;
        }
        ZDBDataAPI.updateAllDerivedColumns(tableName, formulas, null, null, null);
        return true;
    }

    /** Puts the table newTableName in the place of the table tableName and drops the old one, in the namespace. */
    public static void renameTableAndDropTable(String newTableName, String tableName, Object nameSpace) throws Exception {
        renameTableAndDropTable(newTableName, tableName, new RptSQLAdapter(nameSpace), new NewTxnAndSqlLogBinDets(false));
    }

    /** As above, each step in a new transaction of the adapter. */
    public static void renameTableAndDropTable(String newTableName, String tableName, Adapter adapter, NewTxnAndSqlLogBinDets dets) throws Exception {
        String swapName = "SWAP__" + tableName + "_" + System.currentTimeMillis(); // No I18N
        SQLQueryAPI.executeUpdateInNewTxn(SQLQueryAPI.getSQLString("ZDBRenameQry", new Object[][] {{"FROMTABLENAME", tableName}, {"TOTABLENAME", swapName}}), adapter, dets);
        SQLQueryAPI.executeUpdateInNewTxn(SQLQueryAPI.getSQLString("ZDBRenameQry", new Object[][] {{"FROMTABLENAME", newTableName}, {"TOTABLENAME", tableName}}), adapter, dets);
        SQLQueryAPI.executeUpdateInNewTxn("DROP TABLE IF EXISTS " + swapName, adapter, dets); // No I18N
    }
}
