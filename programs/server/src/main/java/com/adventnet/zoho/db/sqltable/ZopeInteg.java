package com.adventnet.zoho.db.sqltable;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Admin console work on the database server, from the request's attributes: SCHEMANAME the schema
 * to work in, TABLENAME a table id, SELQRY a query and KILLTIME the longest it may run.
 */
public class ZopeInteg {
    private final ZDBRequestHttpImpl request;

    public ZopeInteg(ZDBRequestHttpImpl request) {
        this.request = request;
    }

    /** Updates the planner's statistics of the table TABLENAME of the database. */
    public String analyzeTable(Object nameSpace) throws Exception {
        String tableName = "T_" + request.getAttribute("TABLENAME"); // No I18N
        SQLQueryAPI.execute((ZDBGeneralUtil.isPGBuild() ? "ANALYZE " : "ANALYZE TABLE ") + tableName, new RptSQLAdapter(nameSpace)); // No I18N
        return tableName + " analyzed"; // No I18N
    }

    /** The server's running statements, as an HTML table. */
    public String getFullProcessList() throws Exception {
        return SQLQueryAPI.getResultAsHtmlTable(SQLQueryAPI.getSQLString("ZDBGetFullProcListQry"), new RptSQLAdapter(request.getAttribute("SCHEMANAME")));
    }

    /**
     * Runs SELQRY in SCHEMANAME, stopped after KILLTIME, and writes its rows as CSV to a file of
     * the query table folder; answers the rows written and the file.
     */
    public String hitSelectIntoOutFileQuery() throws Exception {
        Object killTime = request.getAttribute("KILLTIME");
        RptSQLAdapter adapter = SQLQueryAPI.getAdapter(request.getAttribute("SCHEMANAME"), true, "Query ran past its time limit", killTime == null ? -1L : ((Number) killTime).longValue(), "ZopeInteg", request); // No I18N
        ArrayList<Object[]> rows = SQLQueryAPI.getAsListOfArray((String) request.getAttribute("SELQRY"), adapter);
        File file = new File(ZohoDBConversion.getFilePathToStoreInAppServer(), "selqry_" + System.currentTimeMillis() + ".csv"); // No I18N
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            for (Object[] row : rows) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < row.length; i++) {
                    sb.append(i > 0 ? "," : "").append(row[i] == null ? "" : '"' + row[i].toString().replace("\"", "\"\"") + '"');
                }
                pw.println(sb);
            }
        }
        return rows.size() + " rows written to " + file.getAbsolutePath(); // No I18N
    }
}
