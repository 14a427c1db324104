/*
 * Applies one-off database migrations to on-premise tables: it backfills connector, plan,
 * data-source and chart metadata, and it remaps Salesforce module identifiers. Two entry points
 * group most of the steps: m25_catchup_migration runs a fixed sequence of catch-up steps, and
 * migration_while_startup runs the two cloud data-source steps. The remaining public methods
 * (build-number scaling, query-table reset, the Salesforce remap) are invoked separately. Nearly
 * every step hands its SQL to a callback passed to ZDBPackageAccessUtil.invokeInTransaction and
 * catches and logs its own exceptions, so a failing step does not stop the steps after it. The
 * handler keeps no mutable state apart from the lazily created singleton and the fixed
 * connector-to-service map.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.clouddb.ZRCloudDBAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectorConfig;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.salesforce.SFDBInfo;
import com.zoho.reports.connector.salesforce.SFUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMigrationHandler4300 {
    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler4300.class.getName());

    /**
     * Lazily filled shared instance; the class has no instance fields, so every caller gets an
     * object with no state of its own.
     */
    private static OPMigrationHandler4300 migration = null;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static OPMigrationHandler4300 getInstance() {

        if (migration == null) {
            migration = new OPMigrationHandler4300();
        }

        return migration;
    }

    /**
     * Steps run in this order, and some later steps see the results of earlier ones. ZAM9 copies
     * SERVICE into FINANCESERVICE before ZA_M13 turns SERVICE 1 into 0, so those rows keep
     * FINANCESERVICE 1. ZA_M23 rewrites the snapshot limits after ZAM9 set them, so PLANID 11703
     * goes from 10 to 100000. Each step catches its own exceptions, so all nine are attempted.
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
     * The old-user backfill runs before the live-connect copy. Each catches its own failures, so
     * the copy still runs if the backfill fails.
     */
    public void migration_while_startup() {
        ZAM14CloudDBOldUserMigration();
        ZAM21LiveConnectDataSourceMigration();
    }

    /**
     * Only delegates to the ServiceNow auth-mode update.
     */
    private void ZA_M25Migration() {
        updateAuthModeForSNow_M25();
    }


    private void ZAM9Migration() {
        //For Reports Connector
        ZRZBooksConnInfoMigration();
        //Snapshot Migration
        ZAM9SnapshotPricingMigration();
    }

    /**
     * Connector id to service name, used to build the CASE expressions in updateConnectorService
     * and updateCommonConfig. The LinkedHashMap keeps the put order (0, 1, 4, 2, ...), so the WHEN
     * clauses appear in that order. The keys are unique, so that order does not change the result.
     * Ids that are absent, such as 7, 19 or 49, match no WHEN and keep their current SERVICENAME
     * through the ELSE branch. The unmodifiable wrapper makes any later put throw.
     */
    private static final Map<Integer, String> CONNECTORID_VS_SERVICE=Collections.unmodifiableMap(new LinkedHashMap<Integer, String>()
    {{
            put(0,"sf");
            put(1,"projects");
            put(4,"bugtracker");
            put(2,"gad");
            put(3,"ga");
            put(5,"zendesk");
            put(6,"creator");
            put(8,"qbooks");
            put(9,"fbcomp");
            put(10,"recruit");
            put(11,"zbooks");
            put(12,"mailchimp");
            put(13,"xero");
            put(14,"mscrm");
            put(15,"opm");
            put(16,"apm");
            put(17,"zohocrm");
            put(18,"surveymonkey");
            put(20,"tw");
            put(22,"zohodesk");
            put(23,"zcampaigns");
            put(24,"qbdesktop");
            put(26,"survey");
            put(27,"stripe");
            put(28,"twdesk");
            put(29,"hubspot");
            put(30,"zohopeople");
            put(31,"jirasoft");
            put(32,"jirasd");
            put(33,"surveygizmo");
            put(34,"googleanalytics");
            put(35,"fbads");
            put(36,"twitter");
            put(37,"fbpages");
            put(38,"bingads");
            put(40,"twitterinsights");
            put(41,"desktopcentralop");
            put(43,"servicenow");
            put(44,"newzohocrm");
            put(42,"shopify");
            put(45,"youtube");
            put(46,"linkedinads");
            put(47,"zsalesiq");
            put(48,"passwordmanagerpro");
            put(39,"site24x7");
            put(50,"twitterads");
        }});

    /**
     * Fills FINANCESERVICE only where it is still NULL, so rows that already have a value are
     * untouched and a second run changes nothing.
     */
    public void ZRZBooksConnInfoMigration(){
        try {
            ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception
                {
//                    Update the FINANCESERVICE value as per SERVICE value
                    String query= "update ZRZBooksConnInfo set FINANCESERVICE=SERVICE where FINANCESERVICE is NULL";
                    SQLQueryAPI.executeUpdate(query,null);
                    LOGGER.log(Level.SEVERE,query+" is excuted successfully");
                    return true;
                }
            },null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception Occurred in ZRZBooksConnInfoMigration. \nError Trace: {0}",e);
        }
    }

    /**
     * Both plan tables are updated from the same callback: ZDBPlan first, then ZDBUserPlan.
     */
    public void ZAM9SnapshotPricingMigration(){
        try {
            ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception
                {
//                    Add the new config
                    addAddonConfig();
                    updateZDBUserPlan();
                    return true;
                }
            },null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception Occurred in ZAM9SnapshotPricingMigration. \nError Trace: {0}",e);
        }
    }
    /**
     * Sets each user plan's snapshot schedule allowance by PLANID. For example, a row with PLANID
     * 7203 gets 10. A PLANID not listed falls to the ELSE branch and keeps its value. The second
     * statement has no WHERE clause, so every ZDBUserPlan row gets the current epoch seconds times
     * 1000, that is, milliseconds.
     */
    public static void updateZDBUserPlan() throws Exception
    {


        String sql = "UPDATE ZDBUserPlan SET ALLOWED_NO_OF_SNAPSHOT_SCH = CASE "+
                " WHEN (PLANID = 7201)\tTHEN 0 "+
                "WHEN (PLANID = 11702)\tTHEN 0 "+
                "WHEN (PLANID = 11703)\tTHEN 10 "+
                "WHEN (PLANID = 11704)\tTHEN 30 "+
                "WHEN (PLANID = 11705)\tTHEN 100 "+
                "WHEN (PLANID = 7202)\tTHEN 5 "+
                "WHEN (PLANID = 7203)\tTHEN 10 "+
                "WHEN (PLANID = 7204)\tTHEN 20 "+
                "WHEN (PLANID = 7205)\tTHEN 40 "+
                "WHEN (PLANID = 11701)\tTHEN 100 "+
                "WHEN (PLANID = 12001)\tTHEN 10 "+
                "WHEN (PLANID = 7211)\tTHEN 0 "+
                "WHEN (PLANID = 3317)\tTHEN 40 "+
                "WHEN (PLANID = 3329)\tTHEN 100 "+
                "WHEN (PLANID = 3336)\tTHEN 10 "+
                "WHEN (PLANID = 3350)\tTHEN 100 "+
                "ELSE ALLOWED_NO_OF_SNAPSHOT_SCH END";

        LOGGER.log(Level.SEVERE, sql);
        SQLQueryAPI.executeUpdate(sql, null);


        //update last Config mod time in ZDBUserPlan
        sql = "UPDATE ZDBUserPlan SET LASTCONFIGMODTIME = unix_timestamp(now())*1000";

        LOGGER.log(Level.SEVERE, sql);
        SQLQueryAPI.executeUpdate(sql, null);


    }

    /**
     * Same PLANID-to-limit table as updateZDBUserPlan, but applied to ZDBPlan.NO_OF_SNAPSHOT_SCH.
     * This update goes through an RptSQLAdapter built with the share-info namespace constant,
     * while the user-plan update passes null.
     */
    public static void addAddonConfig() throws Exception
    {

        String sql = "UPDATE ZDBPlan SET NO_OF_SNAPSHOT_SCH = CASE "+
                " WHEN (PLANID = 7201)\tTHEN 0 "+
                "WHEN (PLANID = 11702)\tTHEN 0 "+
                "WHEN (PLANID = 11703)\tTHEN 10 "+
                "WHEN (PLANID = 11704)\tTHEN 30 "+
                "WHEN (PLANID = 11705)\tTHEN 100 "+
                "WHEN (PLANID = 7202)\tTHEN 5 "+
                "WHEN (PLANID = 7203)\tTHEN 10 "+
                "WHEN (PLANID = 7204)\tTHEN 20 "+
                "WHEN (PLANID = 7205)\tTHEN 40 "+
                "WHEN (PLANID = 11701)\tTHEN 100 "+
                "WHEN (PLANID = 12001)\tTHEN 10 "+
                "WHEN (PLANID = 7211)\tTHEN 0 "+
                "WHEN (PLANID = 3317)\tTHEN 40 "+
                "WHEN (PLANID = 3329)\tTHEN 100 "+
                "WHEN (PLANID = 3336)\tTHEN 10 "+
                "WHEN (PLANID = 3350)\tTHEN 100 "+
                "ELSE NO_OF_SNAPSHOT_SCH END";

        LOGGER.log(Level.SEVERE, " ZDBPlan update query -> {0}", sql);

        // The adapter is what separates this statement from the ZDBUserPlan statements, which run
        // with a null adapter.
        SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));

        LOGGER.log(Level.SEVERE, "Snapshot ZDBPlan config Added Successfully");


    }



    public void ZA_M10_2Migration() {
        ZA4M11ComboChartAdditionMigration();
    }

    /**
     * The callback returns the boolean from updateAndAddComboChartMap. A failure in there is
     * logged and turned into false rather than thrown, so the catch below only sees exceptions
     * from invokeInTransaction itself.
     */
    public void ZA4M11ComboChartAdditionMigration() {
        try {
            ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception
                {
                    return updateAndAddComboChartMap();
                }
            },null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception Occurred in ZA4M11ComboChartAdditionMigration. \nError Trace: {0}",e);
        }
    }

    /**
     * Runs the named query ZA4M11ZAComboChartTypeUpdate with no parameters, then inserts fixed
     * chart-type and multi-value-key rows. Returns true when all three statements succeed. Any
     * exception is logged and false is returned instead of propagating.
     */
    public boolean updateAndAddComboChartMap()
    {
        try {
            SQLQueryAPI.executeUpdate("ZA4M11ZAComboChartTypeUpdate", new Object[][]{}, null);
            // ON CONFLICT DO NOTHING skips ids 3 and 4 if they already exist, so a rerun does not
            // fail on duplicate keys.
            SQLQueryAPI.executeUpdate("insert into ZAComboChartType values (3, 'BUBBLE', 'DEF'),(4, 'SCATTER', 'DEF') on conflict(id) do nothing", null);
            // Keys that already exist are skipped by the conflict clause, and only the missing
            // ones are added.
            SQLQueryAPI.executeUpdate("insert into ZAMultiValueKey values ('SBR'), ('STEP'), ('AREA'), ('SAREA'), ('BUBBLE'), ('BUBBLEPIE'), ('SCATTER') on conflict(keyname) do nothing", null);
            return true;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE,"ZA4M11: - Exception occurred in updateAndAddComboChartMap while updating/adding combo chart static values");
            LOGGER.log(Level.SEVERE,"ZA4M11: Stack Trace: ",exception); //No I18N
        }
        return false;
    }

    public void ZA_M11Migration() {
        ZRM152GAMultiClientAddOnRemoval();
        ZAM10GADMigration();
    }

    /**
     * Reads the ZUIDs selected by the named query ZDBGAnalAddOnSelZUID and deletes each one's
     * entry in its own invokeInTransaction call. An exception that escapes invokeInTransaction for
     * one ZUID ends the loop through the outer catch, so later ZUIDs are not processed in that
     * run.
     */
    public void ZRM152GAMultiClientAddOnRemoval() {
        try {
            String query= SQLQueryAPI.getSQLString("ZDBGAnalAddOnSelZUID");
            List<Object[]> zuidList=SQLQueryAPI.getAsListOfArray(query,null);
            for (final Object[] obj:zuidList)
            {
                // The first column of each result row is expected to be a Long ZUID. A different
                // type throws ClassCastException and stops the loop.
                final Long zuId=(Long)obj[0];
                ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                    @Override
                    public boolean executeCode(Object callBackData) throws Exception {
                        String query= SQLQueryAPI.getSQLString("ZDBGAnalAddOnSelDelEntry", new Object[][]{{"ZUID", zuId}});
                        // The delete runs with NEW_TXN_SUSPEND_IFEXISTING, so it executes in a new
                        // transaction and any existing one is suspended.
                        SQLQueryAPI.executeUpdate(query, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
                        LOGGER.log(Level.SEVERE,query+" is executed successfully");
                        // Cache refresh failures are logged and swallowed, so the delete still
                        // counts as done and the callback returns true.
                        try
                        {
                            ZDBPaymentCache.refreshUserPlanDetails(zuId);
                            ZDBPaymentCache.setPlanConfigModified(zuId);
                        }
                        catch (Exception e)
                        {
                            LOGGER.log(Level.SEVERE, "GA MultiClient Refresh Payment Cache failed for ZUID {0}", zuId);
                            LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
                        }
                        return true;
                    }
                },null);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception Occurred in ZRM152GAMultiClientAddOnRemoval. \nError Trace: {0}",e);
        }
    }

    /**
     * All GAD changes (connector 2) run in one callback. The order matters: the 'dur' to 'fur'
     * renames in ConnectorModuleInfo and ConnSelModules must run before the field updates, the
     * delete and the timestamp update, because those later statements select on
     * MODULEIDENTIFIER='fur'.
     */
    public void ZAM10GADMigration() {
        try {
            ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
//                    Updating the cleanup months for GAD connectors from the start date
                    String query1= SQLQueryAPI.getSQLString("ZAM10UpdateGADCleanupMonth");
                    // Sets CLEANUPMONTHS to the whole months between STDATE and today, computed as
                    // years*12 + months of age(). For example, an age of 2 years 3 months gives
                    // 27. Only rows still at 0 are touched.
                    query1="update ConnectorDBInfo set CLEANUPMONTHS=(extract(year from age(current_date,to_date(GADConnectorExtn.STDATE,'YYYYMMDD')))*12 + extract(month from age(current_date,to_date(GADConnectorExtn.STDATE,'YYYYMMDD')))) from GADConnectorExtn where ConnectorDBInfo.CONNDBINFOID=GADConnectorExtn.CONNDBINFOID and ConnectorDBInfo.CLEANUPMONTHS=0 and ConnectorDBInfo.CONNECTOR=2";
                    SQLQueryAPI.executeUpdate(query1, null);
                    LOGGER.log(Level.SEVERE,"{0} is excuted successfully",query1);
//                    one more query as GADConnectorExtn table has 2 different style of date format - YYYYMMDD or YYYY-MM-DD
                    query1="update ConnectorDBInfo set CLEANUPMONTHS=(extract(year from age(current_date,to_date(GADConnectorExtn.STDATE,'YYYY-MM-DD')))*12 + extract(month from age(current_date,to_date(GADConnectorExtn.STDATE,'YYYY-MM-DD')))) from GADConnectorExtn where ConnectorDBInfo.CONNDBINFOID=GADConnectorExtn.CONNDBINFOID and ConnectorDBInfo.CLEANUPMONTHS=0 and ConnectorDBInfo.CONNECTOR=2 and GADConnectorExtn.STDATE like '%-%'";
                    SQLQueryAPI.executeUpdate(query1, null);
                    LOGGER.log(Level.SEVERE,"{0} is excuted successfully",query1);


//                    Updating the moduleidentifier for Final URL module in ConnectorModuleInfo table
                    String query2= SQLQueryAPI.getSQLString("ZAM10UpdateGADFinalURLInModInfo");
                    // Renames the module in ConnectorModuleInfo. query5 and query7 later join
                    // ConnectorModuleInfo on 'fur', so they depend on this rename.
                    query2="update ConnectorModuleInfo set MODULEIDENTIFIER='fur' where MODULEIDENTIFIER='dur' and CONNDBINFOID in (select cmi.CONNDBINFOID from ConnectorModuleInfo cmi inner join ConnectorDBInfo cdi on cmi.CONNDBINFOID=cdi.CONNDBINFOID where cmi.MODULEIDENTIFIER='dur' and cdi.CONNECTOR=2)";
                    SQLQueryAPI.executeUpdate(query2, null);
                    LOGGER.log(Level.SEVERE,"{0} is excuted successfully",query2);
//                    Updating the moduleidentifier for Final URL module in ConnSelModules  table
                    String query3= SQLQueryAPI.getSQLString("ZAM10UpdateGADFinalURLInSelMods");
                    // Renames the module in ConnSelModules. query4 and query6 join ConnSelModules
                    // on 'fur', so they only match after this runs.
                    query3="update ConnSelModules set MODULEIDENTIFIER='fur' where MODULEIDENTIFIER='dur' and CONNDBINFOID in (select csm.CONNDBINFOID from ConnSelModules csm inner join ConnectorDBInfo cdi on csm.CONNDBINFOID=cdi.CONNDBINFOID where csm.MODULEIDENTIFIER='dur' and cdi.CONNECTOR=2)";
                    SQLQueryAPI.executeUpdate(query3, null);
                    LOGGER.log(Level.SEVERE,"{0} is excuted successfully",query3);
//                    Updating the fieldname for EffectiveFinalURL field in ConnSelFields table
                    String query4= SQLQueryAPI.getSQLString("ZAM10UpdateGADFinalURLInSelFields");
                    query4="update ConnSelFields set FIELDNAME='d_EffectiveFinalUrl' where FIELDNAME='d_EffectiveDestinationUrl' and CONNSELMODID in (select csf.CONNSELMODID from ConnSelFields csf inner join ConnSelModules csm on csf.CONNSELMODID=csm.CONNSELMODID inner join ConnectorDBInfo cdi on csm.CONNDBINFOID=cdi.CONNDBINFOID where csf.FIELDNAME='d_EffectiveDestinationUrl' and csm.MODULEIDENTIFIER='fur' and cdi.CONNECTOR=2)";
                    SQLQueryAPI.executeUpdate(query4, null);
                    LOGGER.log(Level.SEVERE,"{0} is excuted successfully",query4);
//                    Updating the EffectiveDestinationUrl  field in ConnColDetails table
                    String query5= SQLQueryAPI.getSQLString("ZAM10UpdateGADFinalURLInConnColDets");
                    // Changes column details reached through ZDBColumn.PARENTVIEWID to
                    // ConnectorModuleInfo.OBJID. This is a different path from the selected-fields
                    // update above.
                    query5="update ConnColDetails set FIELDNAME='d_EffectiveFinalUrl' where COLUMNID in(select coldet.COLUMNID from ConnColDetails coldet inner join ZDBColumn col on coldet.COLUMNID=col.ID inner join ConnectorModuleInfo cmi on cmi.OBJID=col.PARENTVIEWID inner join ConnectorDBInfo cdi on cmi.CONNDBINFOID=cdi.CONNDBINFOID where coldet.FIELDNAME='d_EffectiveDestinationUrl' and cmi.MODULEIDENTIFIER='fur' and cdi.CONNECTOR=2)";
                    SQLQueryAPI.executeUpdate(query5, null);
                    LOGGER.log(Level.SEVERE,"{0} is excuted successfully",query5);
//                    Deleting the CriteriaDestinationUrl  field in ConnSelFields table
                    String query6= SQLQueryAPI.getSQLString("ZAM10DelGADCritDestURLInSelFields");
                    query6="delete from ConnSelFields where FIELDNAME='d_CriteriaDestinationUrl' and CONNSELMODID in(select csf.CONNSELMODID from ConnSelFields csf inner join ConnSelModules csm on csf.CONNSELMODID=csm.CONNSELMODID inner join ConnectorDBInfo cdi on csm.CONNDBINFOID=cdi.CONNDBINFOID where csf.FIELDNAME='d_CriteriaDestinationUrl' and csm.MODULEIDENTIFIER='fur' and cdi.CONNECTOR=2)";
                    SQLQueryAPI.executeUpdate(query6, null);
                    LOGGER.log(Level.SEVERE,"{0} is excuted successfully",query6);
//                    Updating the LASTCONFIGMODTIME of table name ZDBDBObject
                    String query7= SQLQueryAPI.getSQLString("ZAM10UpdateGADFinalURLConfModTime");
                    // Stamps every ZDBDBObject that backs a 'fur' module with epoch seconds times
                    // 1000, that is, milliseconds.
                    query7="update ZDBDBObject set LASTCONFIGMODTIME=(SELECT extract(epoch FROM now()))*1000 where ID in(select ID from ZDBDBObject obj inner join ConnectorModuleInfo cmi on obj.ID=cmi.OBJID inner join ConnectorDBInfo cdi on cmi.CONNDBINFOID=cdi.CONNDBINFOID where cmi.MODULEIDENTIFIER='fur' and cdi.CONNECTOR=2)";
                    SQLQueryAPI.executeUpdate(query7, null);
                    LOGGER.log(Level.SEVERE,"{0} is excuted successfully",query7);
//                    Updating the EMAIL column in ZRGADConnInfo table
                    String query8= SQLQueryAPI.getSQLString("ZAM10UpdateEmailInGADConnInfo");
                    // Copies EMAIL into every ZRGADConnInfo row that has a matching
                    // GADConnectorExtn row. This statement has no connector filter.
                    query8="update ZRGADConnInfo set EMAIL=GADConnectorExtn.EMAIL from GADConnectorExtn where ZRGADConnInfo.CONNDBINFOID=GADConnectorExtn.CONNDBINFOID";
                    SQLQueryAPI.executeUpdate(query8, null);
                    LOGGER.log(Level.SEVERE,"{0} is excuted successfully",query8);
                    return true;
                }
            },null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception Occurred in ZAM10GADMigration. \nError Trace: {0}",e);
        }
    }

    public void ZA_M13Migration() {
        ZAM13ZFinanceServiceMigration();
    }

    public void ZAM13ZFinanceServiceMigration() {
        try {
            ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    // Rewrites SERVICE 1 to 0. In the catch-up sequence this runs after the
                    // FINANCESERVICE backfill, which has already copied the old value.
                    String query= "update ZRZBooksConnInfo set SERVICE = 0 where SERVICE = 1";
                    SQLQueryAPI.executeUpdate(query,null);
                    LOGGER.log(Level.SEVERE,query+" is excuted successfully");
                    return true;
                }
            },null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception Occurred in ZAM13ZFinanceServiceMigration. \nError Trace: {0}",e);
        }
    }

    /**
     * Rewrites DATABASETYPE for three SERVICENAME and DATABASETYPE pairs: 1 and 3 become 20, 2 and
     * 1 become 15, 5 and 3 become 18. Each statement matches only the old type, so a rerun finds
     * no rows.
     */
    private void ZAM14CloudDBImportMigration() {
        try {
            LOGGER.log(Level.SEVERE,"ZAM14CloudDBImportMig migration started");
            ZDBPackageAccessUtil.invokeInTransaction(callBackData ->
            {

                String query1= "Update ZRCloudDBDataSource set DATABASETYPE=20 where SERVICENAME=1 and DATABASETYPE=3";
                SQLQueryAPI.executeUpdate(query1,null);

                String query2= "Update ZRCloudDBDataSource set DATABASETYPE=15 where SERVICENAME=2 and DATABASETYPE=1";
                SQLQueryAPI.executeUpdate(query2,null);

                String query3= "Update ZRCloudDBDataSource set DATABASETYPE=18 where SERVICENAME=5 and DATABASETYPE=3";
                SQLQueryAPI.executeUpdate(query3,null);
                return true;
            },null);
            LOGGER.log(Level.SEVERE,"ZAM14CloudDBImportMig migration completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception Occurred in ZAM14CloudDBImportMig migration. \nError Trace: {0}",e);
        }
    }

    /**
     * Replaces NULL in four encrypted columns with a single value computed once, before the
     * transaction, from EARUtil.encrypt on an empty string. Columns that already hold a value are
     * left alone.
     */
    private void ZAM14CloudDBOldUserMigration() {
        try {
            LOGGER.log(Level.SEVERE,"ZAM14CloudDBOldUserMigration started");
            // Computed outside the lambda so that all four statements write the same value and the
            // lambda captures a single effectively final variable.
            String migrationstring = EARUtil.encrypt("");
            ZDBPackageAccessUtil.invokeInTransaction(callBackData ->
            {
                // Each statement touches only rows where its own column is NULL, so a row can be
                // filled in some columns and left as it was in others.
                String query1= "Update ZRCloudDBDataSource set ENCRYPTED_S3OUTPUTLOCATION='"+migrationstring+"' where ENCRYPTED_S3OUTPUTLOCATION IS NULL";
                SQLQueryAPI.executeUpdate(query1,null);

                String query2= "Update ZRCloudDBDataSource set ENCRYPTED_WAREHOUSENAME='"+migrationstring+"' where ENCRYPTED_WAREHOUSENAME IS NULL";
                SQLQueryAPI.executeUpdate(query2,null);

                String query3= "Update ZRCloudDBDataSource set ENCRYPTED_REFRESHTOKEN='"+migrationstring+"' where ENCRYPTED_REFRESHTOKEN IS NULL";
                SQLQueryAPI.executeUpdate(query3,null);

                String query4= "Update ZRCloudDBDataSource set ENCRYPTED_PROJECTID='"+migrationstring+"' where ENCRYPTED_PROJECTID IS NULL";
                SQLQueryAPI.executeUpdate(query4,null);
                return true;
            },null);
            LOGGER.log(Level.SEVERE,"ZAM14CloudDBOldUserMigration completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception Occurred in ZAM14CloudDBOldUserMigration. \nError Trace: {0}",e);
        }
    }

    private void ZA_M14Migration() {
        ZAM14CloudDBImportMigration();
    }

    public void ZA_M16Migration(){
        ZAM16ZCampaignsRefreshTokenMigration();
    }

    /**
     * Copies ENCRYPTED_REFRESHTOKEN from ZDBOAuthRefreshToken to each ZCampaignsConnDBInfo row.
     * The two are linked through ConnectorDBInfo.ZUID, and only tokens whose SERVICENAME is
     * 'ZohoCampaigns' are used.
     */
    public void ZAM16ZCampaignsRefreshTokenMigration(){
        try {
            ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception
                {
                    String query1= SQLQueryAPI.getSQLString("ZAM16UpdateRefTokenInZCampaignsConnInfo");
                    query1="update ZCampaignsConnDBInfo set REFRESHTOKEN=ZDBOAuthRefreshToken.ENCRYPTED_REFRESHTOKEN from ConnectorDBInfo inner join ZDBOAuthRefreshToken on ConnectorDBInfo.ZUID=ZDBOAuthRefreshToken.ZUID where ZCampaignsConnDBInfo.CONNDBINFOID=ConnectorDBInfo.CONNDBINFOID and ZDBOAuthRefreshToken.SERVICENAME = 'ZohoCampaigns'";
                    SQLQueryAPI.executeUpdate(query1, null);
                    LOGGER.log(Level.SEVERE,"{0} is excuted successfully",query1);
                    return true;
                }
            },null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception Occurred in ZAM16ZCampaignsRefreshTokenMigration. \nError Trace: {0}",e);
        }
    }


    //ZRM16 - SF Custom Module Running and Selected Report migration
    public void ZRM16SFCustomModuleMigration(){
        // Collects connector ids from the named query ZRM16SFCustomModuleMigration and migrates
        // each one. Each id has its own try/catch, so an id that throws, including one already
        // migrated, is logged and the loop moves on to the next.
        try{
            String sql = SQLQueryAPI.getSQLString("ZRM16SFCustomModuleMigration");
            List<Long> connDbInfoIdList = SQLQueryAPI.getAsList(sql,1,null);
            for(Long connDbInfoId : connDbInfoIdList){
                try{
                    LOGGER.log(Level.INFO,"ZRM16SFCustomModuleMigration running for {0}",connDbInfoId);
                    updateSFConnectorTo45(connDbInfoId);
                }catch (Exception ex){
                    LOGGER.log(Level.SEVERE,"ZRM16SFCustomModuleMigration error for {0}",new Object[]{connDbInfoId,ex});
                }
            }
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception Occurred in ZRM16SFCustomModuleMigration. \nError Trace: {0}",e);
        }

    }
    /**
     * Works only when the connector's migration status is 0. It fetches the Salesforce Id to
     * QualifiedApiName map, rewrites running and selected module identifiers whose Id appears in
     * that map, then sets the status to 1. Any other status throws
     * CONNECTOR_MIGRATION_INCOMPATIBLE, so a second call for the same id fails instead of
     * remapping again. The remote query runs inside the transaction callback.
     */
    public static void updateSFConnectorTo45(Long connDbInfoId) throws Exception{
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                SFDBInfo dbInfo = new SFDBInfo(connDbInfoId,null);
                int status = dbInfo.getConnMigrationStatus();
                if(status == 0){
                    LOGGER.log(Level.SEVERE, "SF version 45 migration started for {0}", connDbInfoId);
                    HashMap<String,Object[]> runningModsMap = dbInfo.getRunningModsMap();
                    String refreshToken = dbInfo.getRefreshToken();
                    String instanceUrl = dbInfo.getInstanceURL();
                    //Get the id vs api name map
                    Map<String,String> idVsApiNameMap = getIdVsApiNameMap(refreshToken,instanceUrl);
                    //Migrate running modules
                    for(Object[] modDets : runningModsMap.values()){
                        // Each running-module row carries the Salesforce id at index 4 and the
                        // connector module id at index 0.
                        String id = (String)modDets[4];
                        long connModId = (long)modDets[0];
                        String apiName = idVsApiNameMap.get(id);
                        // Modules whose id is not in the map keep their current identifier.
                        if(apiName != null){
                            String sql = SQLQueryAPI.getSQLString("ConnectorUpdateModuleIdentifier", new Object[][]
                                    {
                                            {"MODULENAME", apiName},
                                            {"CONNMODID", connModId}
                                    });
                            SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(connDbInfoId));
                            LOGGER.log(Level.SEVERE, "Running Module migrated {0} for Id {1} and name {2}",new Object[]{connModId,id,apiName});
                        }
                    }
                    //Migrate selected modules
                    List<String> selModList = dbInfo.getSelModList();
                    // Selected modules are matched by their id string and updated per CONNDBINFOID
                    // and MODULEID.
                    for(String modId : selModList){
                        String apiName = idVsApiNameMap.get(modId);
                        if(apiName != null){
                            // Update the selected module identifier
                            String sql = SQLQueryAPI.getSQLString("ConnectorUpdateSelModuleIdentifier", new Object[][]
                                    {
                                            {"MODULENAME", apiName},
                                            {"CONNDBINFOID", connDbInfoId},
                                            {"MODULEID", modId}
                                    });
                            SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(connDbInfoId));
                            LOGGER.log(Level.SEVERE, "Sel Module migrated Id {0} and name {1}",new Object[]{modId,apiName});

                        }
                    }
                    // Set only after both loops finish. If an update throws, this line is never
                    // reached and the status stays 0.
                    dbInfo.updateConnectorMigration(1);
                    LOGGER.log(Level.SEVERE, "SF version 45 migration ended for {0}", connDbInfoId);
                }else{
                    throw new ZDBException(ConnectorErrorCodes.CONNECTOR_MIGRATION_INCOMPATIBLE);
                }
                return true;
            }
        },null);
    }

    /**
     * Connects with the Salesforce partner API and pages through EntityDefinition to build a map
     * from Id to QualifiedApiName. The loop reads each batch and stops when isDone is true; until
     * then it calls queryMore with the query locator. If an Id appears more than once, the later
     * put wins. Exceptions are logged and rethrown.
     */
    private static Map<String, String> getIdVsApiNameMap(String refreshToken,String instanceUrl) throws Exception {
        try {
            ConnectorConfig config = new ConnectorConfig();
            // The SOAP endpoint is the instance URL plus the fixed partner path, and the session
            // id is an access token obtained from the stored refresh token.
            config.setServiceEndpoint(instanceUrl+"/services/Soap/u/33");
            config.setSessionId(SFUtil.getAccessToken(null,refreshToken));
            // With manual login the connection uses the supplied session id directly.
            config.setManualLogin(true);
            // Proxy host, port and credentials are applied only when ConnectorUtil reports the
            // proxy as enabled.
            if (Boolean.valueOf(ConnectorUtil.ProxySettings.isproxyenabled())) {
                config.setProxy(ConnectorUtil.ProxySettings.getHost(), ConnectorUtil.ProxySettings.getPort());
                config.setProxyUsername(ConnectorUtil.ProxySettings.getUsername());
                config.setProxyPassword(ConnectorUtil.ProxySettings.getPassword());
            }
            PartnerConnection conn = Connector.newConnection(config);
            // Asks the API for batches of 2000 records.
            conn.setQueryOptions(2000);
            QueryResult result = conn.query("select id,QualifiedApiName from EntityDefinition");
            // Sized from the total row count that the first QueryResult reports.
            HashMap<String, String> map = new HashMap<>(result.getSize());
            while (true) {
                SObject[] records = result.getRecords();
                for(SObject record: records){
                    map.put((String)record.getField("Id"), (String)record.getField("QualifiedApiName"));
                }
                if (result.isDone()) {
                    break;
                }
                result = conn.queryMore(result.getQueryLocator());
            }
            return map;
        }catch (Exception ex){
            LOGGER.log(Level.SEVERE,"StaceTrace : ",ex);
           throw ex;
        }
    }
    /**
     * Copies each remote connection whose database row has STATUS 1 into ZRCloudDBDataSource,
     * decrypting host, port, username and password first. Each row gets its own transaction and
     * its own try/catch, so a bad row is logged and skipped. Failures outside the loop, including
     * any Throwable, are caught by the outer handler.
     */
    private void ZAM21LiveConnectDataSourceMigration() {
        LOGGER.log(Level.INFO,"************* Live Connect Data Source Migration Started for ZDBRemoteDBConnections to ZRCloudDBDataSource Table ****************");

        try
        {
            String remoteDBQuery = "Select a.CONNECTIONID, a.ENCRYPTED_HOST, a.ENCRYPTED_PORT, a.ENCRYPTED_USERNAME,a.ENCRYPTED_PASSWORD,a.DBNAME,a.SERVICENAME,a.DBTYPE,a.OWNER_ZUID,a.DBID,a.USESSH,a.CREATEDTIME from ZDBRemoteDBConnections a inner join ZDBDatabase b on a.DBID = b.ID where b.STATUS =1";
            ArrayList<Object[]> remoteDBsList = SQLQueryAPI.getAsListOfArray(remoteDBQuery, null);
            LOGGER.log(Level.INFO, " Total Rows in ZRCloudDBDataSource : {0} " , remoteDBsList.size());

            // Column positions follow the select list above. For example, row[10] is USESSH and
            // row[11] is CREATEDTIME.
            for(int i=0;i<remoteDBsList.size();i++){
                Object[] row = remoteDBsList.get(i);
                Long connectionId = (Long) row[0];
                String hostName = EARUtil.decrypt(row[1]);
                String port = EARUtil.decrypt(row[2]);
                String userName = EARUtil.decrypt(row[3]);
                String passWord = EARUtil.decrypt(row[4]);
                String userDBName = (String) row[5];
                Integer serviceName = (Integer) row[6];
                Integer dbtype = (Integer) row[7];
                Long zuId = (Long) row[8];
                Long dbId = (Long) row[9];
                Boolean usessl = (Boolean) row[10];
                Long createTime = (Long) row[11];

                LOGGER.log(Level.INFO, "Live Connect Import Migration started for the CONNECTIONID {0} ", connectionId);

                try {
                ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                    @Override
                    public boolean executeCode(Object callBackData) throws Exception
                    {
                        // Applies the same remap as the import migration: SERVICENAME 1 with type
                        // 3 becomes type 20. Other pairs keep their type. A null serviceName or
                        // dbtype fails on unboxing and is caught per row.
                        Integer dbtype1=dbtype;
                        if(serviceName==1 && dbtype==3)
                            dbtype1=20;
                        // A new CONNECTIONID is taken from the sequence, so the copied row does
                        // not reuse the old connection id.
                        final Long connId = ZDBMetaDataUtil.getNextSeqGenValue("ZRCloudDBDataSource.CONNECTIONID");
                        // The port must parse as an int. For example, "5432" works, while a
                        // non-numeric value throws NumberFormatException, which the per-row catch
                        // logs. Unused fields are passed as empty strings.
                        ZRCloudDBAPI.addDataSource(connId,dbId,serviceName,dbtype1,hostName,"","","","","","",Integer.parseInt(port),"","",userName,passWord,userDBName,usessl,createTime,zuId);
                        LOGGER.log(Level.SEVERE,"ZRCloudDBDataSource Success for the CONNECTIONID: {0}", connId);
                        return true;
                    }
                },null);
                } catch (Exception ex) {
                LOGGER.log(Level.SEVERE,"ZRCloudDBDataSource ERROR for the CONNECTIONID: {0}",connectionId);
                LOGGER.log(Level.SEVERE,"ZRCloudDBDataSource ERROR Stack Trace : ", ex);
                }
            }

        } catch (Throwable th) {
            LOGGER.log(Level.SEVERE,"Exception while migrating Live Connection Datasources from ZDBRemoteDBConnections to ZRCloudDBDataSource Table. Error Trace: {0}",th);
        }
        LOGGER.log(Level.INFO,"************* Live Connect Data Source Migration Ends for ZRCloudDBDataSource Table ****************");
    }

    public void ZA_M22Migration(){
        ZRM22PostConnectorServiceMigration();
    }
    /**
     * Both service-name updates run in one callback: ConnectorUserInfo first, then
     * ConnectorDBInfo.
     */
    public void ZRM22PostConnectorServiceMigration(){
        try {
            ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception
                {
                    updateCommonConfig();
                    updateConnectorService();
                    return true;
                }
            },null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception Occurred in ZRM22PostConnectorServiceMigration. \nError Trace: {0}",e);
        }

    }
    /**
     * Builds a CASE with one WHEN for each map entry, keyed on CONNECTOR. For example, a row with
     * CONNECTOR 43 gets 'servicenow', and a CONNECTOR missing from the map keeps SERVICENAME. The
     * statement has no WHERE clause, so every row is evaluated.
     */
    public static void updateConnectorService() throws Exception
    {
        String sql = "UPDATE ConnectorDBInfo SET SERVICENAME = CASE ";

        for (Map.Entry<Integer,String> service : CONNECTORID_VS_SERVICE.entrySet())
        {
            sql += " WHEN (CONNECTOR = "+service.getKey()+") THEN '"+service.getValue()+"'";
        }

        sql += " ELSE SERVICENAME END";

        LOGGER.log(Level.SEVERE,sql);
        SQLQueryAPI.executeUpdate(sql,null);
    }

    /**
     * Builds the same CASE as updateConnectorService, but keyed on the CONNECTORID column of
     * ConnectorUserInfo. It runs through the share-info namespace adapter instead of a null
     * adapter.
     */
    public static void  updateCommonConfig() throws Exception
    {

        String sql = "UPDATE ConnectorUserInfo SET SERVICENAME = CASE ";

        for (Map.Entry<Integer,String> service : CONNECTORID_VS_SERVICE.entrySet())
        {
            sql += " WHEN (CONNECTORID = "+service.getKey()+") THEN '"+service.getValue()+"'";
        }

        sql += " ELSE SERVICENAME END";

        LOGGER.log(Level.SEVERE,sql);

        SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));

        LOGGER.log(Level.SEVERE,"Common Config Migrated");
    }

    public void ZA_M23Migration(){
        ZAM23SnapshotPricingUpdateMigration();
        ZAM23ConnColDetailsMigrationTeamworkProjects();
    }

    /**
     * Runs the two ZAM23 plan updates, ZDBPlan first, then ZDBUserPlan, overwriting the limits set
     * by the ZAM9 step in the catch-up sequence.
     */
    public void ZAM23SnapshotPricingUpdateMigration(){
        try {
            ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception
                {
                    //Unlimited snapshot schedules for all the paid plans
                    OPMigrationHandler4300.addAddonConfig_M23();
                    OPMigrationHandler4300.updateZDBUserPlan_M23();
                    return true;
                }
            },null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception Occurred in ZAM23SnapshotPricingUpdateMigration. \nError Trace: {0}",e);
        }
    }

    /**
     * Only PLANIDs 7201, 11702, 7202 and 7211 get 0. Every other row, including plans that were
     * never listed before, gets 100000. The timestamp update that follows touches every
     * ZDBUserPlan row.
     */
    public static void updateZDBUserPlan_M23() throws Exception
    {


        String sql = "UPDATE ZDBUserPlan SET ALLOWED_NO_OF_SNAPSHOT_SCH = CASE "+
                " WHEN (PLANID = 7201)\tTHEN 0 "+
                "WHEN (PLANID = 11702)\tTHEN 0 "+
                "WHEN (PLANID = 7202)\tTHEN 0 "+
                "WHEN (PLANID = 7211)\tTHEN 0 "+
                "ELSE 100000 END";

        LOGGER.log(Level.SEVERE, sql);
        SQLQueryAPI.executeUpdate(sql, null);


        //update last Config mod time in ZDBUserPlan
        sql = "UPDATE ZDBUserPlan SET LASTCONFIGMODTIME = unix_timestamp(now())*1000";

        LOGGER.log(Level.SEVERE, sql);
        SQLQueryAPI.executeUpdate(sql, null);


    }

    /**
     * Uses the same four-plan table as updateZDBUserPlan_M23, applied to ZDBPlan through the
     * share-info namespace adapter.
     */
    public static void addAddonConfig_M23() throws Exception
    {

        String sql = "UPDATE ZDBPlan SET NO_OF_SNAPSHOT_SCH = CASE "+
                " WHEN (PLANID = 7201)\tTHEN 0 "+
                "WHEN (PLANID = 11702)\tTHEN 0 "+
                "WHEN (PLANID = 7202)\tTHEN 0 "+
                "WHEN (PLANID = 7211)\tTHEN 0 "+
                "ELSE 100000 END";

        LOGGER.log(Level.SEVERE, " ZDBPlan update query -> {0}", sql);

        SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));

        LOGGER.log(Level.SEVERE, "Snapshot ZDBPlan config Added Successfully");


    }
    /**
     * Renames FIELDNAME 'project-id' to 'projectId'. It only touches columns of modules named
     * 'Risks' or 'Task List' under CONNECTOR 20, which the connector map lists as 'tw'.
     */
    public void ZAM23ConnColDetailsMigrationTeamworkProjects() {
        try {
            ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    //                    Updating the FIELDNAME project-id to projectId in ConnColDetails
                    String query= SQLQueryAPI.getSQLString("ZAM22UpdateConnColDetailsInTeamworkProjects");
                    query="update ConnColDetails set FIELDNAME='projectId' where COLUMNID in (select ccd.COLUMNID from ConnColDetails ccd inner JOIN ZDBColumn zc on zc.ID= ccd.COLUMNID and ccd.FIELDNAME = 'project-id' inner join ConnectorModuleInfo cmi  on cmi.OBJID=zc.PARENTVIEWID and cmi.MODULEIDENTIFIER in ('Risks','Task List') inner join ConnectorDBInfo cdi on cdi.CONNDBINFOID = cmi.CONNDBINFOID and cdi.CONNECTOR=20)";
                    SQLQueryAPI.executeUpdate(query, null);
                    LOGGER.log(Level.SEVERE,"{0} is excuted successfully",query);
                    return true;
                }
            },null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception Occurred in ZAM23ConnColDetailsMigrationTeamworkProjects. \nError Trace: {0}",e);
        }
    }

    public void handleOPMBuildNumberChanges()
    {


        try {
            ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception
                {
                    // Pads any build number shorter than five digits with trailing zeros up to
                    // five digits. For example, 123 has length 3 and becomes 123*10^(5-3) = 12300,
                    // while 12345 is not touched. A rerun finds no short values.
                    String query="UPDATE OPMDBInfo SET BuildNumber = BuildNumber * Power(10, 5 - Length(BuildNumber::TEXT)) WHERE Length(BuildNumber::TEXT) < 5";
                    SQLQueryAPI.executeUpdate(query,null);
                    LOGGER.log(Level.INFO,"{0} executed successfully",query);
                    return true;
                }
            },null);
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception while changing the opm build numbers. Trace: {0}",e);
        }
    }

    public void updateQueryTableRunningProcess()
    {
        try {
            ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception
                {
                    // Has no WHERE clause, so every query table row gets RUNNINGPROCESS 'NONE'.
                    String query="UPDATE ZDBQueryTable SET RUNNINGPROCESS ='NONE';";
                    SQLQueryAPI.executeUpdate(query,null);
                    LOGGER.log(Level.INFO,"{0} executed successfully",query);
                    return true;
                }
            },null);
        }catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Exception while updating the runningprocess in the querytable. \nError Trace: {0}",e);
        }
    }

    /**
     * Sets AUTHMODE to 'Basic' on every ConnectorDBInfo row whose CONNDBINFOID appears in
     * SNowDBInfo, whatever its current value.
     */
    public static void updateAuthModeForSNow_M25()
    {
        try {
            ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception
                {
//                    Set Basic auth mode for the ServiceNow connectors
                    String query= "UPDATE ConnectorDBInfo set AUTHMODE='Basic' WHERE CONNDBINFOID in (select CONNDBINFOID from SNowDBInfo)";
                    SQLQueryAPI.executeUpdate(query,null);
                    LOGGER.log(Level.SEVERE,query+" is excuted successfully");
                    return true;
                }
            },null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception Occurred in ZRZBooksConnInfoMigration. \nError Trace: {0}",e);
        }
    }

}
