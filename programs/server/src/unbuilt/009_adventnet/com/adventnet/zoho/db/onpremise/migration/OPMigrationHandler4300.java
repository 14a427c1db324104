/*
 * Applies one-off data migrations to the metadata database, mostly as fixed SQL UPDATE and INSERT
 * statements run through SQLQueryAPI. Callers get the shared instance and call
 * m25_catchup_migration, which runs a fixed sequence of numbered steps, or
 * migration_while_startup, which runs the two startup steps; the other public methods can also be
 * called on their own. Each step wraps its statements in TransactionUtil.invokeInTransaction and
 * catches and logs its own exceptions, so one failed step does not stop the next. The only shared
 * state is the lazily created instance and a fixed map from connector id to service name that
 * drives two CASE updates.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.zoho.db.clouddb.CloudDBConstants;
import com.adventnet.zoho.db.clouddb.ZRCloudDBAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectorConfig;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.salesforce.SFDBInfo;
import com.zoho.reports.connector.salesforce.SFUtil;
import com.zoho.reports.integ.AdapterUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OPMigrationHandler4300 implements CloudDBConstants {

    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler4300.class.getName());

    /**
     * Created by getInstance on its first call and returned on every later call; nothing else
     * assigns it.
     */
    private static OPMigrationHandler4300 migration = null;

    public static OPMigrationHandler4300 getInstance() {
        if (migration == null) {
            migration = new OPMigrationHandler4300();
        }
        return migration;
    }

    /**
     * Runs the catch-up steps in a fixed order, and the order matters. ZAM9Migration copies
     * ZRZBooksConnInfo.SERVICE into FINANCESERVICE before ZA_M13Migration rewrites SERVICE 1 to 0,
     * so FINANCESERVICE keeps the earlier value. ZA_M23Migration runs after ZAM9Migration, so its
     * snapshot limits replace the ones ZAM9 wrote. Each step catches its own exceptions, so a
     * failing step is logged and the next one still runs.
     */
    public void m25_catchup_migration() {
        ZAM9Migration();
        ZA_M10_2Migration();
        ZA_M11Migration();
        ZA_M13Migration();
        ZA_M14Migration();
        ZA_M16Migration();
        ZA_M22Migration();
        ZA_M23Migration();
        ZA_M25Migration();
    }

    /**
     * Startup steps: first fills NULL encrypted columns in existing ZRCloudDBDataSource rows, then
     * copies active remote database connections into that table. Both steps catch their own
     * failures.
     */
    public void migration_while_startup() {
        ZAM14CloudDBOldUserMigration();
        ZAM21LiveConnectDataSourceMigration();
    }

    private void ZA_M25Migration(){
        updateAuthModeForSNow_M25();
    }

    private void ZAM9Migration() {
        ZRZBooksConnInfoMigration();
        ZAM9SnapshotPricingMigration();
    }

    /**
     * Maps connector id to service name for the two SERVICENAME updates. Because it is a
     * LinkedHashMap, the generated CASE lists its WHEN branches in the order written here (0, 1,
     * 4, 2, ...), not in numeric order. Ids that are absent, such as 7 or 19, fall through to the
     * ELSE branch of those updates. The map is wrapped as unmodifiable, so it cannot change after
     * the class loads.
     */
    private static final Map<Integer, String> CONNECTORID_VS_SERVICE =Collections.unmodifiableMap(
        new LinkedHashMap<Integer, String>() {
                {
                    put(0, "sf"); put(1, "projects"); put(4, "bugtracker"); put(2, "gad"); put(3, "ga"); put(5, "zendesk");
                    put(6, "creator"); put(8, "qbooks"); put(9, "fbcomp"); put(10, "recruit"); put(11, "zbooks"); put(12, "mailchimp");
                    put(13,"xero");put(14, "mscrm");put(15, "opm");put(16, "apm");put(17, "zohocrm");put(18, "surveymonkey");
                    put(20, "tw");put(22, "zohodesk");put(23, "zcampaigns");put(24, "qbdesktop");put(26, "survey");put(27, "stripe");
                    put(28, "twdesk");put(29, "hubspot");put(30, "zohopeople");put(31, "jirasoft"); put(33, "surveygizmo"); put(34, "googleanalytics");
                    put(35, "fbads"); put(36, "twitter"); put(37, "fbpages"); put(38, "bingads"); put(40, "twitterinsights"); put(41, "desktopcentralop"); 
                    put(43, "servicenow"); put(44, "newzohocrm"); put(42, "shopify");
                    put(45, "youtube"); put(46, "linkedinads"); put(47, "zsalesiq"); put(48, "passwordmanagerpro"); put(39, "site24x7");
                    put(50, "twitterads");
                }
            }
    );

    /**
     * Fills FINANCESERVICE from SERVICE only where it is still NULL. Rows that already have a
     * value are untouched, so running this again changes nothing.
     */
    public void ZRZBooksConnInfoMigration() {
        try {
            TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
                public boolean executeCode(Object callBackData) throws Exception {
                    String query1 = "update ZRZBooksConnInfo set FINANCESERVICE=SERVICE where FINANCESERVICE is NULL";
                    SQLQueryAPI.executeUpdate(query1, null);
                    LOGGER.log(Level.SEVERE, query1 + " is excuted successfully");
                    return true;
                }
            }, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred in ZRZBooksConnInfoMigration. \nError Trace: {0}", e);
        }
    }

    /**
     * Sets snapshot schedule limits on the plan definitions (ZDBPlan) first, then on per-user
     * plans (ZDBUserPlan), inside one transaction callback. If either call throws, the exception
     * leaves the callback and is logged here.
     */
    public void ZAM9SnapshotPricingMigration() {
        try {
            TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
                public boolean executeCode(Object callBackData) throws Exception {
                    OPMigrationHandler4300.addAddonConfig();
                    OPMigrationHandler4300.updateZDBUserPlan();
                    return true;
                }
            }, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred in ZAM9SnapshotPricingMigration. \nError Trace: {0}", e);
        }
    }
    /**
     * Sets ALLOWED_NO_OF_SNAPSHOT_SCH per PLANID from a fixed CASE. The ELSE branch writes the
     * current value back, so unlisted plans keep their limit. For example, a row with PLANID 7204
     * gets 20, while a PLANID not in the list is unchanged. This runs with a null adapter, unlike
     * addAddonConfig.
     */
    public static void updateZDBUserPlan() throws Exception {
        String sql = "UPDATE ZDBUserPlan SET ";
        sql += "ALLOWED_NO_OF_SNAPSHOT_SCH = ";
        sql += "CASE ";
        sql += " WHEN (PLANID = 7201)\tTHEN 0";
        sql += " WHEN (PLANID = 11702)\tTHEN 0";
        sql += " WHEN (PLANID = 11703)\tTHEN 10";
        sql += " WHEN (PLANID = 11704)\tTHEN 30";
        sql += " WHEN (PLANID = 11705)\tTHEN 100";
        sql += " WHEN (PLANID = 7202)\tTHEN 5";
        sql += " WHEN (PLANID = 7203)\tTHEN 10";
        sql += " WHEN (PLANID = 7204)\tTHEN 20";
        sql += " WHEN (PLANID = 7205)\tTHEN 40";
        sql += " WHEN (PLANID = 11701)\tTHEN 100";
        sql += " WHEN (PLANID = 12001)\tTHEN 10";
        sql += " WHEN (PLANID = 7211)\tTHEN 0";
        sql += " WHEN (PLANID = 3317)\tTHEN 40";
        sql += " WHEN (PLANID = 3329)\tTHEN 100";
        sql += " WHEN (PLANID = 3336)\tTHEN 10";
        sql += " WHEN (PLANID = 3350)\tTHEN 100";
        sql += " ELSE ALLOWED_NO_OF_SNAPSHOT_SCH END";

        LOGGER.log(Level.SEVERE, sql);
        SQLQueryAPI.executeUpdate(sql, null);

        // Stamps every ZDBUserPlan row, not only rows whose limit changed, because the statement
        // has no WHERE clause. unix_timestamp gives seconds, so multiplying by 1000 stores
        // milliseconds.
        sql = "UPDATE ZDBUserPlan SET LASTCONFIGMODTIME = unix_timestamp(now())*1000";
        LOGGER.log(Level.SEVERE, sql);
        SQLQueryAPI.executeUpdate(sql, null);
    }

    /**
     * Applies the same PLANID-to-limit table as updateZDBUserPlan, but to
     * ZDBPlan.NO_OF_SNAPSHOT_SCH, through the adapter for the SHAREINFONAMESPACEZSOID namespace.
     * Unlisted plans keep their value through the ELSE branch. The two CASE tables must be edited
     * together, or plan limits and user-plan limits will disagree.
     */
    public static void addAddonConfig() throws Exception{
        String sql = "UPDATE ZDBPlan SET ";
        sql += "NO_OF_SNAPSHOT_SCH = ";
        sql += "CASE ";
        sql += " WHEN (PLANID = 7201)\tTHEN 0";
        sql += " WHEN (PLANID = 11702)\tTHEN 0";
        sql += " WHEN (PLANID = 11703)\tTHEN 10";
        sql += " WHEN (PLANID = 11704)\tTHEN 30";
        sql += " WHEN (PLANID = 11705)\tTHEN 100";
        sql += " WHEN (PLANID = 7202)\tTHEN 5";
        sql += " WHEN (PLANID = 7203)\tTHEN 10";
        sql += " WHEN (PLANID = 7204)\tTHEN 20";
        sql += " WHEN (PLANID = 7205)\tTHEN 40";
        sql += " WHEN (PLANID = 11701)\tTHEN 100";
        sql += " WHEN (PLANID = 12001)\tTHEN 10";
        sql += " WHEN (PLANID = 7211)\tTHEN 0";
        sql += " WHEN (PLANID = 3317)\tTHEN 40";
        sql += " WHEN (PLANID = 3329)\tTHEN 100";
        sql += " WHEN (PLANID = 3336)\tTHEN 10";
        sql += " WHEN (PLANID = 3350)\tTHEN 100";
        sql += " ELSE NO_OF_SNAPSHOT_SCH END";

        LOGGER.log(Level.SEVERE," ZDBPlan update query -> {0}", sql);
        SQLQueryAPI.executeUpdate(sql, AdapterUtil.getResourceMetaDataAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        LOGGER.log(Level.SEVERE,"Snapshot ZDBPlan config Added Successfully");
    }

    public void ZA_M10_2Migration() {
        ZA4M11ComboChartAdditionMigration();
    }

    /**
     * Updates the combo chart types and adds the combo chart static values in a transaction.
     */
    public void ZA4M11ComboChartAdditionMigration() {
        try {
            TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction(){
                public boolean executeCode(Object pc) throws Exception
                {
                    return OPMigrationHandler4300.this.updateAndAddComboChartMap();
                }
            }, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred in ZA4M11ComboChartAdditionMigration. \nError Trace: {0}", e);
        }
    }
    /**
     * Updates the combo chart mapping and adds the missing combo chart rows.
     */
    public boolean updateAndAddComboChartMap()
    {
        try
        {
            // Runs the named query ZA4M11ZAComboChartTypeUpdate before the inserts. The 'on
            // conflict(id) do nothing' clause skips ids 3 and 4 if they already exist, so a rerun
            // does not fail on duplicate keys.
            SQLQueryAPI.executeUpdate("ZA4M11ZAComboChartTypeUpdate", new Object[][]{}, null);
            String exJSONClause = "on conflict(id) do nothing";
            String comboChartQuery = "insert into ZAComboChartType values (3, 'BUBBLE', 'DEF'),(4, 'SCATTER', 'DEF') " + exJSONClause ;
            SQLQueryAPI.executeUpdate(comboChartQuery , null);
            // Each key name is inserted only if it is missing; existing names are skipped by the
            // conflict clause on keyname.
            String mVKQuery = "insert into ZAMultiValueKey values ('SBR'), ('STEP'), ('AREA'), ('SAREA'), ('BUBBLE'), ('BUBBLEPIE'), ('SCATTER') on conflict(keyname) do nothing";
            SQLQueryAPI.executeUpdate(mVKQuery , null);
            return true;
        }
        catch (Exception exception) {
            // Any exception is logged and turned into a false return instead of being rethrown, so
            // it never reaches the catch in ZA4M11ComboChartAdditionMigration.
            LOGGER.log(Level.SEVERE, "ZA4M11: - Exception occurred in updateAndAddComboChartMap while updating/adding combo chart static values");
            LOGGER.log(Level.SEVERE, "ZA4M11: Stack Trace: ", exception);
        }
        return false;
    }

    public void ZA_M11Migration() {
        ZRM152GAMultiClientAddOnRemoval();
        ZAM10GADMigration();
    }

    /**
     * Reads the ZUIDs that have a GA multi-client add-on. For each one, a separate
     * invokeInTransaction call deletes the add-on entry and refreshes the payment cache. If one
     * ZUID's transaction throws, the exception leaves the loop through the outer catch, so the
     * remaining ZUIDs are not processed. ZUIDs handled earlier ran in their own calls.
     */
    public void ZRM152GAMultiClientAddOnRemoval() {
        try {
            String query = SQLQueryAPI.getSQLString("ZDBGAnalAddOnSelZUID");
            List<Object[]> zuidList = SQLQueryAPI.getAsListOfArray(query, null);
            for (Object[] obj : zuidList) {
                // The ZUID is the first column of each row. The callback below can capture it
                // because the variable is never reassigned.
                Long zuId = (Long) obj[0];
                TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
                    public boolean executeCode(Object callBackData) throws Exception {
                        String query = SQLQueryAPI.getSQLString("ZDBGAnalAddOnSelDelEntry", new Object[][]{{"ZUID", zuId}});
                        // The delete runs through the adapter obtained with
                        // NEW_TXN_SUSPEND_IFEXISTING, not the null adapter used by most statements
                        // in this class.
                        SQLQueryAPI.executeUpdate(query, AdapterUtil.getResourceMetaDataAdapter(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
                        LOGGER.log(Level.SEVERE, query + " is executed successfully");
                        // Cache refresh errors are caught inside the callback, so they do not make
                        // the callback fail after the delete. Both calls look up the service ZSOID
                        // for the same ZUID.
                        try{
                            ZDBPaymentCache.refreshUserPlanDetails(zuId,ZDBServiceOrgAPI.getServiceZSOID(zuId));
                            ZDBPaymentCache.setPlanConfigModified(zuId, ZDBServiceOrgAPI.getServiceZSOID(zuId));
                        }catch (Exception e){
                            LOGGER.log(Level.SEVERE, "GA MultiClient Refresh Payment Cache failed for ZUID {0}", zuId);
                            LOGGER.log(Level.SEVERE,"Stack Trace : ",e);
                        }
                        return true;
                    }
                }, null);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred in ZRM152GAMultiClientAddOnRemoval. \nError Trace: {0}", e);
        }
    }

    /**
     * Migrates connector-2 connections (mapped to "gad" in CONNECTORID_VS_SERVICE) in one
     * transaction. It computes cleanup months, renames the 'dur' module and its URL field to their
     * 'fur' and final-URL forms, deletes one criteria field, stamps config times, and copies
     * emails. The statements must run in this order, because the later ones select on
     * MODULEIDENTIFIER='fur', which exists only after the renames.
     */
    public void ZAM10GADMigration() {
        try {
            TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
                public boolean executeCode(Object pc) throws Exception {
                    String query1=SQLQueryAPI.getSQLString("ZAM10UpdateGADCleanupMonth");
                    // CLEANUPMONTHS becomes the number of whole months from STDATE to today. age
                    // returns years and months, so an age of 2 years 3 months yields 2*12+3 = 27.
                    // Only rows still at 0 are touched, and this first pass parses STDATE as
                    // YYYYMMDD.
                    query1="update ConnectorDBInfo set CLEANUPMONTHS="
                            + "(extract(year from age(current_date,to_date(GADConnectorExtn.STDATE,'YYYYMMDD')))*12 + extract(month from age(current_date,to_date(GADConnectorExtn.STDATE,'YYYYMMDD')))) "
                            + "from GADConnectorExtn where ConnectorDBInfo.CONNDBINFOID=GADConnectorExtn.CONNDBINFOID and "
                            + "ConnectorDBInfo.CLEANUPMONTHS=0 and ConnectorDBInfo.CONNECTOR=2";
                    SQLQueryAPI.executeUpdate(query1, null);
                    LOGGER.log(Level.SEVERE, "{0} is excuted successfully", query1);
                    // A second pass for STDATE values that contain a hyphen, parsed as YYYY-MM-DD.
                    // It again touches only rows whose CLEANUPMONTHS is still 0 after the first
                    // pass.
                    query1="update ConnectorDBInfo set CLEANUPMONTHS="
                            + "(extract(year from age(current_date,to_date(GADConnectorExtn.STDATE,'YYYY-MM-DD')))*12 + extract(month from age(current_date,to_date(GADConnectorExtn.STDATE,'YYYY-MM-DD')))) "
                            + "from GADConnectorExtn where ConnectorDBInfo.CONNDBINFOID=GADConnectorExtn.CONNDBINFOID and "
                            + "ConnectorDBInfo.CLEANUPMONTHS=0 and ConnectorDBInfo.CONNECTOR=2 and GADConnectorExtn.STDATE like '%-%'";
                    SQLQueryAPI.executeUpdate(query1, null);
                    LOGGER.log(Level.SEVERE, "{0} is excuted successfully", query1);


                    String query2=SQLQueryAPI.getSQLString("ZAM10UpdateGADFinalURLInModInfo");
                    // The subquery selects connections, not module rows, so only the 'dur'
                    // ConnectorModuleInfo rows of those GAD connections are set to 'fur'.
                    query2="update ConnectorModuleInfo set MODULEIDENTIFIER='fur' "
                            + "where MODULEIDENTIFIER='dur' and CONNDBINFOID in (select cmi.CONNDBINFOID from ConnectorModuleInfo cmi "
                            + "inner join ConnectorDBInfo cdi on cmi.CONNDBINFOID=cdi.CONNDBINFOID where cmi.MODULEIDENTIFIER='dur' "
                            + "and cdi.CONNECTOR=2)";
                    SQLQueryAPI.executeUpdate(query2, null);
                    LOGGER.log(Level.SEVERE, "{0} is excuted successfully", query2);


                    String query3=SQLQueryAPI.getSQLString("ZAM10UpdateGADFinalURLInSelMods");
                    // Applies the same 'dur' to 'fur' rename to the selected modules in
                    // ConnSelModules. This must run before query4 and query6, which select
                    // ConnSelModules rows already marked 'fur'.
                    query3="update ConnSelModules set MODULEIDENTIFIER='fur' "
                            + "where MODULEIDENTIFIER='dur' and CONNDBINFOID in (select csm.CONNDBINFOID from ConnSelModules csm "
                            + "inner join ConnectorDBInfo cdi on csm.CONNDBINFOID=cdi.CONNDBINFOID where csm.MODULEIDENTIFIER='dur' "
                            + "and cdi.CONNECTOR=2)";
                    SQLQueryAPI.executeUpdate(query3, null);
                    LOGGER.log(Level.SEVERE, "{0} is excuted successfully", query3);


                    String query4=SQLQueryAPI.getSQLString("ZAM10UpdateGADFinalURLInSelFields");
                    // Renames the destination-URL field to the final-URL field, but only for
                    // selected modules already renamed to 'fur' above.
                    query4="update ConnSelFields set FIELDNAME='d_EffectiveFinalUrl' "
                            + "where FIELDNAME='d_EffectiveDestinationUrl' and CONNSELMODID in (select csf.CONNSELMODID from ConnSelFields csf "
                            + "inner join ConnSelModules csm on csf.CONNSELMODID=csm.CONNSELMODID "
                            + "inner join ConnectorDBInfo cdi on csm.CONNDBINFOID=cdi.CONNDBINFOID where csf.FIELDNAME='d_EffectiveDestinationUrl' "
                            + "and csm.MODULEIDENTIFIER='fur' and cdi.CONNECTOR=2)";
                    SQLQueryAPI.executeUpdate(query4, null);
                    LOGGER.log(Level.SEVERE, "{0} is excuted successfully", query4);


                    String query5=SQLQueryAPI.getSQLString("ZAM10UpdateGADFinalURLInConnColDets");
                    // Renames the field mapping of existing columns. A ZDBColumn row belongs to a
                    // module when its PARENTVIEWID equals the module's OBJID, and only modules
                    // that query2 has renamed to 'fur' qualify.
                    query5="update ConnColDetails set FIELDNAME='d_EffectiveFinalUrl' "
                            + "where COLUMNID in(select coldet.COLUMNID "
                            + "from ConnColDetails coldet "
                            + "inner join ZDBColumn col on coldet.COLUMNID=col.ID "
                            + "inner join ConnectorModuleInfo cmi on cmi.OBJID=col.PARENTVIEWID "
                            + "inner join ConnectorDBInfo cdi on cmi.CONNDBINFOID=cdi.CONNDBINFOID "
                            + "where coldet.FIELDNAME='d_EffectiveDestinationUrl' "
                            + "and cmi.MODULEIDENTIFIER='fur' and cdi.CONNECTOR=2)";
                    SQLQueryAPI.executeUpdate(query5, null);
                    LOGGER.log(Level.SEVERE, "{0} is excuted successfully", query5);


                    String query6=SQLQueryAPI.getSQLString("ZAM10DelGADCritDestURLInSelFields");
                    // The criteria destination URL field is deleted from 'fur' selected modules
                    // rather than renamed.
                    query6="delete from ConnSelFields "
                            + "where FIELDNAME='d_CriteriaDestinationUrl' and CONNSELMODID in(select csf.CONNSELMODID from ConnSelFields csf "
                            + "inner join ConnSelModules csm on csf.CONNSELMODID=csm.CONNSELMODID "
                            + "inner join ConnectorDBInfo cdi on csm.CONNDBINFOID=cdi.CONNDBINFOID where csf.FIELDNAME='d_CriteriaDestinationUrl' "
                            + "and csm.MODULEIDENTIFIER='fur' and cdi.CONNECTOR=2)";
                    SQLQueryAPI.executeUpdate(query6, null);
                    LOGGER.log(Level.SEVERE, "{0} is excuted successfully", query6);


                    String query7=SQLQueryAPI.getSQLString("ZAM10UpdateGADFinalURLConfModTime");
                    // Marks the 'fur' module objects as changed. Epoch seconds times 1000 gives
                    // milliseconds, the same unit as the other LASTCONFIGMODTIME stamps in this
                    // class.
                    query7="update ZDBDBObject set LASTCONFIGMODTIME="
                            + "(SELECT extract(epoch FROM now()))*1000 where ID in(select ID from "
                            + "ZDBDBObject obj inner join ConnectorModuleInfo cmi on obj.ID=cmi.OBJID "
                            + "inner join ConnectorDBInfo cdi on cmi.CONNDBINFOID=cdi.CONNDBINFOID where cmi.MODULEIDENTIFIER='fur' "
                            + "and cdi.CONNECTOR=2)";
                    SQLQueryAPI.executeUpdate(query7, null);
                    LOGGER.log(Level.SEVERE, "{0} is excuted successfully", query7);


                    String query8=SQLQueryAPI.getSQLString("ZAM10UpdateEmailInGADConnInfo");
                    // Copies EMAIL from GADConnectorExtn into ZRGADConnInfo for every matching
                    // CONNDBINFOID. Unlike the statements above, this one has no CONNECTOR filter.
                    query8="update ZRGADConnInfo set EMAIL=GADConnectorExtn.EMAIL from GADConnectorExtn "
                            + "where ZRGADConnInfo.CONNDBINFOID=GADConnectorExtn.CONNDBINFOID";
                    SQLQueryAPI.executeUpdate(query8, null);
                    LOGGER.log(Level.SEVERE, "{0} is excuted successfully", query8);
                    return true;
                }
            }, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred in ZAM10GADMigration. \nError Trace: {0}", e);
        }
    }

    public void ZA_M13Migration() {
        ZAM13ZFinanceServiceMigration();
    }

    /**
     * Rewrites SERVICE 1 to 0 in ZRZBooksConnInfo. In the catch-up order it runs after
     * ZRZBooksConnInfoMigration, so rows whose FINANCESERVICE was NULL have already received the
     * original SERVICE value.
     */
    public void ZAM13ZFinanceServiceMigration() {
        try {
            TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
                public boolean executeCode(Object pc) throws Exception {
                    String query = "update ZRZBooksConnInfo set SERVICE = 0 where SERVICE = 1";
                    SQLQueryAPI.executeUpdate(query, null);
                    LOGGER.log(Level.SEVERE, query + " is excuted successfully");
                    return true;
                }
            }, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred in ZAM13ZFinanceServiceMigration. \nError Trace: {0}", e);
        }
    }

    /**
     * Remaps DATABASETYPE for three SERVICENAME values in one transaction. Each update matches on
     * both the service and the old type, so remapped rows no longer match. For example, a row with
     * service 1 and type 3 becomes type 20, and a rerun leaves it alone.
     */
    private void ZAM14CloudDBImportMigration() {
        try {
            LOGGER.log(java.util.logging.Level.SEVERE,"ZAM14CloudDBImportMig migration started"  );
            TransactionUtil.invokeInTransaction((Object callBackData) ->{
                        String query1="Update ZRCloudDBDataSource set DATABASETYPE=20 where SERVICENAME=1 and DATABASETYPE=3";
                        SQLQueryAPI.executeUpdate(query1, null);
                        String query2="Update ZRCloudDBDataSource set DATABASETYPE=15 where SERVICENAME=2 and DATABASETYPE=1";
                        SQLQueryAPI.executeUpdate(query2, null);
                        String query3="Update ZRCloudDBDataSource set DATABASETYPE=18 where SERVICENAME=5 and DATABASETYPE=3";
                        SQLQueryAPI.executeUpdate(query3, null);
                        return true;
                    }
                    , null);
            LOGGER.log(java.util.logging.Level.SEVERE,"ZAM14CloudDBImportMig migration completed"  );
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE,"Exception Occurred in ZAM14CloudDBImportMig migration. \nError Trace: {0}", e);
        }
    }

    /**
     * Fills NULL encrypted columns of ZRCloudDBDataSource with one value from EARUtil.encrypt.
     * Only NULL cells change; non-null values stay as they are.
     */
    private void ZAM14CloudDBOldUserMigration() {
        try {
            LOGGER.log(java.util.logging.Level.SEVERE,"ZAM14CloudDBOldUserMigration started");
            // Computed once, before the transaction starts. The lambda captures it, which is
            // allowed because it is effectively final, and reuses it for all four columns.
            String migrationstring = EARUtil.encrypt("");
            TransactionUtil.invokeInTransaction((Object callBackData) ->{
                        String query1="Update ZRCloudDBDataSource set ENCRYPTED_S3OUTPUTLOCATION='"+migrationstring+"' where ENCRYPTED_S3OUTPUTLOCATION IS NULL";
                        SQLQueryAPI.executeUpdate(query1, null);

                        String query2="Update ZRCloudDBDataSource set ENCRYPTED_WAREHOUSENAME='"+migrationstring+"' where ENCRYPTED_WAREHOUSENAME IS NULL";
                        SQLQueryAPI.executeUpdate(query2, null);

                        String query3="Update ZRCloudDBDataSource set ENCRYPTED_REFRESHTOKEN='"+migrationstring+"' where ENCRYPTED_REFRESHTOKEN IS NULL";
                        SQLQueryAPI.executeUpdate(query3, null);

                        String query4="Update ZRCloudDBDataSource set ENCRYPTED_PROJECTID='"+migrationstring+"' where ENCRYPTED_PROJECTID IS NULL";
                        SQLQueryAPI.executeUpdate(query4, null);
                        return true;
                    }
                    , null);
            LOGGER.log(java.util.logging.Level.SEVERE,"ZAM14CloudDBOldUserMigration completed");
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE,"Exception Occurred in ZAM14CloudDBOldUserMigration. \nError Trace: {0}", e);
        }
    }

    private void ZA_M14Migration() {
        ZAM14CloudDBImportMigration();
    }

    public void ZA_M16Migration(){
        ZAM16ZCampaignsRefreshTokenMigration();
    }

    /**
     * Sets the REFRESHTOKEN of each ZCampaignsConnDBInfo row to the encrypted refresh token stored
     * for the connection owner's ZUID under the service name in the WHERE clause. Connections
     * whose owner has no such token row find no match and keep their value.
     */
    public void ZAM16ZCampaignsRefreshTokenMigration(){
        try {
            TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
                public boolean executeCode(Object pc) throws Exception {
                    String query1=SQLQueryAPI.getSQLString("ZAM16UpdateRefTokenInZCampaignsConnInfo");
                    query1="update ZCampaignsConnDBInfo set REFRESHTOKEN="
                            + "ZDBOAuthRefreshToken.ENCRYPTED_REFRESHTOKEN "
                            + "from ConnectorDBInfo inner join ZDBOAuthRefreshToken on ConnectorDBInfo.ZUID=ZDBOAuthRefreshToken.ZUID "
                            + "where ZCampaignsConnDBInfo.CONNDBINFOID=ConnectorDBInfo.CONNDBINFOID and ZDBOAuthRefreshToken.SERVICENAME = 'ZohoCampaigns'";
                    SQLQueryAPI.executeUpdate(query1, null);
                    LOGGER.log(Level.SEVERE, "{0} is excuted successfully", query1);
                    return true;
                }
            }, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred in ZAM16ZCampaignsRefreshTokenMigration. \nError Trace: {0}", e);
        }
    }

    /**
     * Gets connection ids from the named query and migrates each one separately. A failure for one
     * id is logged with that id, and the loop moves on to the next.
     */
    public void ZRM16SFCustomModuleMigration()
    {
        try {
            String sql = SQLQueryAPI.getSQLString("ZRM16SFCustomModuleMigration");
            List<Long> connDbInfoIdList = SQLQueryAPI.getAsList(sql, 1, null);
            for (Long connDbInfoId : connDbInfoIdList) {
                try {
                    LOGGER.log(Level.INFO, "ZRM16SFCustomModuleMigration running for {0}", connDbInfoId);
                    updateSFConnectorTo45(connDbInfoId);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZRM16SFCustomModuleMigration error for {0}", new Object[]{connDbInfoId, ex});
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred in ZRM16SFCustomModuleMigration. \nError Trace: {0}", e);
        }
    }

    /**
     * Runs in one transaction against the adapter for the connection's ZSOID. Only connections
     * whose migration status is 0 are changed; for any other status the callback returns true
     * without updates. Module ids from the running modules and from the selected-module list are
     * looked up in the id-to-API-name map fetched from Salesforce. Each id that is found gets its
     * stored module identifier rewritten; ids with no match keep theirs.
     */
    public static void updateSFConnectorTo45(Long connDbInfoId) throws Exception{
        TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
                                            public boolean executeCode(Object callBackData) throws Exception {
                                                Adapter adapter = AdapterUtil.getResourceMetaDataAdapter(String.valueOf(ZDBZIDUtil.getZSOIDFromConnDBInfoId(connDbInfoId, null)));
                                                SFDBInfo dbInfo = new SFDBInfo(connDbInfoId, null);
                                                int status = dbInfo.getConnMigrationStatus();
                                                if (status == 0) {
                                                    LOGGER.log(Level.SEVERE, "SF version 45 migration started for {0}", connDbInfoId);
                                                    HashMap<String, Object[]> runningModsMap = dbInfo.getRunningModsMap();
                                                    String refreshToken = dbInfo.getRefreshToken();
                                                    String instanceUrl = dbInfo.getInstanceURL();
                                                    // Calls Salesforce over the network inside the
                                                    // transaction, using the stored refresh token and
                                                    // instance URL. If the call fails, the exception
                                                    // leaves the callback before any module update for
                                                    // this connection.
                                                    Map<String, String> idVsApiNameMap = getIdVsApiNameMap(refreshToken, instanceUrl);
                                                    for (Object[] modDets : runningModsMap.values()) {
                                                        // In each running-module entry, element 4 holds the
                                                        // module id to look up and element 0 holds its
                                                        // CONNMODID, which is the key of the update.
                                                        String id = (String) modDets[4];
                                                        long connModId = (Long) modDets[0];
                                                        String apiName = idVsApiNameMap.get(id);
                                                        if (apiName != null) {
                                                            String sql = SQLQueryAPI.getSQLString("ConnectorUpdateModuleIdentifier", new Object[][]{{"MODULENAME", apiName}, {"CONNMODID", connModId}});
                                                            SQLQueryAPI.executeUpdate(sql, adapter);
                                                            LOGGER.log(Level.SEVERE, "Running Module migrated {0} for Id {1} and name {2}", new Object[]{connModId, id, apiName});
                                                        }
                                                    }
                                                    // Selected modules are updated by CONNDBINFOID
                                                    // together with MODULEID, not by a module row id.
                                                    List<String> selModList = dbInfo.getSelModList();
                                                    for (String modId : selModList) {
                                                        String apiName = idVsApiNameMap.get(modId);
                                                        if (apiName != null) {
                                                            String sql = SQLQueryAPI.getSQLString("ConnectorUpdateSelModuleIdentifier", new Object[][]{{"MODULENAME", apiName}, {"CONNDBINFOID", connDbInfoId}, {"MODULEID", modId}});
                                                            SQLQueryAPI.executeUpdate(sql, adapter);
                                                            LOGGER.log(Level.SEVERE, "Sel Module migrated Id {0} and name {1}", new Object[]{modId, apiName});
                                                        }
                                                    }
                                                    LOGGER.log(Level.SEVERE, "SF version 45 migration ended for {0}", connDbInfoId);
                                                }
                                                return true;
                                            }
                                        }
                , null);
    }

    /**
     * Builds a partner SOAP connection to instanceUrl + "/services/Soap/u/33". The session id is
     * an access token obtained from the refresh token, and manual login makes the connector use
     * that session id without making a login call. It queries EntityDefinition and maps each
     * record's Id to its QualifiedApiName. Errors are logged and rethrown to the caller.
     */
    private static Map<String, String> getIdVsApiNameMap(String refreshToken, String instanceUrl) throws Exception{
        try {
            ConnectorConfig config = new ConnectorConfig();
            config.setServiceEndpoint(instanceUrl + "/services/Soap/u/33");
            config.setSessionId(SFUtil.getAccessToken(null, refreshToken));
            config.setManualLogin(true);
            // Proxy host, port and credentials are applied only when the proxy setting reads as
            // true.
            if (Boolean.valueOf(ConnectorUtil.ProxySettings.isproxyenabled())) {
                config.setProxy(ConnectorUtil.ProxySettings.getHost(), ConnectorUtil.ProxySettings.getPort());
                config.setProxyUsername(ConnectorUtil.ProxySettings.getUsername());
                config.setProxyPassword(ConnectorUtil.ProxySettings.getPassword());
            }
            PartnerConnection conn = Connector.newConnection(config);
            // Sets the query batch size to 2000 records.
            conn.setQueryOptions(2000);
            SObject[] records = conn.query("select id,QualifiedApiName from EntityDefinition").getRecords();
            // The map is presized to the number of records returned. If two records share an Id,
            // the later one overwrites the earlier.
            HashMap<String, String> map = new HashMap<>(records.length);
            for(SObject record : records) {map.put((String)record.getField("Id"), (String)record.getField("QualifiedApiName"));}
            return map;
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "StaceTrace : ",ex);
            throw ex;
        }
    }

    /**
     * Copies each remote connection whose database has STATUS 1 into ZRCloudDBDataSource through
     * ZRCloudDBAPI.addCloudDBDataSource. Host, port, user name and password are decrypted before
     * they go into the JSON, and fields with no source column are set to empty strings. Each row
     * gets its own transaction; if one fails, the error is logged with its CONNECTIONID and the
     * loop continues. Anything thrown outside that per-row try, such as the select or a decrypt
     * call, ends the whole migration through the Throwable catch.
     */
    private void ZAM21LiveConnectDataSourceMigration() {
        LOGGER.log(Level.INFO, "************* Live Connect Data Source Migration Started for ZDBRemoteDBConnections to ZRCloudDBDataSource Table ****************");
        try {
            String remoteDBQuery = "Select a.CONNECTIONID, a.ENCRYPTED_HOST, a.ENCRYPTED_PORT, a.ENCRYPTED_USERNAME,a.ENCRYPTED_PASSWORD,a.DBNAME,a.SERVICENAME,a.DBTYPE,a.OWNER_ZUID,a.DBID,a.USESSH,a.CREATEDTIME from ZDBRemoteDBConnections a inner join ZDBDatabase b on a.DBID = b.ID where b.STATUS =1";
            ArrayList<Object[]> remoteDBsList = SQLQueryAPI.getAsListOfArray(remoteDBQuery, null);
            LOGGER.log(Level.INFO, " Total Rows in ZRCloudDBDataSource : {0} ", remoteDBsList.size());

            for (int i = 0; i < remoteDBsList.size(); i++) {
                Object[] row = remoteDBsList.get(i);
                JSONObject connDetails = new JSONObject();
                // The indexes follow the select list above: 0 is CONNECTIONID, 1 to 4 are the
                // encrypted host, port, user name and password, and 11 is CREATEDTIME. Reordering
                // the select list means changing these indexes too.
                Long connectionId = (Long) row[0];
                connDetails.put("HOSTNAME", EARUtil.decrypt(row[1]));
                connDetails.put("PORT", EARUtil.decrypt(row[2]));
                connDetails.put("USERNAME", EARUtil.decrypt(row[3]));
                connDetails.put("PASSWORD", EARUtil.decrypt(row[4]));
                connDetails.put("CLOUDDATABASENAME", row[5]);
                connDetails.put("SERVICENAME", row[6]);
                connDetails.put("DATABASETYPE", row[7]);
                connDetails.put("CREATEDBY", row[8]);
                connDetails.put("DBID", row[9]);
                connDetails.put("USESSL", row[10]);
                connDetails.put("CREATEDTIME", row[11]);
                connDetails.put("INSTANCENAME","");
                connDetails.put("SID","");
                connDetails.put("WAREHOUSENAME", "");
                connDetails.put("S3OUTPUTLOCATION","");
                connDetails.put("REFRESHTOKEN","");
                connDetails.put("PROJECTID","");
                connDetails.put("JDBCURL","");
                connDetails.put("DRIVERCLASS","");

                LOGGER.log(Level.INFO, "Live Connect Import Migration started for the CONNECTIONID {0} ", connectionId);
                try {
                    TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
                                                            @Override
                                                            public boolean executeCode(Object pc) throws Exception {
                                                                // connections that are neither service 2 nor type 1 are moved to service 1 with type 20
                                                                if (connDetails.getInt("SERVICENAME") != 2 && connDetails.getInt("DATABASETYPE") != 1) {
                                                                    connDetails.put("SERVICENAME", 1);
                                                                    connDetails.put("DATABASETYPE", 20);
                                                                }

                                                                ZDBMetaDataUtil.getNextSeqGenValue("ZRCloudDBDataSource.CONNECTIONID");
                                                                ZRCloudDBAPI.addCloudDBDataSource(connDetails, null);
                                                                LOGGER.log(Level.SEVERE, "ZRCloudDBDataSource Success for the CONNECTIONID: ", connDetails.get("CONNECTIONID"));
                                                                return true;
                                                            }
                                                        }
                            , null);
                }catch (Exception ex){
                    LOGGER.log(Level.SEVERE, "ZRCloudDBDataSource ERROR for the CONNECTIONID: ", connectionId);
                    LOGGER.log(Level.SEVERE, "ZRCloudDBDataSource ERROR Stack Trace : ", ex);
                }
            }
        } catch (Throwable th) {
            LOGGER.log(Level.SEVERE,"Exception while migrating Live Connection Datasources from ZDBRemoteDBConnections to ZRCloudDBDataSource Table. Error Trace: {0}", th);
        }
        LOGGER.log(Level.INFO, "************* Live Connect Data Source Migration Ends for ZRCloudDBDataSource Table ****************");
    }

    public void ZA_M22Migration(){
        ZRM22PostConnectorServiceMigration();
    }

    /**
     * Fills SERVICENAME on ConnectorUserInfo first, then on ConnectorDBInfo, from
     * CONNECTORID_VS_SERVICE within one transaction callback.
     */
    public void ZRM22PostConnectorServiceMigration(){
        try {
            TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
                public boolean executeCode(Object pc) throws Exception {
                    updateCommonConfig();
                    updateConnectorService();
                    return true;
                }
            }, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred in ZRM22PostConnectorServiceMigration. \nError Trace: {0}", e);
        }
    }
    /**
     * Builds one CASE UPDATE from CONNECTORID_VS_SERVICE, for example SET SERVICENAME = CASE WHEN
     * (CONNECTOR = 0) THEN 'sf' WHEN (CONNECTOR = 1) THEN 'projects' ... ELSE SERVICENAME END. The
     * statement has no WHERE clause, so every row is written: with the mapped name, or with its
     * existing value when CONNECTOR is unmapped.
     */
    public static void updateConnectorService() throws Exception {
        String sql = "UPDATE ConnectorDBInfo SET SERVICENAME = CASE ";
        for(Map.Entry<Integer, String> service: CONNECTORID_VS_SERVICE.entrySet()) {
            sql += " WHEN (CONNECTOR = "+service.getKey()+") THEN '"+ service.getValue() + "'";
        }
        sql += " ELSE SERVICENAME END";
        LOGGER.log(Level.SEVERE, sql);
        SQLQueryAPI.executeUpdate(sql, null);
    }
    /**
     * Uses the same CASE construction keyed on CONNECTORID, applied to ConnectorUserInfo through
     * the SHAREINFONAMESPACEZSOID adapter instead of the null one.
     */
    public static void updateCommonConfig() throws Exception {
        String sql = "UPDATE ConnectorUserInfo SET SERVICENAME = CASE ";
        for(Map.Entry<Integer, String> service: CONNECTORID_VS_SERVICE.entrySet()) {
            sql += " WHEN (CONNECTORID = "+service.getKey()+") THEN '"+ service.getValue() + "'";
        }
        sql += " ELSE SERVICENAME END";
        LOGGER.log(Level.SEVERE, sql);
        SQLQueryAPI.executeUpdate(sql, AdapterUtil.getResourceMetaDataAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        LOGGER.log(Level.SEVERE,"Common Config Migrated");
    }

    public void ZA_M23Migration(){
        ZAM23SnapshotPricingUpdateMigration();
        ZAM23ConnColDetailsMigrationTeamworkProjects();
    }

    /**
     * Replaces the snapshot limits written by ZAM9SnapshotPricingMigration, plan definitions first
     * and then user plans, in one transaction callback.
     */
    public void ZAM23SnapshotPricingUpdateMigration() {
        try {
            TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
                public boolean executeCode(Object pc) throws Exception {
                    OPMigrationHandler4300.addAddonConfig_M23();
                    OPMigrationHandler4300.updateZDBUserPlan_M23();
                    return true;
                }
            }, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred in ZAM23SnapshotPricingUpdateMigration. \nError Trace: {0}", e);
        }
    }
    /**
     * Unlike updateZDBUserPlan, the ELSE branch writes 100000, so every plan except the four
     * listed ids gets that limit. For example, PLANID 7204, which ZAM9 set to 20, becomes 100000,
     * while 7202 drops from 5 to 0. The second statement stamps LASTCONFIGMODTIME on all rows in
     * milliseconds.
     */
    public static void updateZDBUserPlan_M23() throws Exception {
        String sql = "UPDATE ZDBUserPlan SET ";
        sql += "ALLOWED_NO_OF_SNAPSHOT_SCH = ";
        sql += "CASE ";
        sql += " WHEN (PLANID = 7201)\tTHEN 0";
        sql += " WHEN (PLANID = 11702)\tTHEN 0";
        sql += " WHEN (PLANID = 7202)\tTHEN 0";
        sql += " WHEN (PLANID = 7211)\tTHEN 0";
        sql += " ELSE 100000 END";

        LOGGER.log(Level.SEVERE, sql);
        SQLQueryAPI.executeUpdate(sql, null);

        sql = "UPDATE ZDBUserPlan SET LASTCONFIGMODTIME = unix_timestamp(now())*1000";
        LOGGER.log(Level.SEVERE, sql);
        SQLQueryAPI.executeUpdate(sql, null);
    }

    /**
     * The ZDBPlan counterpart of updateZDBUserPlan_M23, with the same four zero entries and 100000
     * for every other plan; the two must be edited together. It runs through the
     * SHAREINFONAMESPACEZSOID adapter.
     */
    public static void addAddonConfig_M23() throws Exception{
        String sql = "UPDATE ZDBPlan SET ";
        sql += "NO_OF_SNAPSHOT_SCH = ";
        sql += "CASE ";
        sql += " WHEN (PLANID = 7201)\tTHEN 0";
        sql += " WHEN (PLANID = 11702)\tTHEN 0";
        sql += " WHEN (PLANID = 7202)\tTHEN 0";
        sql += " WHEN (PLANID = 7211)\tTHEN 0";
        sql += " ELSE 100000 END";

        LOGGER.log(Level.SEVERE," ZDBPlan update query -> {0}", sql);
        SQLQueryAPI.executeUpdate(sql, AdapterUtil.getResourceMetaDataAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        LOGGER.log(Level.SEVERE,"Snapshot ZDBPlan config Added Successfully");
    }

    /**
     * Renames FIELDNAME 'project-id' to 'projectId' for columns of the 'Risks' and 'Task List'
     * modules in connector-20 connections (mapped to "tw" in CONNECTORID_VS_SERVICE). Renamed rows
     * no longer match the 'project-id' filter, so a rerun changes nothing.
     */
    public void ZAM23ConnColDetailsMigrationTeamworkProjects() {
        try {
            TransactionUtil.invokeInTransaction((Object callBackData) ->{
                        String query = SQLQueryAPI.getSQLString("ZAM22UpdateConnColDetailsInTeamworkProjects");
                        query= "update ConnColDetails set FIELDNAME='projectId'"
                        + " where COLUMNID in (select ccd.COLUMNID from ConnColDetails ccd"
                        + " inner JOIN ZDBColumn zc on zc.ID= ccd.COLUMNID and ccd.FIELDNAME = 'project-id'"
                        + " inner join ConnectorModuleInfo cmi  on cmi.OBJID=zc.PARENTVIEWID and cmi.MODULEIDENTIFIER in ('Risks','Task List')"
                        + " inner join ConnectorDBInfo cdi on cdi.CONNDBINFOID = cmi.CONNDBINFOID and cdi.CONNECTOR=20)";
                        SQLQueryAPI.executeUpdate(query, null);
                        LOGGER.log(Level.SEVERE, "{0} is excuted successfully", query);
                        return true;
                    }
                    , null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred in ZAM23ConnColDetailsMigrationTeamworkProjects. \nError Trace: {0}", e);
        }
    }

    /**
     * Pads OPMDBInfo build numbers shorter than five digits out to five digits by multiplying by a
     * power of ten. For example, 43 has length 2, so it becomes 43 * 10^3 = 43000, and 4300 also
     * becomes 43000. Numbers with five or more digits are untouched, so a rerun changes nothing.
     */
    public void handleOPMBuildNumberChanges(){
        try {
            TransactionUtil.invokeInTransaction(callBackData -> {
                String query = "UPDATE OPMDBInfo SET BuildNumber = BuildNumber * Power(10, 5 - Length(BuildNumber::TEXT)) WHERE Length(BuildNumber::TEXT) < 5";
                SQLQueryAPI.executeUpdate(query, null);
                LOGGER.log(Level.INFO, "{0} executed successfully", query);
                return true;
            }, null);
        } catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception while changing the opm build numbers. Trace: {0}", e);
        }
    }

    /**
     * Resets RUNNINGPROCESS to 'NONE' on every ZDBQueryTable row, since the statement has no WHERE
     * clause.
     */
    public void updateQueryTableRunningProcess(){
        try {
            TransactionUtil.invokeInTransaction(callBackData -> {
                String query = "UPDATE ZDBQueryTable SET RUNNINGPROCESS ='NONE';";
                SQLQueryAPI.executeUpdate(query, null);
                LOGGER.log(Level.INFO, "{0} executed successfully", query);
                return true;
            }, null);
        } catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception while updating the runningprocess in the querytable. \nError Trace: {0}", e);
        }

    }

    /**
     * Sets AUTHMODE to 'Basic' on every ConnectorDBInfo row whose CONNDBINFOID appears in
     * SNowDBInfo. Failures are caught and logged here, so ZA_M25Migration never sees them.
     */
    public static void updateAuthModeForSNow_M25() {
        try {
            TransactionUtil.invokeInTransaction((Object callBackData) -> {
                        String query1 = "UPDATE ConnectorDBInfo set AUTHMODE='Basic' WHERE CONNDBINFOID in (select CONNDBINFOID from SNowDBInfo)";
                        SQLQueryAPI.executeUpdate(query1, null);
                        LOGGER.log(Level.SEVERE, query1 + " is excuted successfully");
                        return true;
                    }
                    , null);
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE,"Exception Occurred in ZRZBooksConnInfoMigration. \nError Trace: {0}", e);
        }
    }

}
