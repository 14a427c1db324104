/*
 * Runs the NLP synonym migration for connector-backed databases. It picks the connector services
 * to process, finds each one's database IDs with a SQL query, and switches the thread-local
 * context to each database in turn so that the template synonyms are applied there. The schema key
 * of the starting context (DB master ID plus schema name) is recorded first. Databases whose key
 * differs from it are skipped, and the original thread-local is put back after every database.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.nlp.ZANLPPropMigrationUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPNLPSynonymsMigration {
    private static final Logger LOGGER = Logger.getLogger(OPNLPSynonymsMigration.class.getName());
    private static HashMap<String, HashMap<String, String>> templateModuleNames = new HashMap<String, HashMap<String, String>>();
    /**
     * Shared dummy request passed to every template synonym update so that those writes run under
     * a fixed migration identity.
     */
    public static ZDBRequest req = ZDBRequest.getDummyRequest("NLP_CRM_SYNONYMS_MIG", "nlp.migration@mail.example", "NLP_CRM_SYNONYMS_MIG", -4L);

    public void handleTableUpdates(long oldVersion, boolean isReverting)
    throws Exception {
        // Starts as a placeholder so that the outer catch can still log something if reading the
        // schema key fails.
        String dbMasterId_Schema = "Empty";
        try
        {
            dbMasterId_Schema = getDBMasterIdSchemaName();
            // Saved before any per-database switch so that the finally block can restore the
            // caller's context after each database.
            Object thLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
            String sql = SQLQueryAPI.getSQLString("ZDBGetAllConnectorDBIDs");
            String[] connServicesToRun = connServicesToRun();
            // Wait until connector services to run are available
            while(connServicesToRun == null || connServicesToRun.length == 0)
            {
                ZDBGeneralUtil.sleepFor(2000L);
                connServicesToRun = connServicesToRun();
            }

                for (String connService : connServicesToRun) {
                    ConnectorService service = ConnectorService.getByService(connService);

                    // Picks the group-creator name for the three service-desk services, for
                    // example "servicedeskplus" becomes "zdbintegsdp", and an empty string for any
                    // other service.
                    String createdByService = connService.equals("servicedeskplus") ? "zdbintegsdp" : connService.equals("servicedeskplusmsp") ? "zdbintegsdpmsp":
                        connService.equals("supportcenterplus") ? "zdbintegscp":"";

                    // A non-empty creator name selects the query by group creator; otherwise
                    // databases are looked up by the connector service itself.
                    if(!(createdByService.trim().equals("")))
                    {
                        sql = SQLQueryAPI.getSQLString("ZDBGetDBIDsForSDPGroup", new Object[][] {{"SERVICE", createdByService}});
                    }
                    else
                    {
                        sql = SQLQueryAPI.getSQLString("ZDBGetDBIDsForConnector" , new Object[][] {{"SERVICE" , service}});
                    }

                    ArrayList<Long> dbIds = (ArrayList<Long>) SQLQueryAPI.getAsList(sql, 1, null);                    
                    LOGGER.log(Level.INFO, "Going to run synonym migration for conn id :: {0}and DB count is :: {1}", new Object[]{service.getGroup(), dbIds.size()});
                    for (Long dbId : dbIds) {
                      try{
                            APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(dbId);
                            // Runs after the thread-local has been switched to this database, so
                            // it reads that database's schema key and not the starting one.
                            String cur_dbMaterID_Schema = getDBMasterIdSchemaName();
                            if(!dbMasterId_Schema.equals(cur_dbMaterID_Schema))
                            {
                                LOGGER.log(Level.INFO, "Current schema::{0} and mig schema::{1} are different", new Object[]{cur_dbMaterID_Schema, dbMasterId_Schema});
                                // The continue still passes through the finally block, so the
                                // saved context is restored even for skipped databases.
                                continue;
                            }
                            // Checked before each database, so turning this setting on stops the
                            // rest of this service's databases, although later services are still
                            // visited.
                            if(Boolean.parseBoolean(ZDBGlobalSettings.get("nlp.prop.mig.run", "false"))) {
                                break;
                            }
                            LOGGER.log(Level.INFO, "Going to start synonymn migration for dbid::{0}", new Object[]{dbId});
                            ZANLPPropMigrationUtil.updateSynonymsForDatabaseFromTemplate(dbId, req, true, service.getService());
                            LOGGER.log(Level.INFO, "Completed synonymn migration for dbid::{0}", new Object[]{dbId});
                        }
                        catch(Exception e) {
                            // Failures are logged per database and do not stop the loop over the
                            // remaining databases.
                            LOGGER.log(Level.SEVERE, "Exception while updating synonyms for DBID::" + dbId, e);
                        }
                        finally {
                            APIFactoryProvider.getThreadLocalAPI().setThreadLocal(thLocal);
                        }
                    }
                }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "ZReports - Exception Occurred in handleTableUpdates for DBMasterid_Schema in crm nlp synonyms migration :: {0}", dbMasterId_Schema);
            LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
        }
    }

    /**
     * An empty string means every connector. With "za.synonym.run.for.all" false, it reads a
     * "#"-separated list, so "a#b" gives ["a", "b"]. A null list gives an empty array.
     */
    public static String[] connServicesToRun(){
        String connIds = ""; //Empty means it will run for all connectors
        if(!Boolean.parseBoolean(com.adventnet.zoho.db.common.ZDBGlobalSettings.get("za.synonym.run.for.all","true"))) {
            connIds = ZDBGlobalSettings.get("za.synonyms.run.for.connector");
        }
        if(connIds != null) {
            return connIds.split("#");
        }
        return new String[0];
    }


    /**
     * Joins the current thread-local DB master ID and schema name with an underscore, for example
     * 7 and "db" give "7_db". It is used as the key for matching schemas.
     */
    public String getDBMasterIdSchemaName() throws Exception
    {
        Long dbMasterId = APIFactoryProvider.getThreadLocalAPI().getDBMasterId();
        String schemaName = APIFactoryProvider.getThreadLocalAPI().getSchemaName();
        return (dbMasterId + "_" + schemaName);
    }
}
