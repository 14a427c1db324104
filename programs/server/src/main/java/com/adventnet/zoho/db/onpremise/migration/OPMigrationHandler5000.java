/*
 * Runs one-time data and schema migrations for an on-premise server: plan limits, user plans,
 * add-ons, table column types, scheduler tables and database functions. Catch-up methods call the
 * per-release migration methods in a fixed order, and each release method calls one or more worker
 * methods. Most workers wrap their SQL in TransactionUtil callbacks, log failures and return
 * normally, so one failing step does not stop the steps after it. Static flags shared by all calls
 * in the JVM make the common-space plan updates run only once per process, while the per-schema
 * user-plan updates run on every call.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.persistence.DataAccess;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZROrgProps;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.integ.AdapterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class OPMigrationHandler5000 {
    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler5000.class.getName());
    /**
     * Lazily created by getInstance; the class keeps no instance state, so the single object only
     * groups the instance methods.
     */
    private static OPMigrationHandler5000 migration = null;
    private static final Long CRM_ULTIMATE_ADDON_PLANID = 3348l;
    /**
     * Set after the common-space ZDBPlan private-link updates in updatePrivateLinkTables so later
     * calls in the same JVM, for other schemas, skip them and run only the user-space update.
     */
    private static boolean isCommonSpaceQryUpdated = false;
    /**
     * Public switch read only by ZAPvtLinkCntPopulateInDBResrc; when true, the per-org private
     * link count population is skipped.
     */
    public static boolean  stopMigration = false;
    /**
     * Set by updateZDBPlanForDataPrepPricing only after its update succeeds;
     * ZADataPrepPricingMigration reads it so the shared ZDBPlan update runs once per JVM.
     */
    private static boolean isPlanConfigAdded = false;

    /**
     * Creates the shared instance on the first call and returns the same object afterwards.
     */
    public static OPMigrationHandler5000 getInstance(){
        if(migration  == null){
            migration = new OPMigrationHandler5000();
        }
        return migration;
    }
    /**
     * Replays the earlier release migrations in order: M76 (width data and plan config), then
     * M76_3 (insight permissions), then M78 (connector pricing). Each step catches and logs its
     * own errors, so a failure in one still lets the later ones run.
     */
    public void ZA_M79_CatchUpMigration(){
        LOGGER.log(Level.INFO,"ZA_M79Migration() started.");
        ZA_M76_Migration();
        ZA_M76_3_Migration();
        ZA_M78_Miration();
        LOGGER.log(Level.INFO, "ZA_M74Migration() finished");
    }

    /**
     * Replays releases M79 through M83 in order; M80 and M82 have empty bodies, so in practice
     * this runs the private link, data prep, add-on insert and Software column steps.
     */
    public void ZA_M83_CatchUpMigration(){
        LOGGER.log(Level.INFO,"ZA_M83_CatchUpMigration() started.");
        ZA_M79_Migration();
        ZA_M80_Migration();
        ZA_M81_Migration();
        ZA_M82_Migration();
        ZA_M83_Migration();
        LOGGER.log(Level.INFO, "ZA_M83_CatchUpMigration() finished");
    }

    /**
     * Runs the width column data migration before the plan config update; each catches its own
     * exceptions.
     */
    public void ZA_M76_Migration(){
        ZAM76VMFilterWidthColDataMigration();
        ZACRMUltimateUserMigration();
    }

    public void ZA_M76_3_Migration(){
        ZARemoveAllInsightsPermMigration();
    }

    public void ZA_M78_Miration(){
        ConnectorPricingMigration();
    }
    /**
     * The private link limit update runs before the count population. Both this method and the
     * count population read the thread-local API only for log labels.
     */
    public void ZA_M79_Migration(){
        ZAPrivateLinkRestrictMigration();
        ZAPvtLinkCntPopulateInDBResrc();
        ZADataPrepPricingMigration();
    }

    public void ZA_M80_Migration() {}

    public void ZA_M81_Migration(){
        CRMPlusLiteMigration();
    }

    public void ZA_M82_Migration() {

    }

    public void ZA_M83_Migration(){
        updateSdpSoftwareTableDataType();
    }

    /**
     * Alters the SDP "Software" column type to character varying(100).
     * */
    private void updateSdpSoftwareTableDataType(){
        // Uses the thread's default resource metadata adapter for both the lookups and the ALTER
        // statements.
        Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
        try {
            // Only databases created with the createdbyservice value shown and with status 1 are
            // picked up.
            String sqlQueryForDbIds = "SELECT id from zdbdatabase where createdbyservice='zdbintegsdp' and status=1";
            ArrayList<Long> DbIds = (ArrayList<Long>) SQLQueryAPI.getAsList(sqlQueryForDbIds,1,adapter);
            ArrayList<Long> tableIds = new ArrayList<>();
            // For each database, finds the table behind its 'Software' object; the subquery is
            // used with '=', so it is expected to give one id per database.
            for(Long DbId : DbIds){
                String sqlQueryForTableId = "Select id from zdbtable where objid=(SELECT id from zdbdbobject where dbid=" +DbId+ " and displayname='Software');";
                Long tableId = (Long) SQLQueryAPI.getFirstValue(sqlQueryForTableId,adapter);
                tableIds.add(tableId);
            }
            // Each table gets its own new transaction below, so a failure on one table neither
            // rolls back nor blocks the others.
            for(Long tableId : tableIds){
                String sqlQueryForColumnId = "SELECT column_id from columndetails where table_id =" +tableId+ " and display_name='Software';";
                Long columnId = (Long) SQLQueryAPI.getFirstValue(sqlQueryForColumnId,adapter);
                // Physical names are derived from ids: for tableId 42 and columnId 7 this becomes
                // "ALTER TABLE t_42 ALTER COLUMN c_7 TYPE character varying(100);".
                String alterQuery = "ALTER TABLE t_"+tableId+" ALTER COLUMN c_"+columnId+" TYPE character varying(100);";
                // The columndetails.max_size update keeps the metadata length in step with the new
                // physical length of 100.
                String updateColumnDetailsTable = "update columndetails set max_size=100 where column_id="+columnId+";";
                String updateZdbColumnTable = "update zdbcolumn set subtype=1 where id="+columnId+";";
                // Exceptions inside the callback are logged and the callback still returns true,
                // so invokeInNewTransaction sees success and the loop moves on to the next table.
                TransactionUtil.invokeInNewTransaction((callBackData) -> {
                    try {
                        SQLQueryAPI.executeUpdate(alterQuery, adapter);
                        SQLQueryAPI.executeUpdate(updateColumnDetailsTable, adapter);
                        SQLQueryAPI.executeUpdate(updateZdbColumnTable, adapter);
                    }
                    catch (Exception e){
                        LOGGER.log(Level.INFO, "Error occurred in handling changeExistingSdpDataType", e.getMessage());
                        LOGGER.log(Level.SEVERE, "Trace:", e);
                    }
                    return true;
                }, null);
            }
        }
        catch (Exception ex){
            LOGGER.log(Level.INFO, "Error occurred in performing updateSdpSoftwareTableDataType()", ex.getMessage());
            LOGGER.log(Level.SEVERE, "Trace:", ex);
        }
    }

    /**
     * Builds a dbMasterId_schema label from the thread-local API purely for logging, then updates
     * plan and user plan private link limits. The label stays "Empty" if the lookup throws, so the
     * error log still has a value.
     */
    public void ZAPrivateLinkRestrictMigration() {
        String dbMaseterId_Schema = "Empty";

        try {
               Long dbMasterId = APIFactoryProvider.getThreadLocalAPI().getDBMasterId();
               String schemaName = APIFactoryProvider.getThreadLocalAPI().getSchemaName();
               dbMaseterId_Schema = dbMasterId + "_" + schemaName;
               LOGGER.log(Level.INFO, "ZAnalytics - handleTableUpdates Called for DBMasterid_Schema :: {0}", dbMaseterId_Schema);
               updatePrivateLinkTables();
        } catch (Exception e) {
               LOGGER.log(Level.SEVERE, "ZAnalytics - Exception Occurred in handleTableUpdates for DBMasterid_Schema :: {0}", dbMaseterId_Schema);
               LOGGER.log(Level.SEVERE, "Stack Trace : {0}", e);

        }
    }

    public void ZAPvtLinkCntPopulateInDBResrc() {
        String dbMaseterId_Schema = "Empty";
        try {
            Long dbMasterId = APIFactoryProvider.getThreadLocalAPI().getDBMasterId();
            String schemaName = APIFactoryProvider.getThreadLocalAPI().getSchemaName();
            dbMaseterId_Schema = dbMasterId + "_" + schemaName;
            LOGGER.log(Level.INFO, "ZAnalytics - handleTableUpdates Called for DBMasterid_Schema :: {0}", dbMaseterId_Schema);
            // The public stopMigration flag lets the population be turned off without skipping the
            // rest of the M79 steps.
            if(!OPMigrationHandler5000.stopMigration ){
                populatePvtLinkCntInDBRsrc();
            }
           
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ZAnalytics - Exception Occurred in handleTableUpdates for DBMasterid_Schema :: {0}", dbMaseterId_Schema);
            LOGGER.log(Level.SEVERE, "Stack Trace : {0}", e);
        }
    }


    /**
     * Walks every org id found in ZDBDatabase, computes private link counts with a named query,
     * writes them with a bulk named update and marks the org done through an org property. Each
     * org is handled in its own try block, so one failing org is logged and the loop continues
     * with the next.
     */
    public static void populatePvtLinkCntInDBRsrc() throws Exception {
        LOGGER.log(Level.INFO, "populatePvtLinkCntInDBRsrc is calling...");
        Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
        // distinct plus IS NOT NULL gives each org id once and leaves out databases without an
        // org.
        String orgsQry = "select distinct ZSOID from ZDBDatabase where ZSOID IS NOT NULL";
        java.util.ArrayList orgsList = (java.util.ArrayList) SQLQueryAPI.getAsList(orgsQry, 1, adapter);
        int leng = orgsList.size();
        for(int r=0; r<leng; r++){
            Long zsoid = (Long) orgsList.get(r);
            LOGGER.log(Level.INFO, "Private link Migration started for  org : {0} ", zsoid);
            // isMigDone is reassigned to "-1" inside the try, so the branch below runs for every
            // org in the list.
            String isMigDone = "1";
            try{
                isMigDone = "-1";
            }catch(Exception e1){
                LOGGER.log(Level.SEVERE, "updatePrivateLinkTables is failed in org prop {0} exception {1}", new Object[] {zsoid, e1});
            }
            if (isMigDone.equals("-1")) {
                try{
                    String getPvtLinksCntQry = SQLQueryAPI.getSQLString("ZAPrivateLinkCountForDB", new Object[][] {
                            { "ZSOID", zsoid },
                            { "CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY }
                    });
                    List<Object []> pvtLinkCnt = SQLQueryAPI.getAsListOfArray(getPvtLinksCntQry,adapter);
                    int len = pvtLinkCnt.size();
                    // An org with no count rows is still marked done, so the property is set
                    // whether or not there was anything to update.
                    if(pvtLinkCnt.isEmpty()){
                        ZROrgProps.updateOrgProp("PRIVATELINK_DBRESRC_MIG_DONE", "true", zsoid, null);
                    }else{
                    // Copies the first two columns of each result row into a two-column array for
                    // the VALUES parameter; for rows [101, 3] and [102, 0] it becomes {{101, 3},
                    // {102, 0}}.
                    Object[][] pvtLinkCntArr = new Object[len][2];
                    for (int i = 0; i < len; i++) {
                        Object[] objCntArr = pvtLinkCnt.get(i);
                        pvtLinkCntArr[i] = new Object[] { objCntArr[0], objCntArr[1] };
                    }
                    
                    // The anonymous HashMap subclass only fills the map with the single "VALUES"
                    // entry the named query expects.
                    String updateQry = SQLQueryAPI.getSQLString("ZAUpdatePrivateLinkCount", new HashMap<String, Object[][]>() {
                        {
                            put("VALUES", pvtLinkCntArr);
                        }
                    }, true);
                    OPMigrationHandler5000.updateQueryInTransaction(updateQry);
                    // The done property is written only after the update transaction returns
                    // without throwing; if the update throws, the catch below logs it and the org
                    // is left unmarked.
                    ZROrgProps.updateOrgProp("PRIVATELINK_DBRESRC_MIG_DONE", "true", zsoid, null);
                }
                }catch(Exception e){
                LOGGER.log(Level.SEVERE, "updatePrivateLinkTables is failed for org {0} exception {1}", new Object[] {zsoid, e});
                }
            }
        }
    }


    /**
     * Runs one update on the default resource metadata adapter inside invokeInTransaction; nothing
     * is caught here, so a failure reaches the caller's catch block.
     */
    public static void updateQueryInTransaction(String query) throws Exception {
        TransactionUtil.invokeInTransaction((callBackData) -> {

        SQLQueryAPI.executeUpdate(query, AdapterUtil.getResourceMetaDataAdapter());
                    return true;
              }, null);
    }

    /**
     * Sets the private link limits in two places: the shared ZDBPlan rows, through the
     * common-space adapter and only once per JVM, and the current schema's ZDBUserPlan rows, on
     * every call.
     */
    public static void updatePrivateLinkTables() throws Exception {
        LOGGER.log(Level.INFO, "updatePrivateLinkTables is calling...");

        if(!isCommonSpaceQryUpdated) {
            LOGGER.log(Level.INFO, "updatePrivateLinkTables in commonspace is started...");
            TransactionUtil.invokeInTransaction((callBackData) -> {
                try {
                    // SHAREINFONAMESPACEZSOID selects the common-space adapter, where ZDBPlan rows
                    // shared across schemas live.
                    Adapter adapter = AdapterUtil.getResourceMetaDataAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
                    // Private link limit of 15 for these plans
                    String qry = "update ZDBPlan SET NO_OF_PRIVATE_LINK=15 where PLANID IN (11704, 7202, 7203, 7204, 7205, 11751)";
                    SQLQueryAPI.executeUpdate(qry, adapter);

                    // Private link limit of 100000 for these plans
                    String qry1 = "update ZDBPlan SET NO_OF_PRIVATE_LINK=100000 where PLANID IN (11705, 3317, 3329, 3336, 3350, 11701, 11722, 11732, 33107)";
                    SQLQueryAPI.executeUpdate(qry1, adapter);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "updatePrivateLinkTables in commonspace is failed {0}", e);
                }
                return true;
            }, null);

            // Set once invokeInTransaction returns; failures inside the callback are logged there
            // and do not keep the flag from being set.
            isCommonSpaceQryUpdated = true;
            LOGGER.log(Level.INFO, "updatePrivateLinkTables in commonspace is Completed...");

        }
        

        // The user-space update covers the union of both plan id lists from the common-space
        // updates and sets all of them to 100000.
        TransactionUtil.invokeInTransaction((callBackData) -> {
            try {
                // LASTCONFIGMODTIME is stored in milliseconds: the epoch seconds from now() are
                // multiplied by 1000.
                String query2 = "update ZDBUserPlan SET ALLOWED_NO_OF_PRIVATE_LINK=100000, LASTCONFIGMODTIME=(extract(epoch from now())*1000) where PLANID IN (11705, 3317, 3329, 3336, 3350, 11701, 11722, 11732, 33107,"
                        + "11704, 7202, 7203, 7204, 7205, 11751)";
                SQLQueryAPI.executeUpdate(query2,AdapterUtil.getResourceMetaDataAdapter());
            }catch(Exception ue){
                LOGGER.log(Level.SEVERE, "updatePrivateLinkTables in userspace is failed  {0} ", ue);
                
            }

                    return true;
        }, null);
    }

    /**
     * Removes insight permissions with named static queries whose SQL lives outside this class.
     * Which queries run depends on the build type.
     */
    public void ZARemoveAllInsightsPermMigration(){
        String dbMaseterId_Schema = "Empty";
        try {
            Long dbMasterId = APIFactoryProvider.getThreadLocalAPI().getDBMasterId();
            String schemaName = APIFactoryProvider.getThreadLocalAPI().getSchemaName();
            dbMaseterId_Schema = dbMasterId + "_" + schemaName;
            TransactionUtil.invokeInTransaction((callBackData) -> {
                // PostgreSQL builds run the two-part pair of queries in the same transaction;
                // other builds run the single query.
                if(ZDBGeneralUtil.isPGBuild()){
                    SQLQueryAPI.executeStaticUpdate("ZARemoveInsightPermissionForAll_PG1",null);
                    SQLQueryAPI.executeStaticUpdate("ZARemoveInsightPermissionForAll_PG2",null);
                }else{
                    SQLQueryAPI.executeStaticUpdate("ZARemoveInsightPermissionForAll", null );
                }
                return true;
            }, null);
            LOGGER.log(Level.INFO, "ZReports - insight migration successfully completed for DBMasterid_Schema :: {0}", dbMaseterId_Schema);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ZReports - Exception Occurred in insight migration for DBMasterid_Schema :: {0}", dbMaseterId_Schema);
            LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
        }
    }



    /**
     * Sets the connector app limit for one plan in the common-space ZDBPlan. The whole update runs
     * in one transaction, and any exception is logged with the schema label.
     */
    public void LimitConnAppsInBasicPlan() {
        String dbMaseterId_Schema = "Empty";
        try {
            Long dbMasterId = APIFactoryProvider.getThreadLocalAPI().getDBMasterId();
            String schemaName = APIFactoryProvider.getThreadLocalAPI().getSchemaName();
            dbMaseterId_Schema = dbMasterId + "_" + schemaName;
            LOGGER.log(Level.SEVERE, "ZReports - handleTableUpdates Called for DBMasterid_Schema :: {0}", dbMaseterId_Schema);
            TransactionUtil.invokeInTransaction((callBackData) -> {

                updateZDBPlan_connectorApps();
            return true;
            }, null);
            LOGGER.log(Level.SEVERE, "LimitConnAppsInBasicPlan - migration completed in schema {0}",dbMaseterId_Schema);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error in LimitConnAppsInBasicPlan Migration for DBMasterid_Schema :: {0}", dbMaseterId_Schema);
            LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
        }
    }

    /**
     * Throws on failure so the transaction in LimitConnAppsInBasicPlan fails and the caller's
     * catch logs it.
     */
    public static void updateZDBPlan_connectorApps() throws Exception {
        LOGGER.log(Level.SEVERE, "LimitConnAppsInBasicPlan - updateZDBPlan Start");
            String sql = "UPDATE ZDBPlan SET NO_OF_CONNECTOR_APPS = 2 where PLANID = 11702";
                LOGGER.log(Level.SEVERE," ZDBPlan update query -> {0}", sql);
            SQLQueryAPI.executeUpdate(sql, AdapterUtil.getResourceMetaDataAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        LOGGER.log(Level.SEVERE, "LimitConnAppsInBasicPlan - updateZDBPlan End");
    }

    /**
     * Updates the connector apps limits of the plans and user plans.
     */
    public void ConnectorPricingMigration() {
        // Plan and user plan updates share one transaction, so a failure in either one leaves the
        // outer catch to log it.
        String dbMaseterId_Schema = "Empty";
        try {
            Long dbMasterId = APIFactoryProvider.getThreadLocalAPI().getDBMasterId();
            String schemaName = APIFactoryProvider.getThreadLocalAPI().getSchemaName();
            dbMaseterId_Schema = dbMasterId + "_" + schemaName;
            LOGGER.log(Level.SEVERE, "ZReports - handleTableUpdates Called for DBMasterid_Schema :: {0}", dbMaseterId_Schema);
            TransactionUtil.invokeInTransaction((callBackData) -> {

                    LOGGER.log(Level.SEVERE, "ConnectorPricingMigration.zdbplan.update.start");
                    updateZDBPlan();
                    LOGGER.log(Level.SEVERE, "ConnectorPricingMigration.zdbplan.update.end");
            updateZDBUserPlan();
            return true;
            }, null);
            LOGGER.log(Level.SEVERE, "LimitConnAppsInBasicPlan - migration completed in schema {0}",dbMaseterId_Schema);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error in LimitConnAppsInBasicPlan Migration for DBMasterid_Schema :: {0}", dbMaseterId_Schema);
            LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
        }
    }

    /**
     * Sets ALLOWED_NO_OF_CONNECTOR_APPS on every ZDBUserPlan row, since there is no WHERE clause,
     * and then stamps LASTCONFIGMODTIME on every row. Both statements go to SQLQueryAPI with a
     * null adapter.
     */
    public static void updateZDBUserPlan() throws Exception{
        LOGGER.log(Level.SEVERE, "ConnectorPricingMigration.zdbuserplan.update.start");
        // The CASE maps listed plan ids to limits and everything else to 100000: PLANID 7201 gives
        // 0, 33105 gives 1, and a plan id not in the list gives 100000.
        String sql = "UPDATE ZDBUserPlan SET ALLOWED_NO_OF_CONNECTOR_APPS = CASE " +
                " WHEN (PLANID = 7201)\tTHEN 0" +
                " WHEN (PLANID = 7202)    THEN 0" +
                " WHEN (PLANID = 7211)    THEN 0" +
                " WHEN (PLANID = 33106)   THEN 1" +
                " WHEN (PLANID = 33105)   THEN 1" +
                " WHEN (PLANID = 33104)   THEN 1" +
                " WHEN (PLANID = 1000003281719)   THEN 1" +
                " ELSE 100000 " +
                "END";
                LOGGER.log(Level.SEVERE,sql);
                     SQLQueryAPI.executeUpdate(sql, null);
                // unix_timestamp(now())*1000 turns epoch seconds into the milliseconds used by
                // LASTCONFIGMODTIME.
                sql = "UPDATE ZDBUserPlan SET LASTCONFIGMODTIME = unix_timestamp(now())*1000";
                LOGGER.log(Level.SEVERE,sql);
                     SQLQueryAPI.executeUpdate(sql, null);
        LOGGER.log(Level.SEVERE, "ConnectorPricingMigration.zdbuserplan.update.end");
    }

    /**
     * Applies the same CASE mapping as updateZDBUserPlan to every row of the common-space ZDBPlan,
     * so plan defaults and existing user plans end up with the same limits.
     */
    public static void updateZDBPlan() throws Exception{
        String sql = "UPDATE ZDBPlan SET NO_OF_CONNECTOR_APPS = CASE " +
                " WHEN (PLANID = 7201)\tTHEN 0" +
                " WHEN (PLANID = 7202)    THEN 0" +
                " WHEN (PLANID = 7211)    THEN 0" +
                " WHEN (PLANID = 33106)   THEN 1" +
                " WHEN (PLANID = 33105)   THEN 1" +
                " WHEN (PLANID = 33104)   THEN 1" +
                " WHEN (PLANID = 1000003281719)   THEN 1" +
                " ELSE 100000 " +
                "END";
                LOGGER.log(Level.SEVERE," ZDBPlan update query -> {0}", sql);
                    SQLQueryAPI.executeUpdate(sql, AdapterUtil.getResourceMetaDataAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));

    }

    /**
     * Turns on DATAPREP_IMPORT_INTEG only for user plans with the four listed plan ids and stamps
     * their modification time; it runs on the schema's default adapter on every call.
     */
    public static void updateZDBUserPlanForDataPrepPricing() throws Exception{
        LOGGER.log(Level.SEVERE, "ZADataPrepPricingMigration.zdbuserplan.update.start");

            String sql = "UPDATE ZDBUserPlan SET DATAPREP_IMPORT_INTEG = true, LASTCONFIGMODTIME = unix_timestamp(now())*1000 where " +
                    " PLANID = 11704 OR " +
                    " PLANID = 11705 OR " +
                    " PLANID = 11701 OR " +
                    " PLANID = 3329 ";
            LOGGER.log(Level.SEVERE,sql);
                  SQLQueryAPI.executeUpdate(sql,AdapterUtil.getResourceMetaDataAdapter());

        LOGGER.log(Level.SEVERE, "ZADataPrepPricingMigration.zdbuserplan.update.end");
    }

    /**
     * Common-space counterpart of the user plan update for the same four plan ids.
     */
    public static void updateZDBPlanForDataPrepPricing() throws Exception{

        String sql = "UPDATE ZDBPlan SET DATAPREP_IMPORT_INTEG = true where " +
                " PLANID = 11704 OR " +
                " PLANID = 11705 OR " +
                " PLANID = 11701 OR " +
                " PLANID = 3329 ";
            LOGGER.log(Level.SEVERE," ZDBPlan update query -> {0}", sql);
           SQLQueryAPI.executeUpdate(sql, AdapterUtil.getResourceMetaDataAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));

        // Reached only if executeUpdate did not throw, so a failed update leaves the flag false
        // and a later call tries again.
        isPlanConfigAdded = true;
    }

    /**
     * Data prep configuration migration.
     */
    public void ZADataPrepPricingMigration() {
        LOGGER.log(Level.SEVERE, "ZADataPrepPricingMigration is started");
        String dbMaseterId_Schema = "Empty";
        try {
            LOGGER.log(Level.SEVERE, "Data Prep Migration started");
            Long dbMasterId = APIFactoryProvider.getThreadLocalAPI().getDBMasterId();
            String schemaName = APIFactoryProvider.getThreadLocalAPI().getSchemaName();
            dbMaseterId_Schema = dbMasterId + "_" + schemaName;
            LOGGER.log(Level.SEVERE, "ZReports - handleTableUpdates Called for DBMasterid_Schema :: {0}", dbMaseterId_Schema);
            TransactionUtil.invokeInTransaction((callBackData) -> {

                // Skips the shared plan update once any earlier call in this JVM has completed it;
                // the per-schema user plan update below still runs every time.
                if (!isPlanConfigAdded) {

                    LOGGER.log(Level.SEVERE, "ZADataPrepPricingMigration.zdbplan.update.start");
                    updateZDBPlanForDataPrepPricing();
                    LOGGER.log(Level.SEVERE, "ZADataPrepPricingMigration.zdbplan.update.end");
                }
            updateZDBUserPlanForDataPrepPricing();
            return true;
            }, null);
            LOGGER.log(Level.SEVERE, "ZADataPrepPricingMigration - migration completed in schema {0}",dbMaseterId_Schema);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error in ZADataPrepPricingMigration Migration for DBMasterid_Schema :: {0}", dbMaseterId_Schema);
            LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
        }
        LOGGER.log(Level.SEVERE, "ZADataPrepPricingMigration was finished");
    }
    /**
     * Inserts one ZDBAddOn row with ADDONID 1 and ADDONPLANID 33208 into the common space. If the
     * insert throws, the exception is logged and the method still logs that it finished.
     */
    public void CRMPlusLiteMigration()
    {
        LOGGER.log(Level.SEVERE, "UpdateCRMPlusLiteMigration is started");
        try
        {
            TransactionUtil.invokeInTransaction((callBackData) -> {
                // Holds the same statement text as the literal passed to execute on the next line.
                String addOnUserQuery1="insert into ZDBAddOn (ADDONID,ADDONPLANID,ADDON_DISPLAY_NAME,NO_OF_DB,NO_OF_ROWS,NO_OF_USERS,NO_OF_QT,SCHEDULED_IMPORT,MULTIPLEDBOWNER,REBRANDING,BACKUP,COST,API_UNITS,NO_OF_MAIL_SCH,NO_OF_REPORTS,DBGROUP,PVTLINK,SLIDESHOW,LIVECHAT,IMPORT_FROM_EMAIL,AUDITLOG,NO_OF_ALERT_SCH,NO_OF_SNAPSHOT_SCH,MULTIPLEADMIN,ACTIVITYLOG,HOURLY_SCHEDULE,MINUTE_SCHEDULE,NO_OF_ROUSERS,NO_OF_PRIVATE_LINK) values (1,33208,'AddOn_1CRMPlusLiteUser',0,0,1,0,0,false,false,false,0,0,0,0,false,false,false,false,false,false,0,0,false,false,false,false,0,0)";
                SQLQueryAPI.execute("insert into ZDBAddOn (ADDONID,ADDONPLANID,ADDON_DISPLAY_NAME,NO_OF_DB,NO_OF_ROWS,NO_OF_USERS,NO_OF_QT,SCHEDULED_IMPORT,MULTIPLEDBOWNER,REBRANDING,BACKUP,COST,API_UNITS,NO_OF_MAIL_SCH,NO_OF_REPORTS,DBGROUP,PVTLINK,SLIDESHOW,LIVECHAT,IMPORT_FROM_EMAIL,AUDITLOG,NO_OF_ALERT_SCH,NO_OF_SNAPSHOT_SCH,MULTIPLEADMIN,ACTIVITYLOG,HOURLY_SCHEDULE,MINUTE_SCHEDULE,NO_OF_ROUSERS,NO_OF_PRIVATE_LINK) values (1,33208,'AddOn_1CRMPlusLiteUser',0,0,1,0,0,false,false,false,0,0,0,0,false,false,false,false,false,false,0,0,false,false,false,false,0,0)",AdapterUtil.getResourceMetaDataAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
                return true;
                    }, null);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "UpdateCRMPlusLiteMigration is failed {0}", e);
        }
        LOGGER.log(Level.SEVERE, "UpdateCRMPlusLiteMigration is Finished");

    }

    /**
     * Runs the named width update inside a transaction; modifyWidthColValue rethrows, so a failure
     * aborts that transaction and is logged here with the schema label.
     */
    public void ZAM76VMFilterWidthColDataMigration() {
        String dbMasterId_Schema = "Empty";
        try {
               Long dbMasterId = APIFactoryProvider.getThreadLocalAPI().getDBMasterId();
               String schemaName = APIFactoryProvider.getThreadLocalAPI().getSchemaName();
               dbMasterId_Schema = dbMasterId + "_" + schemaName;
               LOGGER.log(Level.SEVERE, "ZAnalytics - ZAM76VMFilterWidthColDataMigration WIDTH data migration - handleTableUpdates Called for DBMasterid_Schema :: {0}", dbMasterId_Schema);
               
               TransactionUtil.invokeInTransaction((callBackData) -> {
                        modifyWidthColValue();
                return true;
               }, null);
               LOGGER.log(Level.SEVERE, "ZAM76VMFilterWidthColDataMigration WIDTH - post data migration completed in schema {0}",dbMasterId_Schema);

        } catch (Exception e) {
               LOGGER.log(Level.SEVERE, "Exception Occurred in ZAM76VMFilterWidthColDataMigration during WIDTH post data migration for the DBMasterid_Schema :: {0}", dbMasterId_Schema);
               LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
        }
    }


    /**
     * Executes the named query with an empty parameter array on the default adapter; the boolean
     * argument is passed as false.
     */
    public void modifyWidthColValue() throws Exception{
        try {
        String queryName = "ZAM76VMFilterWidthColDataMigration";
        SQLQueryAPI.executeUpdate(queryName, new Object[][] {}, AdapterUtil.getResourceMetaDataAdapter(), false);
        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "ZAM76VMFilterWidthColDataMigration Exception while updating data");
            // Rethrown so the enclosing transaction callback fails instead of treating the update
            // as done.
            throw ex;
        }
    }
    /**
     * Catches Throwable rather than Exception, so errors as well as exceptions from the plan
     * update are logged and not passed to the catch-up caller.
     */
    public void ZACRMUltimateUserMigration(){
        String dbMaseterId_Schema = "Empty";
        try {
            Long dbMasterId = APIFactoryProvider.getThreadLocalAPI().getDBMasterId();
            String schemaName = APIFactoryProvider.getThreadLocalAPI().getSchemaName();
            dbMaseterId_Schema = dbMasterId + "_" + schemaName;
            LOGGER.log(Level.SEVERE, "ZReports - handleTableUpdates Called for DBMasterid_Schema :: {0}", dbMaseterId_Schema);
                    updatePlanConfig();
        } catch (Throwable th) {
            LOGGER.log(Level.SEVERE, "ZReports - Change Migration Status - Exception Occurred in handleTableUpdates for DBMasterid_Schema :: {0}", dbMaseterId_Schema);
            LOGGER.log(Level.SEVERE, "Stack Trace : ", th);
        }
    }

    private void updatePlanConfig() throws Exception{
        TransactionUtil.invokeInTransaction(callBackData -> {
                 // Changes only the row for PLANID 3350, setting the four limits shown in the
                 // statement.
                 String planSQL = "UPDATE ZDBPlan SET NO_OF_USERS = 0, API_UNITS = 30000 , NO_OF_MAIL_SCH = 30 , NO_OF_ALERT_SCH = 30 WHERE PLANID = 3350";
                 SQLQueryAPI.executeUpdate(planSQL, AdapterUtil.getResourceMetaDataAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));//commonspace adapter
                 return true;
        },null);
        LOGGER.log(Level.SEVERE, "CRMUltimate Migration ZDBPlan updated");
    }

    /**
     * Tells whether the current thread is inside a JTA transaction:
     * TransactionManager.getTransaction returns null when no transaction is associated with the
     * thread.
     */
    public static boolean isTrasactionExist() throws SystemException {
        TransactionManager txMgr = DataAccess.getTransactionManager();
        Transaction ttx = txMgr.getTransaction();
        return ttx != null;
    }

    /**
     * Moves LastFetchTime back for the two listed SLA modules of each connector whose ServiceName
     * is 'apm', using that connector's cleanup window. Each connector's update commits in its own
     * transaction; an exception in the loop is caught by the outer catch and ends the remaining
     * iterations.
     */
    public void updateAPM_SLA_LastFetchTime(){
        try{
            LOGGER.info("Updatin APM SLA Modules' Last fetch time started");
            String connInfoQry = "SELECT ConnDBInfoID, CleanupMonths FROM ConnectorDBInfo WHERE ServiceName='apm'";
            List<Object[]> connInfo = SQLQueryAPI.getAsListOfArray(connInfoQry, AdapterUtil.getResourceMetaDataAdapter());
            for(Object[] conn : connInfo){
                long connDBInfoID = Long.parseLong(conn[0].toString());
                int cleanupMonths = Integer.parseInt(conn[1].toString());
                
                // Default window is 365 days, 31,536,000,000 ms, used when CleanupMonths is 0.
                long lastFetchTime = System.currentTimeMillis() - (365*24*60*60*1000L); // last 1 year from now
                if(cleanupMonths != 0){
                    // For cleanupMonths 6 this subtracts 6 × 31 days = 186 days, 16,070,400,000
                    // ms.
                    lastFetchTime = System.currentTimeMillis() - (cleanupMonths*31*24*60*60*1000L); // cleanupMonths back, counting 31-day months
                }
                
                String updateQry = "UPDATE ConnectorModuleInfo SET LastFetchTime="+lastFetchTime+" WHERE ConnDBInfoID="+connDBInfoID+" AND ModuleIdentifier IN ('Server SLA Statistics','Monitor Group SLA Statistics')";
                TransactionUtil.invokeInTransaction((callBackData) -> {
                    SQLQueryAPI.executeUpdate(updateQry, AdapterUtil.getResourceMetaDataAdapter());
                    return true;
                }, null);
            }
            LOGGER.info("Updatin APM SLA Modules' Last fetch time ended");
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while updating APM SLA Modules' last fetch time. Error trace: ",e);
        }
    }
    /**
     * Drops a fixed set of ZR_ database functions in one new transaction. IF EXISTS turns each
     * drop into a no-op when the function is absent, so the method can be run again without error.
     */
    public void dropUDFFunctions() {
        try {
            TransactionUtil.invokeInNewTransaction((callBackData) -> {
                // TXN_SHOULD_EXIST asks for an adapter that joins a running transaction, which the
                // enclosing invokeInNewTransaction provides.
                Adapter adapter = AdapterUtil.getResourceMetaDataAdapter(TransactionOption.TXN_SHOULD_EXIST);
                // PostgreSQL identifies a function by name and argument types, so the DATE and
                // ANYELEMENT overloads of each function have to be dropped one by one.
                SQLQueryAPI.executeUpdate("DROP FUNCTION IF EXISTS ZR_ISLASTMONTH(DATE,INTEGER,DATE)", adapter);
                SQLQueryAPI.executeUpdate("DROP FUNCTION IF EXISTS ZR_ISLASTMONTH(ANYELEMENT,INTEGER,DATE)", adapter);
                SQLQueryAPI.executeUpdate("DROP FUNCTION IF EXISTS ZR_ISLASTQUARTER(DATE,INTEGER,DATE)", adapter);
                SQLQueryAPI.executeUpdate("DROP FUNCTION IF EXISTS ZR_ISLASTQUARTER(ANYELEMENT,INTEGER,DATE)", adapter);
                SQLQueryAPI.executeUpdate("DROP FUNCTION IF EXISTS ZR_ISNEXTMONTH(DATE,INTEGER,DATE)", adapter);
                SQLQueryAPI.executeUpdate("DROP FUNCTION IF EXISTS ZR_ISNEXTMONTH(ANYELEMENT,INTEGER,DATE)", adapter);
                SQLQueryAPI.executeUpdate("DROP FUNCTION IF EXISTS ZR_ISNEXTQUARTER(DATE,INTEGER,DATE)", adapter);
                SQLQueryAPI.executeUpdate("DROP FUNCTION IF EXISTS ZR_ISNEXTQUARTER(ANYELEMENT,INTEGER,DATE)", adapter);
                SQLQueryAPI.executeUpdate("DROP FUNCTION IF EXISTS ZR_ISPREVIOUSMONTH(DATE,INTEGER,DATE)", adapter);
                SQLQueryAPI.executeUpdate("DROP FUNCTION IF EXISTS ZR_ISPREVIOUSMONTH(ANYELEMENT,INTEGER,DATE)", adapter);
                SQLQueryAPI.executeUpdate("DROP FUNCTION IF EXISTS ZR_ISPREVIOUSQUARTER(DATE,INTEGER,DATE)", adapter);
                SQLQueryAPI.executeUpdate("DROP FUNCTION IF EXISTS ZR_ISPREVIOUSQUARTER(ANYELEMENT,INTEGER,DATE)", adapter);
                SQLQueryAPI.executeUpdate("DROP FUNCTION IF EXISTS ZR_BUSINESS_ENDDAY(DATE,INTEGER,INTEGER,INTEGER,VARCHAR)", adapter);
                SQLQueryAPI.executeUpdate("DROP FUNCTION IF EXISTS ZR_BUSINESS_ENDDAY(ANYELEMENT,INTEGER,INTEGER,INTEGER,VARCHAR)", adapter);
                SQLQueryAPI.executeUpdate("DROP FUNCTION IF EXISTS ZR_BUSINESS_DAYS(DATE,DATE,INTEGER,VARCHAR)", adapter);
                SQLQueryAPI.executeUpdate("DROP FUNCTION IF EXISTS ZR_BUSINESS_DAYS(ANYELEMENT,ANYELEMENT,INTEGER,VARCHAR)", adapter);
                SQLQueryAPI.executeUpdate("DROP FUNCTION IF EXISTS ZR_BUSINESS_HOURS(DATE,DATE,INTEGER,INTEGER,INTEGER,INTEGER,INTEGER,INTEGER,INTEGER,INTEGER,VARCHAR,VARCHAR)", adapter);
                SQLQueryAPI.executeUpdate("DROP FUNCTION IF EXISTS ZR_BUSINESS_HOURS(ANYELEMENT,ANYELEMENT,INTEGER,INTEGER,INTEGER,INTEGER,INTEGER,INTEGER,INTEGER,INTEGER,VARCHAR,VARCHAR)", adapter);
                SQLQueryAPI.executeUpdate("DROP FUNCTION IF EXISTS ZR_BUSINESS_MINUTES(DATE,DATE,INTEGER,INTEGER,INTEGER,INTEGER,INTEGER,INTEGER,INTEGER,INTEGER,VARCHAR,VARCHAR)", adapter);
                SQLQueryAPI.executeUpdate("DROP FUNCTION IF EXISTS ZR_BUSINESS_MINUTES(ANYELEMENT,ANYELEMENT,INTEGER,INTEGER,INTEGER,INTEGER,INTEGER,INTEGER,INTEGER,INTEGER,VARCHAR,VARCHAR)", adapter);
                SQLQueryAPI.executeUpdate("DROP FUNCTION IF EXISTS ZR_SECTOTIME(INTEGER,SMALLINT,SMALLINT)", adapter);
                SQLQueryAPI.executeUpdate("DROP FUNCTION IF EXISTS ZR_TEXTBETWEEN(TEXT,TEXT,TEXT)", adapter);
                SQLQueryAPI.executeUpdate("DROP FUNCTION IF EXISTS ZR_ISPREVIOUSWEEK(DATE,INTEGER,INTEGER)", adapter);
                SQLQueryAPI.executeUpdate("DROP FUNCTION IF EXISTS ZR_ISCURRENTWEEK(DATE,INTEGER,INTEGER)", adapter);
                SQLQueryAPI.executeUpdate("DROP FUNCTION IF EXISTS ZR_ISNEXTWEEK(DATE,INTEGER,INTEGER)", adapter);
                return true;
            }, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while dropping UDF functions from public schema.", e);
        }
    }


    /**
     * Deletes finished or unscheduled ONETIME scheduler jobs together with their rows in the
     * related scheduler tables, one job per new transaction, in a parallel stream. Jobs that fail
     * stay in remainingList and are logged at the end.
     */
    public void clearOneTimeJobEntries() {
        try {
            LOGGER.log(Level.INFO, "Deleting OneTimeJob entries from scheduler metadata tables");
            Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
            // The LEFT JOIN keeps jobs that have no Task_Input row at all: their schedule_time
            // reads as NULL, so they are selected together with jobs whose execution has finished.
            List<Object[]> resultArray = SQLQueryAPI.getAsListOfArray("SELECT zrjob.instanceid, zrjob.schedule_id, zrjob.task_id FROM ZropJob zrjob LEFT JOIN Task_Input ti ON ti.schedule_id = zrjob.schedule_id AND ti.task_id = zrjob.task_id WHERE zrjob.reptype = 'ONETIME' AND (ti.execution_finish_time IS NOT NULL OR ti.schedule_time IS NULL)", adapter);
            // Starts as a copy of every job and shrinks as deletions succeed, so what remains is
            // exactly the set that failed.
            List<Object[]> remainingList = new ArrayList<>(resultArray);
            resultArray.stream().parallel().forEach(arr -> {
                try {
                    TransactionUtil.invokeInNewTransaction((callBackData) -> {
                        // Each row is [instanceid, schedule_id, task_id]; those three ids drive
                        // all seven deletes.
                        String deleteQuery = "DELETE FROM ZropJob WHERE instanceId = " + arr[0];
                        SQLQueryAPI.executeUpdate(deleteQuery, adapter);
                        deleteQuery = "DELETE FROM Task_Input WHERE schedule_id = " + arr[1] + " AND task_id = " + arr[2];
                        SQLQueryAPI.executeUpdate(deleteQuery, adapter);
                        deleteQuery = "DELETE FROM Calendar WHERE schedule_id = " + arr[1];
                        SQLQueryAPI.executeUpdate(deleteQuery, adapter);
                        deleteQuery = "DELETE FROM Schedule WHERE schedule_id = " + arr[1];
                        SQLQueryAPI.executeUpdate(deleteQuery, adapter);
                        deleteQuery = "DELETE FROM TaskEngine_Task WHERE task_id = " + arr[2];
                        SQLQueryAPI.executeUpdate(deleteQuery, adapter);
                        deleteQuery = "DELETE FROM zr_task_input WHERE instance_id = " + arr[0];
                        SQLQueryAPI.executeUpdate(deleteQuery, adapter);
                        deleteQuery = "DELETE FROM zr_default_task_input WHERE instance_id = " + arr[0];
                        SQLQueryAPI.executeUpdate(deleteQuery, adapter);
                        return true;
                    }, null);
                    // The parallel stream removes entries from several threads, so access to the
                    // shared ArrayList is synchronized. remove(Object) compares arrays by
                    // identity, which matches because the copy holds the same array references.
                    synchronized (remainingList) {
                        remainingList.remove(arr);
                    }
                } catch (Exception e1) {
                    LOGGER.log(Level.SEVERE, "Exception while deleting OneTimeJob entry. InstanceId :: {0}, ScheduleId :: {1}, TaskId :: {2}.", new Object[] {arr[0], arr[1], arr[2]});
                }
            });
            if (!remainingList.isEmpty()) {
                LOGGER.log(Level.SEVERE, "failed list -> ", remainingList.toString());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to delete older entries of OneTimeJob", e);
        }
    }

    /**
     * Assigns pool ids to recurring (non-ONETIME) tasks by their thread pool name: the first name
     * group gets 11, the import groups 12, the four integration-related names 13 and the cache
     * refresh name 14. If one select throws, the outer catch logs it and the later groups are
     * skipped.
     */
    public void updateThreadPoolIDInTaskInput() {
        try {
            LOGGER.log(Level.INFO, "Trying to update ThreadPool id by scheduler category");
            Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
            String selQuery = "SELECT instance_id FROM zr_task_input WHERE jobtype != 'ONETIME' AND thread_pool_name IN ('com.zoho.reports')";
            List<Long> instanceIds = SQLQueryAPI.getAsList(selQuery, 1, adapter);
            updateThreadPoolId(instanceIds, 11);
            selQuery = "SELECT instance_id FROM zr_task_input WHERE jobtype != 'ONETIME' AND thread_pool_name IN ('com.zoho.reports.import.clouddb', 'com.zoho.reports.import')";
            instanceIds = SQLQueryAPI.getAsList(selQuery, 1, adapter);
            updateThreadPoolId(instanceIds, 12);
            selQuery = "SELECT instance_id FROM zr_task_input WHERE jobtype != 'ONETIME' AND thread_pool_name IN ('com.zoho.reports.integ', 'com.zoho.reports.connector', 'com.zoho.reports.alert', 'com.zoho.reports.export')";
            instanceIds = SQLQueryAPI.getAsList(selQuery, 1, adapter);
            updateThreadPoolId(instanceIds, 13);
            selQuery = "SELECT instance_id FROM zr_task_input WHERE jobtype != 'ONETIME' AND thread_pool_name IN ('com.zoho.analytics.remotedb.cache.refresh')";
            instanceIds = SQLQueryAPI.getAsList(selQuery, 1, adapter);
            updateThreadPoolId(instanceIds, 14);
            LOGGER.log(Level.INFO, "ThreadPool id for all task has been updated successfully.");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating thread pool id for all task", e);
        }
    }

    /**
     * For each instance, looks up its schedule and task id in ZropJob and sets task_input.pool_id,
     * in parallel. A failure for one instance is logged with its id and pool id, and the other
     * instances continue.
     */
    private void updateThreadPoolId(List<Long> instanceIds, int poolId) {
        try {
            instanceIds.stream().parallel().forEach(instanceId -> {
                try {
                    String selQuery = "SELECT schedule_id, task_id FROM ZropJob WHERE instanceid = " + instanceId;
                    Object[] resultArr = SQLQueryAPI.getFirstResultAsArray(selQuery, AdapterUtil.getResourceMetaDataAdapter());
                    String updateQuery = "UPDATE task_input SET pool_id = " + poolId + " WHERE schedule_id = " + resultArr[0] + " AND task_id = " + resultArr[1];
                    // NEW_TXN_SUSPEND_IFEXISTING makes each update run in its own new transaction,
                    // suspending any outer one, so every instance commits on its own.
                    SQLQueryAPI.executeUpdate(updateQuery, AdapterUtil.getResourceMetaDataAdapter(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
                } catch(Exception e1) {
                    LOGGER.log(Level.SEVERE, "Unable to set pool_id for instance {0}. pool_id :: {1}", new Object[] {instanceId, poolId});
                    LOGGER.log(Level.SEVERE, "", e1);
                }
            });
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "", e);
        }
    }
}
