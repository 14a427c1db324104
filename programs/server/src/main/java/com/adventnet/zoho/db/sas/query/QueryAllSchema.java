package com.adventnet.zoho.db.sas.query;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.adventnet.zoho.db.sas.ZDBSQLSlaveQueryAPI;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletResponse;

/**
 * Admin work over every schema of every cluster: a query run in each schema, old temporary
 * tables dropped, indexes that did not reach the slave, and the bookkeeping of users' schemas and
 * tables.
 */
public class QueryAllSchema {
    private static final Logger LOGGER = Logger.getLogger(QueryAllSchema.class.getName());

    /** Work done in one schema; a failure is logged and the other schemas go on. */
    private interface SchemaWork {
        void run(RptSlaveAdapter adapter) throws Exception;
    }

    private final String query;

    /** Keeps the query that the methods below run in each schema. */
    public QueryAllSchema(Object query, ZDBRequestHttpImpl request) {
        this.query = (String) query;
    }

    /** Runs the request's QUERY in every schema and writes each schema's rows as CSV lines. */
    public QueryAllSchema(HttpServletResponse httpServletResponse, ZDBRequestHttpImpl request) throws Exception {
        this(httpServletResponse, request, null);
    }

    /**
     * As above; each schema's rows, the header first and each with an added empty last column,
     * go through the handler before they are written.
     */
    public QueryAllSchema(HttpServletResponse httpServletResponse, ZDBRequestHttpImpl request, ProcessResultAndAddColumnHandler processResultAndAddColumnHandler) throws Exception {
        this(request.getRequiredParam("QUERY"), request);
        PrintWriter pw = httpServletResponse.getWriter();
        boolean addColumn = processResultAndAddColumnHandler != null;
        forEachSchema(adapter -> {
            List<Object[]> rows = select(query, adapter, addColumn);
            if (addColumn) {
                processResultAndAddColumnHandler.doOperation(rows);
            }
            synchronized (pw) {
                pw.println("# " + adapter.credForGetConn.ipAddr + " " + adapter.credForGetConn.dbName); // No I18N
                for (Object[] row : rows) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < row.length; i++) {
                        sb.append(i > 0 ? "," : "").append(row[i] == null ? "" : '"' + row[i].toString().replace("\"", "\"\"") + '"');
                    }
                    pw.println(sb);
                }
            }
        });
    }

    /** Drops, in every schema, the tables that the query lists (first column). */
    public void doDropTmpTables(PrintWriter printWriter) throws Exception {
        forEachSchema(adapter -> {
            for (Object table : SQLQueryAPI.getAsList(query, 1, adapter)) {
                SQLQueryAPI.executeUpdate("DROP TABLE IF EXISTS " + table, adapter); // No I18N
                synchronized (printWriter) {
                    printWriter.println(adapter.credForGetConn.dbName + "." + table + " dropped<BR>"); // No I18N
                }
            }
        });
    }

    /**
     * For the tables that the query lists (first column), writes the indexes that a schema holds
     * on its cluster's master but not on the slave the cluster reads from.
     */
    public void findnonReplicatedIndexes(PrintWriter printWriter) throws Exception {
        forEachSchema(adapter -> {
            DBServerIpCred master = adapter.credForGetConn;
            String slaveIp = ZDBSQLSlaveQueryAPI.getSSlvOrSlvIpThatCanBeUsedInCluster(master.ipAddr);
            if (slaveIp == null || slaveIp.equals(master.ipAddr)) {
                return;
            }
            DBServerIpCred slave = new DBServerIpCred(slaveIp, master.userName, master.passWd, master.dbName);
            for (Object table : SQLQueryAPI.getAsList(query, 1, adapter)) {
                Set<String> missing = indexNames(master, table.toString());
                missing.removeAll(indexNames(slave, table.toString()));
                if (!missing.isEmpty()) {
                    synchronized (printWriter) {
                        printWriter.println(master.ipAddr + " " + master.dbName + "." + table + " : " + missing + "<BR>"); // No I18N
                    }
                }
            }
        });
    }

    /** Schedules of the instances the query lists that have no owner (0) get the ZUID of their task input. */
    public void updateZuidforInstanceIds(PrintWriter printWriter) throws Exception {
        for (Object instanceId : SQLQueryAPI.getAsList(query, 1, SQLQueryAPI.getJbossDBAdapter())) {
            Long id = ((Number) instanceId).longValue();
            Persistence persistence = ZDBPersistenceUtil.getPurePersistence(id);
            Criteria byInstance = new Criteria(Column.getColumn("ZR_Default_Task_Input", "INSTANCE_ID"), id, QueryConstants.EQUAL);
            Criteria zuidInput = byInstance.and(new Criteria(Column.getColumn("ZR_Default_Task_Input", "VARIABLE_NAME"), "ZUID", QueryConstants.EQUAL));
            Row input = persistence.get("ZR_Default_Task_Input", zuidInput).getRow("ZR_Default_Task_Input");
            if (input == null) {
                printWriter.println(id + " : no ZUID input<BR>"); // No I18N
                continue;
            }
            DataObject dobj = persistence.get("ZR_Task_Input", new Criteria(Column.getColumn("ZR_Task_Input", "INSTANCE_ID"), id, QueryConstants.EQUAL));
            Row task = dobj.getRow("ZR_Task_Input");
            task.set("OWNERZUID", Long.valueOf(input.get("VARIABLE_VALUE").toString()));
            dobj.updateRow(task);
            persistence.update(dobj);
            printWriter.println(id + " : " + task.get("OWNERZUID") + "<BR>"); // No I18N
        }
    }

    /** Marks the schemas already marked as closed users' or old ones as free to delete. */
    public static void markCanDeleteStatusTrue() throws Exception {
        int count = SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBMarkCanDeleteStatusTrue"), SQLQueryAPI.getJbossDBAdapter());
        LOGGER.log(Level.INFO, "Schemas marked deletable: {0}", count);
    }

    /** Marks the schemas of closed users and the old schemas of moved users, and writes the counts. */
    public static void markClosedUserAndUserOldSchemas(HttpServletResponse httpServletResponse, ZDBRequestHttpImpl request) throws Exception {
        int closed = SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBMarkClosedUserSchemas"), SQLQueryAPI.getJbossDBAdapter());
        int old = SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBMarkUserOldSchemas"), SQLQueryAPI.getJbossDBAdapter());
        httpServletResponse.getWriter().println("Closed user schemas marked : " + closed + "<BR>Old schemas marked : " + old); // No I18N
    }

    /** Stores the size of every user table, schema by schema, as each schema reports it. */
    public static void updateUserTableSize(HttpServletResponse httpServletResponse, ZDBRequestHttpImpl request) throws Exception {
        forEachSchema(adapter -> {
            String sql = SQLQueryAPI.getSQLString("ZDBGetTableSizesOfSchema", new Object[][] {{"SCHEMANAME", adapter.credForGetConn.dbName}});
            for (Object[] size : SQLQueryAPI.getAsListOfArray(sql, adapter)) {
                SQLQueryAPI.executeUpdate("ZDBUpdateUserTableSize", new Object[][] {{"TABLENAME", size[0]}, {"SIZE", size[1]}}, SQLQueryAPI.getJbossDBAdapter());
            }
        });
    }

    private static void forEachSchema(SchemaWork work) throws Exception {
        new ClusterwiseProcessor() {
            @Override
            public void processSchema(RptSlaveAdapter adapter) {
                try {
                    work.run(adapter);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Failed in schema " + adapter.credForGetConn.dbName, e); // No I18N
                }
            }
        }.process();
    }

    /** The rows of the query, the column names first; with addColumn each row ends in an empty slot. */
    private static List<Object[]> select(String sql, RptSlaveAdapter adapter, boolean addColumn) throws Exception {
        List<Object[]> rows = new ArrayList<Object[]>();
        int extra = addColumn ? 1 : 0;
        try (Connection con = adapter.getConnection();
             java.sql.Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            Object[] header = new Object[md.getColumnCount() + extra];
            for (int i = 1; i <= md.getColumnCount(); i++) {
                header[i - 1] = md.getColumnLabel(i);
            }
            rows.add(header);
            while (rs.next()) {
                Object[] row = new Object[md.getColumnCount() + extra];
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row[i - 1] = rs.getObject(i);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static Set<String> indexNames(DBServerIpCred cred, String table) throws Exception {
        Set<String> names = new LinkedHashSet<String>();
        try (Connection con = cred.getConnection();
             ResultSet rs = con.getMetaData().getIndexInfo(con.getCatalog(), null, table, false, true)) {
            while (rs.next()) {
                if (rs.getString("INDEX_NAME") != null) {
                    names.add(rs.getString("INDEX_NAME"));
                }
            }
        }
        return names;
    }
}
