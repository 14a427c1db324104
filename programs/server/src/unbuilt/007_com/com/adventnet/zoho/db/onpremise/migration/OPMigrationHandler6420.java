/*
 * Holds the upgrade steps for build 6420, all static. migrate marks this node's keystore password
 * as encrypted, changes an OPM column's type in four modules, and updates the wrapper files with
 * the product name. postDataMigration rewrites formula columns in databases created by
 * 'zdbintegsdp' that subtract now() from "Scheduled Start" into a datediff call. Each candidate is
 * rewritten, checked by the formula parser, stored, and then resaved through the derived-field
 * API; the stored text is put back if the resave fails. updateCreatedByForHelpDeskQuickSetup fills
 * an empty created_by on one OAuth client row.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.metadata.formula.FormulaResaveUtil;
import com.adventnet.zoho.db.metadata.formula.ZAFormulaSaveOptions;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.parser.FunctionCallExpList;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.reports.integ.AdapterUtil;
import com.zoho.servicelauncher.util.InstallTxt;
import com.zoho.servicelauncher.util.RebrandHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMigrationHandler6420 {

    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler6420.class.getName());
    /**
     * This exact text is what both the query's LIKE filter and String.replace look for.
     * FIXED_SUBEXPR replaces every occurrence of it in a formula.
     */
    private static final String BROKEN_SUBEXPR = "\"Scheduled Start\" - now()";
    private static final String FIXED_SUBEXPR = "datediff(\"Scheduled Start\", now())";

    public static void migrate() throws Exception{
        LOGGER.info("6420 Migration Started");
        // The key carries the node id, so each node records its own flag.
        ZDBUtil.updateOrInsertSysPropValue("zrop.keystorepass.encrypted_" + PCAppDistribution.INSTANCE().getNodeId(), "true");
        changeOPMColDataType();

        //Update wrapper files
        RebrandHandler.handleProdNameInWrapper(InstallTxt.getProductName());
        LOGGER.info("6420 Migration Completed");
    }

    public static void postDataMigration() {
        LOGGER.info("6420 Post Data Migration Started");
        currentDateArithmeticMigration();
        LOGGER.info("6420 Post Data Migration Completed");
    }

    private static void currentDateArithmeticMigration() {
        // Skipped entirely unless IS_APLUS_BUILD is set.
        if(!ZDBUtil.IS_APLUS_BUILD) {
            return;
        }
        try{
            LOGGER.info("currentDateArithmeticMigration - Migration started");
            Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
            // Selects the id and display formula of columns whose object has a nonzero STATUS,
            // inside databases created by 'zdbintegsdp' with STATUS 1. Only formulas containing
            // the broken subexpression are kept.
            String query = "select c.ID, c.DISP_FORMULA from ZDBColumn c inner join ZDBDBObject o on o.ID = c.PARENTVIEWID " +
                "inner join ZDBDatabase d on d.ID = o.DBID where d.CREATEDBYSERVICE = 'zdbintegsdp' and d.STATUS = 1 " +
                "and o.STATUS != 0 and c.DISP_FORMULA like '%\"Scheduled Start\" - now()%'";

            List<Object[]> rows = SQLQueryAPI.getAsListOfArray(query, adapter);

            int successCount  = 0;
            int failureCount  = 0;
            List<Object> failedColIds = new ArrayList<>();
            for (Object[] row : rows) {
                // Re-read on every row, so turning the setting off stops the loop before the next
                // column; rows already processed stay migrated. It defaults to true when unset.
                if (!Boolean.parseBoolean(ZDBGlobalSettings.get("za.date.arithmetic.now.migration","true"))) {
                    LOGGER.log(Level.SEVERE,"\n SDP date-arithmetic migration stopped by setting");
                    break;
                }
                Object colId = row[0];
                String oldDispFormula = (String) row[1];
                
                // For example, "Scheduled Start" - now() > 2 becomes datediff("Scheduled Start",
                // now()) > 2. A result equal to the input, or one the parser rejects, counts as
                // failed without touching the database.
                String newDispFormula = oldDispFormula.replace(BROKEN_SUBEXPR, FIXED_SUBEXPR);
                if (newDispFormula.equals(oldDispFormula) || !parseInSwissql(newDispFormula)) {
                    failureCount++;
                    failedColIds.add(colId);
                    continue;
                }
                
               
                boolean dbUpdated = updateFormula(colId, newDispFormula, adapter);
                // The resave runs only after the stored text changed. If it fails, the old formula
                // is written back so the column text and the saved derived field stay consistent,
                // and the column counts as failed.
                boolean updStat = dbUpdated && resaveFormulaWithMigOptions(colId);
                
                if(dbUpdated && !updStat) { 
                    updateFormula(colId, oldDispFormula, adapter); 
                }
                
                if(updStat){
                    successCount++;          
                } else {
                    failureCount++;
                    failedColIds.add(colId);
                }
            }
            // Logged at SEVERE whatever the outcome, with both counts and the id of every failed
            // column.
            LOGGER.log(Level.SEVERE,"SDP ticket-status date-arithmetic migration - fixed: {0}, failed: {1}, failed ids: {2}", new Object[]{successCount, failureCount, failedColIds});

            LOGGER.info("currentDateArithmeticMigration - Migration completed");
        } catch (Exception e) {
            // Failures here are only logged, so post-data migration carries on.
            LOGGER.log(Level.SEVERE,"currentDateArithmeticMigration - Migration failed", e);
        }
    }

    /**
     * Runs the named update ZDBCustomMigQuery with DISP_FORMULA and ID bound, inside its own
     * transaction. Any Throwable is logged and turned into false.
     */
    private static boolean updateFormula(Object colId, String newDispFormula, Adapter adapter) {
        try {
            String sql = SQLQueryAPI.getSQLString("ZDBCustomMigQuery",
                                                  new Object[][]{   { "DISP_FORMULA", newDispFormula },
                                                                    { "ID", colId }
                                                                });

	       TransactionUtil.invokeInTransaction(callBackData -> {
                   SQLQueryAPI.executeUpdate(sql, adapter);
	           return true;
	       }, null);
            return true;
        } catch (Throwable ex) {
             LOGGER.log(Level.SEVERE, "Failed to update formula with ID  :: {0} \n Stacktrace {1} \n", new Object[]{colId, ex});
        }
        return false;
    }
    
    
    /**
     * Rebuilds the derived field from the stored formula inside a transaction. The outcome goes
     * through a one-element array because the lambda can capture only an effectively final
     * variable. The callback always returns true, so a resave error is recorded as false instead
     * of escaping the transaction call. Only a failure of the transaction itself reaches the outer
     * catch.
     */
    private static boolean resaveFormulaWithMigOptions(Object colId) {
        try {
            Boolean[] updStat = new Boolean[]{false};
            TransactionUtil.invokeInTransaction(callBackData -> {
                Object threadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
                try {
                    Object[] arr = FormulaResaveUtil.getFormulaInfo((long) colId, false);
                    // No formula info for this id: the callback ends, updStat stays false, and the
                    // caller counts the column as failed and restores its old text.
                    if(arr == null) {
                        return true;
                    }

                    // As read here, the elements are in this order: display name, expression,
                    // object id, then user id.
                    String displayName = (String) arr[0];
                    String displayExpression = arr[1].toString();;
                    long objId = (long) arr[2];
                    long zuId = (long) arr[3];

                    ZDBRequestInternalThreadImpl request = new ZDBRequestInternalThreadImpl("System Schedule", "scheduler@mail.example", "DERIVEDFIELD", zuId);
                    request.setParameterMap(new HashMap<>()); //No I18N
                    // Set before addDerivedField. The finally below then restores the thread-local
                    // captured at the start of the callback.
                    APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(objId);
                    ZDBCustomFormula.addDerivedField(objId, displayName, displayExpression, (long) colId, request, ZAFormulaSaveOptions.getDateAsDateMigSaveOptions());

                    updStat[0] = true;
                } catch (Throwable ex) {
                    updStat[0] = false;
                    LOGGER.log(Level.SEVERE, "Exception in resaving date-arithmetic formula for colId :: {0} \n Stacktrace :: {1}", new Object[]{colId, ex});
                } finally{
                    APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocal);
                }
                return true;
            }, null);
            return updStat[0];
        } catch (Throwable ex) {
            LOGGER.log(Level.SEVERE, "Exception in resaving date-arithmetic formula (txn) for colId :: {0} \n Stacktrace :: {1}", new Object[]{colId, ex});
        }
        return false;
    }
    
    
    /**
     * Formula-to-SQL generation serves as the validity check; any Throwable rejects the rewritten
     * formula.
     */
    private static boolean parseInSwissql(String dispForm) {
        try {
            FunctionCallExpList.generateSQSForFormulas(dispForm);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static void updateCreatedByForHelpDeskQuickSetup() {
        // Does nothing unless is_SDP_QUICK_SETUP is set.
        if (!(ZDBUtil.is_SDP_QUICK_SETUP)) {
            return;
        }
        try {
            LOGGER.info("updateCreatedByForHelpDeskQuickSetup - Migration started");
            final String adminZuid = String.valueOf(ZROPUtil.getAdminUserId());
            // The null-or-empty condition makes a rerun harmless: once created_by holds the admin
            // id, the update matches no rows.
            final String query = "update iamoauthclient set created_by='" + adminZuid + "' where oauth_client_auto_id=2 and client_type=13 and (created_by is null or created_by='')";

            TransactionUtil.invokeInTransaction(callBackData -> {
                SQLQueryAPI.executeUpdate(query, AdapterUtil.getResourceMetaDataAdapter());
                return true;
            }, null);

            LOGGER.info("updateCreatedByForHelpDeskQuickSetup - Migration completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"updateCreatedByForHelpDeskQuickSetup - Migration failed", e);
        }
    }

    /**
     * Each module is converted in its own try block, so a failure on one is logged and the
     * remaining modules still run.
     */
    private static void changeOPMColDataType(){
        LOGGER.info("changeOPMColDataType - Migration started");
        try {
            final String[] modulesWithDeviceNameCols = {"OPM Performance Details", "OPM Today_s Performance Details", "OPM MSP Performance Details", "OPM MSP Today_s Performance Details"};
            for(String moduleName : modulesWithDeviceNameCols) {
                try {
                    OPISUMigrationUtil.changeColDataTypeForConnectors(new String[]{"opm", "opmmsp"}, moduleName, "Attribute", "text", "CHAR", 500L, 2, 3, true);
                }catch(Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception while changing the data type for module {0}", moduleName);
                    LOGGER.log(Level.SEVERE, "Trace:", e);
                }
            }
            LOGGER.info("changeOPMColDataType - Migration completed");
        }catch(Exception e) {
            LOGGER.severe("changeOPMColDataType - Migration failed");
            LOGGER.log(Level.SEVERE, "Trace:", e);
        }

    }

}
