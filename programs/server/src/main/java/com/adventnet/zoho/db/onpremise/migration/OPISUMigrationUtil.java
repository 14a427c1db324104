/*
 * Runs database steps used during upgrades. One path opens a plain JDBC connection from the driver
 * name, URL, user and encrypted password in conf/database_params.conf under the working directory.
 * It runs either a batch of updates or one select in a single read-committed transaction and
 * returns the rows as maps keyed by upper-case column name. The other path,
 * changeColDataTypeForConnectors, works through the framework query API inside a new transaction.
 * It finds the physical table and column ids for the given service, table and column names, alters
 * each column's type, and then updates the column metadata for the ones that changed.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.reports.integ.AdapterUtil;

import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class OPISUMigrationUtil {

    private static final Logger LOGGER = Logger.getLogger(OPISUMigrationUtil.class.getName());
    private static final String HOME = System.getProperty("user.dir");
    private static final String MEREPORTS_DBPARAMS = HOME + File.separator + "conf" + File.separator + "database_params.conf";
    /**
     * Declared after HOME and the file path so that both are set when loadDBParams runs during
     * class loading.
     */
    private static final Properties DB_PARAMS = loadDBParams();

    /**
     * If the file is missing or unreadable, the error is logged and an empty Properties is kept,
     * so every later getProperty returns null.
     */
    private static Properties loadDBParams() {
        Properties dbParams = new Properties();
        try (FileReader reader = new FileReader(MEREPORTS_DBPARAMS)) {
            dbParams.load(reader);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while loading db params: ", e);
        }
        return dbParams;
    }

    /**
     * Sets Status to '3' on every ServerStatus row. executeQueryInDatabase already commits or
     * rolls back itself; anything that still escapes is logged at INFO and not rethrown, so the
     * caller goes on.
     */
    public static void updateQueryInZReports() {
        try {
            executeQueryInDatabase(new String[]{"UPDATE ServerStatus SET Status = '3'"}, true);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception while updating query in accounts database.{0}", new Object[]{ex.getMessage()});
        }
    }

    /**
     * Does not throw on database errors: it logs them and returns the list as filled so far, which
     * is empty for updates and may be partial for a select that fails while reading. For a select,
     * only queries[0] is run, so an empty array fails there and is logged.
     */
    public static List<Map<String, Object>> executeQueryInDatabase(String[] queries, boolean isUpdateQuery) {
        List<Map<String, Object>> results = new ArrayList<>();
        Connection connection = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            // NullPointerException is caught as well, because a missing drivername key passes null
            // to Class.forName.
            Class.forName(DB_PARAMS.getProperty("drivername"));
        } catch (ClassNotFoundException | NullPointerException e) {
            LOGGER.log(Level.SEVERE, "Exception: ", e);
            return results;
        }
        try {
            Properties dbConProps = new Properties() {{
                setProperty("user", DB_PARAMS.getProperty("username"));
                // The conf file holds the password encrypted, so it is decrypted here before it
                // goes to the driver.
                setProperty("password", CryptoUtil.decrypt(DB_PARAMS.getProperty("password")));
                setProperty("tcpKeepAlive", "true");
            }};

            connection = DriverManager.getConnection(DB_PARAMS.getProperty("url"), dbConProps);
            // With auto-commit off, all updates commit together at the end. If the second of three
            // updates fails, the rollback below also undoes the first one.
            connection.setAutoCommit(false);
            connection.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);

            stmt = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);

            if (isUpdateQuery) {
                for (String query : queries) {
                    int rowsAffected = stmt.executeUpdate(query);
                    LOGGER.log(Level.INFO, "UPDATE query executed successfully: {0}:: affected {1} rows", new Object[]{query, rowsAffected});
                }
            } else {
                String query = queries[0];
                rs = stmt.executeQuery(query);

                ResultSetMetaData metaData = rs.getMetaData();
                int columnCount = metaData.getColumnCount();

                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= columnCount; i++) {
                        // Keys are upper-cased, so callers look up ID, not id. Two columns whose
                        // names differ only in case map to one key, and the later column's value
                        // is kept.
                        row.put(metaData.getColumnName(i).toUpperCase(), rs.getObject(i));
                    }
                    results.add(row);
                }
                LOGGER.log(Level.INFO, "SELECT query executed successfully, retrieved {0} rows", results.size());
            }

            // Also runs after a select, which only ends the read transaction.
            connection.commit();
            LOGGER.log(Level.INFO, "Transaction committed successfully");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while executing transaction: ", e);
            try {
                if (connection != null) {
                    // Connection is null here when DriverManager.getConnection itself failed, so
                    // there is nothing to roll back.
                    connection.rollback();
                    LOGGER.log(Level.INFO, "Transaction rolled back");
                }
            } catch (Exception rollbackEx) {
                LOGGER.log(Level.SEVERE, "Exception while rolling back: ", rollbackEx);
            }
        } finally {
            // Closed in reverse order of opening: result set, statement, then connection.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while closing the connection: ", e);
            }
        }
        return results;
    }

    /**
     * Generic method to change column data type for connector tables/columns
     *
     * @param serviceNames - Service names to filter tables
     * @param moduleName - Module name (table name)
     * @param fieldName - Field name (column name)
     * @param pgDataType - PostgreSQL data type to change to
     * @param zaDataType - ZohoAnalytics data type
     * @param colMaxSize - Maximum column size
     * @param subType - Column subtype
     * @param colType - Column type
     * @param needSRL - Is needed for SRL
     * @throws Exception - Any exception during migration
     */
    public static void changeColDataTypeForConnectors(String[] serviceNames, String moduleName, String fieldName, String pgDataType, String zaDataType, long colMaxSize, int subType, int colType, boolean needSRL) throws Exception {
        // The lookup and the metadata updates run inside a new framework transaction. Each column
        // alter catches its own error, but errors in the lookup or in the metadata updates are not
        // caught in this method.
        TransactionUtil.invokeInNewTransaction(callBackData -> {
            String tableIDvsColIDsQry = SQLQueryAPI.getSQLString("GetITOMTableColIds", new Object[][]{
                    {"SERVICENAME", serviceNames},
                    {"TABLENAME", moduleName},
                    {"COLUMNNAME", fieldName}
            });

            HashMap tableVsColIDs = new HashMap();
            Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
            // Fills tableVsColIDs from result columns 1 and 2, which the loop below reads as table
            // id and column id.
            SQLQueryAPI.getAsHashmap(tableIDvsColIDsQry, tableVsColIDs, 1, 2, false, adapter);

            if (!tableVsColIDs.isEmpty()) {
                List<Object> migratedColIDs = new ArrayList<>();
                // Physical names are built from the ids; for example, table id 1001 and column id
                // 7 give T_1001 and C_7. A failed alter is logged and skipped so the rest still
                // run, and only ids that succeeded go on to the metadata updates.
                tableVsColIDs.forEach((tableID, colID) -> {
                    try {
                        SQLQueryAPI.executeUpdate("ChangeColumnDataType", new Object[][]{
                                {"TABLENAME", "T_" + tableID},
                                {"COLUMNNAME", "C_" + colID},
                                {"DATATYPE", pgDataType}
                        }, AdapterUtil.getResourceMetaDataAdapter(TransactionOption.EXISTING_OR_CREATE_TXN), true);
                        migratedColIDs.add(colID);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "#######[Migration] Exception while changing the datatype for the column id {0} of table id {1}#######", new Object[]{colID, tableID});
                        LOGGER.log(Level.SEVERE, "Error Trace: ", e);
                    }
                });

                // If every alter failed, no metadata is changed and the transaction still ends
                // normally.
                if (migratedColIDs.isEmpty()) {
                    return true;
                }
                // For example, ids 7, 9 and 12 become "7,9,12", used both as COLUMNIDS and in the
                // IN list below.
                String colIdsCommaSeparated = StringUtils.join(migratedColIDs, ',');

                SQLQueryAPI.executeUpdate("ColumnDetailsChangeDataType", new Object[][]{
                        {"COLUMNIDS", colIdsCommaSeparated},
                        {"DATATYPE", zaDataType},
                        {"MAXSIZE", colMaxSize}
                }, adapter);

                // Built by string concatenation, with needSRL written as true or false. For
                // example, subType 2, colType 5, needSRL false and ids 7,9 give: UPDATE ZDBColumn
                // SET SubType=2, ColType=5, IsNeededForSRL=false WHERE Id IN (7,9).
                String zdbColSql = "UPDATE ZDBColumn SET SubType=" + subType + ", ColType=" + colType + ", " +
                        "IsNeededForSRL=" + needSRL + " WHERE Id IN (" + colIdsCommaSeparated + ")";
                SQLQueryAPI.executeUpdate(zdbColSql, adapter);
                LOGGER.log(Level.INFO, "Migrated columns:: {0}", colIdsCommaSeparated);
            }
            return true;
        }, null);
    }
}
