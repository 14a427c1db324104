/*
 * Runs one-off metadata migrations against the resource metadata database through the shared
 * adapter, with most updates wrapped in TransactionUtil callbacks. ZA_M99_CatchUpMigration is the
 * entry point that chains the numbered groups, and each group calls one or more worker methods.
 * Most workers catch and log their own failures, so a broken step usually leaves the rest of the
 * chain running. Several workers point the thread-local context at a generated ID before doing
 * per-row work and restore the saved context in a finally block. The public stopMigration flag is
 * read only by the ZSOID population step, which returns early when it is set.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.integ.AdapterUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Stateless apart from the lazily created shared instance and the stopMigration flag, so every
 * worker can be called on its own.
 */
public class OPMigrationHandler5100
{
    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler5100.class.getName());
    private static OPMigrationHandler5100 migration = null;
    /**
     * Checked once, at the start of ZSOIDPopulationInZDBUserListAndZDBDatabase; setting it later
     * does not interrupt a loop that is already running.
     */
    public static boolean stopMigration=false;

    /**
     * Creates the single instance on the first call and returns that same object on every later
     * call.
     */
    public static OPMigrationHandler5100 getInstance() {
        if (migration==null) {
            migration = new OPMigrationHandler5100();
        }
        return migration;
    }

    /**
     * Runs the groups in order, then the ColDB table move. Adapter lookup in the ZSOID step sits
     * outside its try block; apart from that, failures are logged inside each worker and do not
     * reach this method.
     */
    public void ZA_M99_CatchUpMigration()
    {
        ZA_M92_Migration();
        ZA_M93_1_Migration();
        ZA_M94_Migration();
        ZA_M98_Migration();
        ColDBTableMigration();

        // Add all ZA_MXX_Migration() methods above and don't add code here directly
    }

    public void ZA_M92_Migration()
    {
        ZAM92DashInvalidThemePropRemovalMig();
        ZRExpColMigration();
    }

    public void ZA_M93_1_Migration()
    {
        ZAConnConnectionIDToConnVsConnectionsMigration();
    }

    public void ZA_M94_Migration()
    {
        ZSOIDPopulationInZDBUserListAndZDBDatabase();
    }

    public void ZA_97_2_Migration()
    {
        ZAM97TabularViewMaterializedForColMigration();
    }

    public void ZA_M98_Migration()
    {
        TimeDurSubTypesAdditionMig();
    }


    //Purpose - Removing invalid props in theme object
    public void ZAM92DashInvalidThemePropRemovalMig()
    {
        try
        {
            TransactionUtil.invokeInTransaction(callBackData -> {
                try
                {
                    Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
                    Long currentTime = System.currentTimeMillis();

                    SQLQueryAPI.executeUpdate("ZADashboardInvalidKeyRemovalModTimeUpdate", new Object[][] {
                        { "MODTIME",
                          currentTime } },
                            adapter);

                    SQLQueryAPI.executeUpdate("ZADashboardInvalidKeyRemoval", new Object[][] {
                        { "MODTIME",
                          currentTime } },
                            adapter,true);
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.SEVERE, "ZAM92: Stack Trace : ", e);
                }
                return true;
            }, null);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
        }
    }

    public void ZRExpColMigration()
    {
        try
        {
            TransactionUtil.invokeInTransaction(callBackData -> {
                try
                {
                    Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
                    Long currentTime = System.currentTimeMillis();

                    // The mod time is stamped first, and the expand/collapse update that follows
                    // takes no parameters.
                    SQLQueryAPI.executeUpdate("ZRUpdateExpandCollapseModTime", new Object[][] {
                        { "MODTIME",
                          currentTime } },
                            adapter,true);

                    SQLQueryAPI.executeUpdate("ZRUpdateExpandCollapse", new Object[][] {
                            },
                            adapter);
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.SEVERE, "ZR3M128: Stack Trace : ", e);
                }
                return true;
            }, null);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
        }
    }

    /**
     * Migration to transfer the existing connectionIds for a customconnector
     * into ConnectorVsConnections Table.
     */
    public void ZAConnConnectionIDToConnVsConnectionsMigration()
    {
        try {
            LOGGER.log(Level.SEVERE, "Intiating Migration for ConnectorVsConnections Table .");
            // Only connectors that have no ConnectorVsConnections row are selected. The left join
            // leaves CONNECTORCONNECTIONID null for them, so running this again skips pairs that
            // were already moved.
            Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
            String getConnections = "select CC.CONNINFOID,CC.CONNECTIONID from CustomConnectorInfo CC "
                    + " left join ConnectorVsConnections CV on CC.CONNINFOID = CV.CONNINFOID where CONNECTORCONNECTIONID is null";
            ArrayList<Object[]> connections = SQLQueryAPI.getAsListOfArray(getConnections, adapter);
            LOGGER.log(Level.SEVERE,
                    "ConnectorId , ConnectionId pairs to be migrated ", (Object) connections);
            ArrayList<Object[]> connectorVsConnection = new ArrayList<>();
            for(Object[] conn:connections) {
                // The current thread-local context is saved per row so the finally block can
                // restore it after the ID generator has been pointed at this connector.
                Object threadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
                try
                {
                    Long customConnectorInfoId = (Long)conn[0];
                    Long connectionId = (Long)conn[1];
                    // The sequence value below is generated with the thread local scoped to the
                    // connector ID, so every generated ID belongs to its connector's context.
                    APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(customConnectorInfoId);
                    long connectorConnectionId = ZDBMetaDataUtil.getNextSeqGenValue("ConnectorVsConnections.ID");
                    // Row layout is {newId, connectorInfoId, connectionId}; the named insert query
                    // reads this layout through the ConnectionIdsInfo parameter.
                    Object[] connVsConnectionPair = new Object[]
                    {connectorConnectionId, customConnectorInfoId, connectionId};
                    connectorVsConnection.add(connVsConnectionPair);
                }
                catch (Exception ex)
                {
                    LOGGER.log(Level.SEVERE, "ConnectorVsConnectionsMig error for {0}", String.valueOf(conn[0]));
                    LOGGER.log(Level.SEVERE, "ConnectorVsConnectionsMig error", ex);
                }
                finally
                {
                    APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocal);
                }
            }
            LOGGER.log(Level.SEVERE,
                       "ConnectorId , ConnectionId pairs being inserted into ConnectorVsConnections Table",
                       (Object) connectorVsConnection);
            // All collected rows go in through one multi-row insert inside a single transaction
            // callback. The size check uses the fetched list, not the built list.
            TransactionUtil.invokeInTransaction(callBackData -> {
                if(connections.size() > 0)
                {
                    String insertConnectorVsConnections = SQLQueryAPI.getSQLString(
                            "ZAInsConnectorVsConnections",
                            new Object[][]{{"ConnectionIdsInfo", connectorVsConnection}});
                    SQLQueryAPI.executeUpdate(insertConnectorVsConnections, adapter);
                }
                return true;
            }, null);
        } catch(Throwable th) {
            LOGGER.log(Level.SEVERE, "Stack Trace : ", th);
        }
    }

    /**
     * Migration to populate ZSOID based on userzuid in ZDBUserList and in ZDBDatabase
     * Fetch the updated user list from table and populate the zsoid column based on the zuids
     */
    public void ZSOIDPopulationInZDBUserListAndZDBDatabase() {
        Long dbMasterId = null;
        String schemaName = null;
        Long resultTableId = -1L;
        String ownerZuidCol = null;
        String clusterCol = null;
        String schemaCol = null;
        Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
        // The setting is a JSON object with keys table, ownerzuidcol, clustercol and schemacol.
        // When it is absent or fails to parse, resultTableId stays -1 and the column names stay
        // null.
        String propVal = ZDBGlobalSettings.get("za.swim.moveduserdet.store");

        if (propVal != null) {
            try {
                JSONObject tableNColDet = new JSONObject(propVal);
                if (tableNColDet != null) {
                    resultTableId = Long.parseLong(tableNColDet.get("table").toString());
                    ownerZuidCol = tableNColDet.get("ownerzuidcol").toString();
                    clusterCol = tableNColDet.get("clustercol").toString();
                    schemaCol = tableNColDet.get("schemacol").toString();
                }
            } catch (Exception exe) {
                LOGGER.log(Level.SEVERE, "Exception in parsing json", exe);
            }
        }
        try {
            dbMasterId = APIFactoryProvider.getThreadLocalAPI().getDBMasterId();
            schemaName = APIFactoryProvider.getThreadLocalAPI().getSchemaName();
            if(stopMigration) {
                LOGGER.log(Level.INFO,"Stop migration triggered. Skipping migration for {0} - {1" +
                        "}", new Object[]{dbMasterId, schemaName});
                return;
            }

            // Key used by isSameSchema, for example master 5 and schema s1 give "5_s1".
            String dbMasterId_Schema = dbMasterId + "_" + schemaName;
            // GROUP BY OWNER_ZUID,ID yields one row per owner/ID pair, so one owner can show up
            // several times.
            ArrayList<Object[]> ownerZuidsDetList = SQLQueryAPI
                    .getAsListOfArray("SELECT OWNER_ZUID, ID from ZDBUserList where " + "ZSOID is " + "NULL GROUP BY OWNER_ZUID,ID", adapter);
            StringBuffer strBuff = new StringBuffer();
            int listSize = ownerZuidsDetList.size();
            boolean dataEntered = false;
            int batch = 1;
            Long lastMovedZuid = null;
            for (int i = 0; i < listSize; i++) {
                Object[] ownerZuidDet = ownerZuidsDetList.get(i);
                Long ownerZuid = (Long) ownerZuidDet[0];
                Long seqGenId = (Long) ownerZuidDet[1];
                if(ZDBGeneralUtil.isSameSchema(dbMasterId_Schema, seqGenId)) {
                    Long zsoId = null;
                    //for updating zsoid
                    try {
                        // A ZSOID is written only when the lookup returns a value that is neither
                        // null nor -9753L. The update sets every null-ZSOID row of that owner at
                        // once, and continue then skips the closed-user check.
                        zsoId = ZDBServiceOrgAPI.getServiceZSOID((Long) ownerZuidDet[0]);
                        if (zsoId != null && zsoId != -9753L) {
                            String q1 = "UPDATE ZDBUserList set ZSOID = " + zsoId + " where OWNER_ZUID = " + ownerZuid + " and ZSOID is NULL";
                            updateQueryInTransaction(q1);
                            LOGGER.log(Level.INFO,"ZDBUserList zsoid population completed for zuId {0} :: {1} ", new Object[]{ownerZuid, zsoId});
                            continue;
                        }
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE,"Exception in getting zsoid for zuId {0} ", new Object[]{ownerZuid});
                        LOGGER.log(Level.SEVERE,"Exception in getting zsoid", ex);
                    }
                    //for checking invalid zuid
                    try
                    {
                        // This is reached only when the lookup threw or gave no usable ZSOID. Rows
                        // are deleted only if the owner is a closed user; otherwise they stay with
                        // a null ZSOID.
                        if (ZDBZIDUtil.isClosedUser(ownerZuid))
                        {
                            String delQry1 = "delete from ZDBUserList where OWNER_ZUID=" + ownerZuid + " AND ZSOID IS NULL";
                            updateQueryInTransaction(delQry1);
                            LOGGER.log(Level.INFO,"ZDBUserList zsoid deletion completed 1 for zuId {0} ", new Object[]{ownerZuid});
                        }
                    }
                    catch (Exception ex1)
                    {
                        LOGGER.log(Level.SEVERE,"IsClosedUser check failed for zuId {0} exp {1}", new Object[]{ownerZuid, ex1});
                    }
                } else {
                    // Both settings default to "true" when unset. Recording moved users takes
                    // precedence, and deletion happens only when recording is turned off.
                    if("true".equals(ZDBGeneralUtil.getPropFromConfiguration("za.swim.get.moveduserdet","true"))){
                        if (dataEntered) {
                            strBuff.append(",");
                        }
                        // Each tuple is quoted as ('zdbid','zuid','dbMasterId','schema') and
                        // comma-joined onto the pending batch.
                        Long zdbid = ZDBMetaDataUtil.getZRUserTableUniqueIDGenerator(resultTableId).nextValue();
                        strBuff.append("('" + zdbid + "','" + ownerZuid + "','" + dbMasterId + "','" + schemaName + "')");
                        dataEntered = true;
                        lastMovedZuid = ownerZuid;
                        // The flush test uses i, the position in the full list, and not the number
                        // of moved rows buffered. With 2500 rows all moved, flushes happen at
                        // i=1000 (1001 tuples), i=2000 (1000) and i=2499 (499).
                        if ((i > 0 && i % 1000 == 0) || i == listSize - 1) {
                            //Insert the collected batch in its own transaction
                            try {
                                String insertQry = "INSERT INTO T_" + resultTableId + " (__ZDBID," + ownerZuidCol + "," + clusterCol + "," + schemaCol + ") values " + strBuff.toString();
                                TransactionUtil.invokeInTransaction(callBackData -> {
                                    // The adapter is chosen with the zuid of the row that triggers
                                    // the flush, not of each tuple in the batch.
                                    SQLQueryAPI.executeUpdate(insertQry, AdapterUtil.getResourceMetaDataAdapter(String.valueOf(ownerZuid)));
                                    return true;
                                }, null);
                            } catch (Exception exp1) {
                                LOGGER.log(Level.SEVERE, "<br> *** Data uploaded failed *** {0} exp {1}", new Object[]{batch, exp1});
                            }
                            // The buffer is cleared even when the insert failed, so a failed batch
                            // is logged and dropped rather than retried with the next one.
                            strBuff.setLength(0);
                            dataEntered = false;
                            LOGGER.log(Level.INFO, "<br> *** Data uploaded Batch *** {0}", new Object[]{batch});
                            batch += 1;
                        }
                    } else if("true".equals(ZDBGeneralUtil.getPropFromConfiguration("za.swim.delete.moveduserdet","true"))) {
                        String delQry = "delete from ZDBUserList where OWNER_ZUID=" + ownerZuid + " AND ZSOID IS NULL";
                        updateQueryInTransaction(delQry);
                        LOGGER.log(Level.INFO,"ZDBUserList zsoid deletion completed for zuId {0} ",new Object[]{ownerZuid});
                    }
                }
            }
            // Flushes tuples left over when the last rows of the list were same-schema rows. If
            // the final row was a moved one, the in-loop flush already emptied the buffer and
            // dataEntered is false here.
            if (dataEntered) {
                String insertQry = "INSERT INTO T_" + resultTableId + " (__ZDBID," + ownerZuidCol + "," + clusterCol + "," + schemaCol + ") values " + strBuff.toString();
                String lastZuid = String.valueOf(lastMovedZuid);
                try {
                    // Uses the last moved zuid for adapter selection, matching the in-loop flush.
                    TransactionUtil.invokeInTransaction(callBackData -> {
                        SQLQueryAPI.executeUpdate(insertQry, AdapterUtil.getResourceMetaDataAdapter(lastZuid));
                        return true;
                    }, null);
                    LOGGER.log(Level.INFO, "<br> *** Data uploaded Batch *** {0}", new Object[]{batch});
                } catch (Exception exp1) {
                    LOGGER.log(Level.SEVERE, "<br> *** Data uploaded failed *** {0} exp {1}", new Object[]{batch, exp1});
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured when populating zsoid in ZDBUserList ", e);
            LOGGER.log(Level.SEVERE, "Exception when updating populating zsoid in ZDBUserList : {0} {1}", new Object[]{dbMasterId, schemaName});
        }
    }

    /**
     * Turns materialized formula columns on type-1 objects into on-the-fly formulas, one
     * transaction per column. The config flag, default true, allows skipping the whole step.
     */
    public void ZAM97TabularViewMaterializedForColMigration() {
        try {
            Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
            //boolean for allowed/skipping materialized to on the fly conversion in migration
            if(Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("za.can.process.change.tv.on.the.fly.forCol.migration",
                    "true"))) {
                String sql = "SELECT A.ID as ColId,A.PARENTVIEWID as ViewId,C.ZSOID as ZsoId FROM ZDBColumn A JOIN ZDBDBObject B ON" +
                        " A.PARENTVIEWID=B.ID JOIN ZDBDatabase C ON B.DBID=C.ID \n" +
                        "WHERE A.ISMATERIALIZED=1 AND A.DISP_FORMULA IS NOT NULL AND B.TYPE = 1";
                ArrayList<Object[]> formulaDets = SQLQueryAPI.getAsListOfArray(sql, adapter);
                int index = 0;
                int formulaDetsSize = formulaDets.size();
                // Captured once before the loop. Each iteration's finally block restores this same
                // context and clears the current solution, so state set for one column does not
                // leak into the next.
                Object threadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
                for (index = 0; index < formulaDetsSize; index++) {
                    // Pauses 50 ms before rows 0, 100, 200 and so on. An interruption during the
                    // sleep is caught by the outer handler and ends the whole loop.
                    if(index % 100 == 0){
                        Thread.sleep(50);
                    }
                    Long colId = ((Long) formulaDets.get(index)[0]);
                    Long viewId = ((Long) formulaDets.get(index)[1]);
                    Long zsoid = ((Long) formulaDets.get(index)[2]);
                    try
                    {
                        // The context, solution and request owner have to be set before the
                        // transaction, because the conversion runs under them. The request acts as
                        // the organisation's super admin.
                        APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(viewId);
                        ZASolutionUtil.setCurrentZASolution(ZASolutionUtil.getZASolution(zsoid));
                        Long adminZuId = ZDBServiceOrgAPI.getSuperAdmin(zsoid);
                        ZDBRequestInternalThreadImpl request = new ZDBRequestInternalThreadImpl("System Schedule", "system@mail.example", "DERIVEDFIELD", adminZuId);
                        TransactionUtil.invokeInTransaction(callBackData -> {
                            ZDBCustomFormula.changeMaterializedFieldToOnTheFly(viewId, colId, request);
                            return true;
                        }, null);
                    }
                    catch (Exception e)
                    {
                        LOGGER.log(Level.SEVERE,"Exception while changing custom formula",e);
                    }
                    finally {
                        APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocal);
                        ZASolutionUtil.removeCurrentZASolution();
                    }
                }
            }
        }   catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception in ZAM97TabularViewMaterializedForColMigration",e);
        }
    }

    //DurSubType & timeSubType migration
    public void TimeDurSubTypesAdditionMig() {
        try {
            Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
            // Both sub-type queries run in one callback, duration first and then time; 3000 is
            // passed through to invokeInTransaction as given.
            TransactionUtil.invokeInTransaction(callBackData -> {
                String sql_durType = SQLQueryAPI.getSQLString("DurSubTypeAdditionMigration", true);
                LOGGER.log(Level.SEVERE, "DurSubTypeAdditionMigration - Query : {0} $$started$$",sql_durType);
                SQLQueryAPI.executeUpdate(sql_durType, adapter);

                String sql_timeType = SQLQueryAPI.getSQLString("TimeSubTypeAdditionMigration", true);
                LOGGER.log(Level.SEVERE, "TimeSubTypeAdditionMigration - Query : {0} $$started$$",sql_timeType);
                SQLQueryAPI.executeUpdate(sql_timeType, adapter);

                LOGGER.log(Level.SEVERE, "TimeDurSubTypesAdditionMig - Query1 : {0}, - Query2 : {1} $$finished$$",new Object[]{sql_durType,sql_timeType});
                return true;
            }, null, 3000);
        }   catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Stack Trace : ",e);
        }
    }

    /**
     * Each call opens its own transaction, so the per-owner updates and deletes in the ZSOID step
     * are separate from one another. Exceptions are passed to the caller.
     */
    public static void updateQueryInTransaction(String query) throws Exception {
        Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
        TransactionUtil.invokeInTransaction(callBackData -> {
            SQLQueryAPI.executeUpdate(query, adapter);
            return true;
        }, null);
    }
    //inserting data to ColDBConfiguredUsers
    public void ColDBTableMigration(){
        // Each old table is copied into its replacement before it is dropped, all in one callback.
        // Reversing the order would lose the rows. The log line prints only the drop statement,
        // because query has been reassigned by then.
        try {
            Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
            TransactionUtil.invokeInTransaction(callBackData -> {
                String query = "insert into ColDBConfiguredUsers (select * from ColDBCustomer)";
                SQLQueryAPI.executeUpdate(query, adapter);
                query="drop table ColDBCustomer";
                SQLQueryAPI.executeUpdate(query, adapter);
                LOGGER.log(Level.SEVERE,"[HA] {0} is executed successfully",new Object[]{query});

                query = "insert into ColDBConfiguredWorkspaces (select * from ColDBConfiguredDatabases)";
                SQLQueryAPI.executeUpdate(query, adapter);
                query="drop table ColDBConfiguredDatabases";
                SQLQueryAPI.executeUpdate(query, adapter);
                LOGGER.log(Level.SEVERE,"[HA] {0} is executed successfully",new Object[]{query});
                return true;
            }, null);
        }
        catch(Exception e){
            // Only the exception message is passed as the log parameter, so the stack trace is not
            // recorded.
            LOGGER.log(Level.SEVERE,"Error in update db using sql queries for ppm 5100",e.getMessage());
        }
    }
}
