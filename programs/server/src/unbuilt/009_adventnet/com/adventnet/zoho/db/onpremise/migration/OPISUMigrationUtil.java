/*
 * Gives the on-premise upgrade two kinds of database access. executeQueryInDatabase opens its own
 * JDBC connection from the driver, url, user and encrypted password in conf/database_params.conf
 * under the working directory, read once at class load, and runs a batch of updates or one select
 * under a single commit; updateQueryInZReports uses it to set ServerStatus.
 * changeColDataTypeForConnectors works through SQLQueryAPI instead, altering matched connector
 * columns and then their column metadata inside one TransactionUtil callback.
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

public class OPISUMigrationUtil
{
    private static final Logger LOGGER = Logger.getLogger(OPISUMigrationUtil.class.getName());
    private static final String HOME = System.getProperty("user.dir");
    private static final String MEREPORTS_DBPARAMS = OPISUMigrationUtil.HOME + File.separator + "conf" + File.separator + "database_params.conf";

    /**
     * Loaded once at class initialisation; if the file is missing or unreadable the error is
     * logged and the properties stay empty, so later getProperty calls return null.
     */
    private static final Properties DB_PARAMS = loadDBParams();

    private static Properties loadDBParams()
    {
        Properties dbParams = new Properties();
        try (FileReader reader = new FileReader(MEREPORTS_DBPARAMS))
        {
            dbParams.load(reader);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while loading db params: ", e);
        }
        return dbParams;
    }

    public static void updateQueryInZReports()
    {
        try
        {
            // With isUpdateQuery true the returned list stays empty, and it is ignored here.
            executeQueryInDatabase(new String[]{"UPDATE ServerStatus SET Status = '3'"}, true);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.INFO,"Exception while updating query in accounts database.{0}",new Object[]{ex.getMessage()});
        }
    }

    /**
     * Runs every string in queries as an update when isUpdateQuery is true, or only queries[0] as
     * a select otherwise, and commits once at the end. An exception after the driver loads is
     * logged and rolls back the whole batch; the returned list then holds any rows read before the
     * failure. Update calls and a failed driver load return an empty list. Result set, statement
     * and connection are closed in finally, in that order.
     */
    public static List<Map<String, Object>> executeQueryInDatabase(String[] queries, boolean isUpdateQuery)
    {
        List<Map<String, Object>> results = new ArrayList<>();
        Connection connection = null;
        Statement stmt = null;
        ResultSet rs = null;

        try
        {
            Class.forName(DB_PARAMS.getProperty("drivername"));
        }
        catch (final ClassNotFoundException e)
        {
            LOGGER.log(Level.SEVERE, "Exception: ", e);
            return results;
        }

        try
        {
            Properties dbConProps = new Properties() {{
                setProperty("user", DB_PARAMS.getProperty("username"));
                // The file holds the password encrypted; it is decrypted with the imported
                // CryptoUtil before connecting.
                setProperty("password", CryptoUtil.decrypt(DB_PARAMS.getProperty("password")));
                setProperty("tcpKeepAlive", "true");
            }};

            connection = DriverManager.getConnection(DB_PARAMS.getProperty("url"), dbConProps);
            // Auto-commit is off so all queries in a batch commit together at the end or roll back
            // together on error.
            connection.setAutoCommit(false);
            connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

            stmt = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);

            if (isUpdateQuery)
            {
                for (String query : queries)
                {
                    int rowsAffected = stmt.executeUpdate(query);
                    LOGGER.log(Level.INFO, "UPDATE query executed successfully: {0}:: affected {1} rows",
                               new Object[]{query, rowsAffected});
                }
            }
            else
            {
                rs = stmt.executeQuery(queries[0]);

                ResultSetMetaData metaData = rs.getMetaData();
                int columnCount = metaData.getColumnCount();

                while (rs.next())
                {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= columnCount; i++)
                    {
                        // Column names are upper-cased as keys, so selecting id and Name gives
                        // keys ID and NAME; two columns with the same name keep only the later
                        // value.
                        row.put(metaData.getColumnName(i).toUpperCase(), rs.getObject(i));
                    }
                    results.add(row);
                }
                LOGGER.log(Level.INFO, "SELECT query executed successfully, retrieved {0} rows", results.size());
            }

            connection.commit();
            LOGGER.log(Level.INFO, "Transaction committed successfully");

        }
        catch (final Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while executing transaction: ", e);
            try
            {
                if (connection != null)
                {
                    connection.rollback();
                    LOGGER.log(Level.INFO, "Transaction rolled back");
                }
            }
            catch (final Exception exex)
            {
                LOGGER.log(Level.SEVERE, "Exception while rolling back: ", exex);
            }
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (final Exception e)
            {
                LOGGER.log(Level.SEVERE, "Exception while closing the connection: ", e);
            }
        }

        return results;
    }

    /**
     * Looks up table id to column id pairs for the given services, table name and field name
     * through GetITOMTableColIds, then alters each physical column C_<colId> of table T_<tableId>
     * to pgDataType. Only ids whose alter succeeds get their ColumnDetails type and max size and
     * their ZDBColumn SubType, ColType and IsNeededForSRL updated; no match, or no successful
     * alter, leaves the metadata untouched.
     */
    public static void changeColDataTypeForConnectors(String[] serviceNames, String moduleName, String fieldName, String pgDataType, String zaDataType, long colMaxSize, int subType, int colType, boolean needSRL) throws Exception
    {
        TransactionUtil.invokeInNewTransaction((callBackData) -> {
            String tableIDvsColIDsQry = SQLQueryAPI.getSQLString("GetITOMTableColIds",new Object[][]{
                    {"SERVICENAMES",serviceNames},
                    {"TABLENAME",moduleName},
                    {"COLUMNNAME",fieldName}
            }); // Returns tableIds vs colIds
            HashMap tableVsColIDs = new HashMap();
            Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
            SQLQueryAPI.getAsHashmap(tableIDvsColIDsQry, tableVsColIDs, 1, 2, false, adapter);
            if(!tableVsColIDs.isEmpty()){
                // An alter failure for one column is logged and the loop goes on. The metadata
                // updates below cover only the ids whose alter succeeded.
                List<Object> alteredColIDs = new ArrayList<>();
                tableVsColIDs.forEach((tableID,colID)-> {
                    try {
                        // Each alter passes a fresh adapter obtained with
                        // TransactionOption.EXISTING_OR_CREATE_TXN, while the metadata updates
                        // below reuse the adapter fetched before the loop.
                        SQLQueryAPI.executeUpdate("ChangeColumnDataType", new Object[][]{
                                {"TABLENAME", "T_" + tableID},
                                {"COLUMNNAME", "C_" + colID},
                                {"DATATYPE", pgDataType}
                        }, AdapterUtil.getResourceMetaDataAdapter(TransactionOption.EXISTING_OR_CREATE_TXN), true);
                        alteredColIDs.add(colID);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "#######[Migration] Exception while changing the datatype for the column id {0} of table id {1}#######", new Object[]{colID, tableID});
                        LOGGER.log(Level.SEVERE, "Error Trace: ", e);
                    }
                });
                if (alteredColIDs.isEmpty()) {
                    return true;
                }
                // For example, column ids 101 and 102 give "101,102" for the IN lists below. An
                // empty list never reaches here, so IN () is never built.
                String colIdsCommaSeparated = StringUtils.join(alteredColIDs, ',');
                SQLQueryAPI.executeUpdate("ColumnDetailsChangeDataType", new Object[][]{
                        {"COLUMNIDS", colIdsCommaSeparated},
                        {"DATATYPE", zaDataType},
                        {"MAXSIZE", colMaxSize}
                }, adapter);
                // With subType 2, colType 5, needSRL false and ids "101,102", the statement ends
                // SET SubType=2, ColType=5, IsNeededForSRL=false WHERE Id IN (101,102).
                String zdbColSql = "UPDATE ZDBColumn SET SubType="+subType+", ColType="+colType+", IsNeededForSRL="+needSRL+" WHERE Id IN ("+colIdsCommaSeparated+")";
                SQLQueryAPI.executeUpdate(zdbColSql, adapter);
                LOGGER.log(Level.INFO,"Migrated columns:: {0}",colIdsCommaSeparated);
            }
            return true;
        }, null);
    }
}
