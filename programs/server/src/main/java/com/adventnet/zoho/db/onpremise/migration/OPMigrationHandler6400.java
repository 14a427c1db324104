/*
 * Runs the 6400 upgrade in three phases called from outside: migrate(), preDataMigration() and
 * postDataMigration(). A separate public entry, currentDateMigration(), rewrites currentdate calls
 * in stored formulas. Each step called by the three phase methods catches and logs its own
 * exceptions, so one failing step does not stop the next, and most steps wrap their SQL in a fresh
 * transaction through TransactionUtil. The two ZSOID steps share state only through the database:
 * the pre-data step sets ZSOID to -9753 on ZRUserResource rows that have none, and the post-data
 * step resolves or deletes exactly those rows, so the pre step must run first. The currentdate
 * path works in stages: it parses each formula, renames currentdate nodes in the parse tree,
 * rebuilds and validates the text, writes it back, and for column formulas resaves it, restoring
 * the old text if the resave fails.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.zoho.db.clouddb.ZRCloudDBAPI;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dataconnector.core.ZADBConnector;
import com.adventnet.zoho.db.dataconnector.util.DCDBImportMetaRevampMigration;
import com.adventnet.zoho.db.mail.orgemailid.ZROrgEmailIdUtil;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.metadata.formula.FormulaResaveUtil;
import com.adventnet.zoho.db.parser.FunctionCallExpList;
import com.adventnet.zoho.db.parser.FunctionCalls;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.Dataset;
import com.google.cloud.bigquery.DatasetId;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.integ.AdapterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Has no instance state; every member is static, and the only shared data are the three constant
 * name sets used by the currentdate rewrite.
 */
public class OPMigrationHandler6400 {

    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler6400.class.getName());

    /**
     * Lowercase names of parent functions. A currentdate call passed directly as an argument to
     * any of these becomes current_date and marks the formula for resave. The check lowercases the
     * parent name first, so the formula's own case does not matter.
     */
    private static final Set<String> DATE_ALONE_RETURNING_FNS = new HashSet<>(Arrays.asList(
            "datediff",
            "date_diff",
            "absmonth",
            "abs_month",
            "date"));

    /**
     * Parent functions for which currentdate becomes current_date only when their first argument
     * is one of UNIT_FOR_DATE_RETURNING. Otherwise the call becomes now. Callers pass the parent
     * name already lowercased, because contains() here is case-sensitive.
     */
    private static final Set<String> DATE_ALONE_RETURNING_FNS_ON_CERTAIN_UNITS = new HashSet<>(Arrays.asList(
            "datetime_diff",
            "dateandtimediff",
            "timestampdiff",
            "timestamp_diff"));

    /**
     * Unit tokens compared against the lowercased first element of the parent's first argument, so
     * DAY and day both match.
     */
    private static final Set<String> UNIT_FOR_DATE_RETURNING = new HashSet<>(Arrays.asList(
            "day",
            "month",
            "week",
            "year"));


    /**
     * Runs the catch-up group, then the OPM display-name rename, then the OPM column type change,
     * then the auth type update. Each called step catches Exception itself, so a failure is logged
     * and the next step still runs.
     */
    public static void migrate() throws Exception {
        LOGGER.info("6400 Migration Started");
        //ZA 6 Month 27 Catchup
        ZA6_M27_CatchupMigration();
        //Rename col display name for OPM & OPM MSP
        renameColDisplayNamesForOPM();
        //Change OPM column data type
        changeOPMColDataType();
        smartsheetAuthTypeMigration();
        LOGGER.info("6400 Migration Completed");
    }

    /**
     * Only tags ZRUserResource rows that lack a ZSOID. It must run before postDataMigration(),
     * whose ZSOID step reads exactly those tagged rows.
     */
    public static void preDataMigration() {
        LOGGER.info("6400 Pre Data Migration Started");
        userResourceZSOIDPreMigration();
        LOGGER.info("6400 Pre Data Migration Completed");
    }

    /**
     * Runs the BigQuery location move, the ZSOID resolution for rows tagged by preDataMigration(),
     * the org-email flag insertion and the Access Logs column addition, one after another.
     */
    public static void postDataMigration() {
        LOGGER.info("6400 Post Data Migration Started");
        googleBigQueryImpLocMig();
        userResourceZSOIDPostMigration();
        zaEmailSchFromOrgIdZuidMigration();


        zaAccessLogsNewColsAddition();
        LOGGER.info("6400 Post Data Migration Completed");
    }

    /**
     * Three independent steps run in sequence. Each logs its own failure, so a drive import error
     * does not block the date format or operations updates.
     */
    private static void ZA6_M27_CatchupMigration() {
        doDrivesImportMigration();
        zaDateFormatMigration();
        zaOperationsMigration();
    }

    /**
     * For every entry in migrationInfo, renames a column display name in three metadata tables,
     * limited to connector modules of the given service and module identifier with DeleteStatus =
     * 1. All six updates run inside one new transaction. An exception from any statement ends the
     * lambda and is logged by the outer catch.
     */
    private static void renameColDisplayNamesForOPM() {
        LOGGER.info("renameColDisplayNamesForOPM - Migration started");
        try {

            // Each row holds the service name, module identifier, old display name and new display
            // name, in that order. The values are spliced into SQL string literals, so an entry
            // that contains a single quote must have it doubled.
            String[][] migrationInfo = {
                    {"opm", "OPM Performance Details", "Value", "Average Value"},
                    {"opmmsp", "OPM MSP Performance Details", "Value", "Average Value"}
            };

            TransactionUtil.invokeInNewTransaction((callBackData) -> {

                Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();

                for (String[] eachMigrationInfo : migrationInfo) {

                    String serviceName = eachMigrationInfo[0];
                    String moduleName = eachMigrationInfo[1];
                    String oldDispName = eachMigrationInfo[2];
                    String newDispName = eachMigrationInfo[3];

                    // Only rows that still carry the old name match the WHERE clause, so a rerun
                    // changes nothing more and simply logs zero rows. The subquery selects module
                    // ObjId values, which match ZDBColumn.ParentViewId.
                    int result = SQLQueryAPI.executeUpdate("UPDATE ColumnDetails cd SET Display_Name = '" + newDispName + "' FROM ZDBColumn zdc WHERE cd.Display_Name = '" + oldDispName + "' AND zdc.id = cd.Column_Id AND zdc.ParentViewId IN (SELECT cmd.ObjId FROM ConnectorModuleInfo cmd JOIN ConnectorDBInfo cdi ON cmd.ConnDBInfoID = cdi.ConnDBInfoID AND cdi.ServiceName = '" + serviceName + "' AND cmd.ModuleIdentifier = '" + moduleName + "' AND cmd.DeleteStatus = 1)", adapter);
                    LOGGER.log(Level.INFO, "{0}::{1}::Rows affected in ColumnDetails={2}", new Object[]{serviceName, moduleName, result});

                    // Applies the same rename to ConnColDetails.FieldName, linking through
                    // ConnColDetails.ColumnId to ZDBColumn.
                    result = SQLQueryAPI.executeUpdate("UPDATE ConnColDetails ccd SET FieldName = '" + newDispName + "' FROM ZDBColumn zdc WHERE ccd.FieldName = '" + oldDispName + "' AND zdc.id = ccd.ColumnId AND zdc.ParentViewId IN (SELECT cmd.ObjId FROM ConnectorModuleInfo cmd JOIN ConnectorDBInfo cdi ON cmd.ConnDBInfoID = cdi.ConnDBInfoID AND cdi.ServiceName = '" + serviceName + "' AND cmd.ModuleIdentifier = '" + moduleName + "' AND cmd.DeleteStatus = 1)", adapter);
                    LOGGER.log(Level.INFO, "{0}::{1}::Rows affected in ConnColDetails={2}", new Object[]{serviceName, moduleName, result});

                    // ConnSelFields is keyed by module info id rather than object id, so this
                    // subquery selects cmd.ConnModInfoId instead of ObjId.
                    result = SQLQueryAPI.executeUpdate("UPDATE ConnSelFields SET FieldName = '" + newDispName + "' WHERE FieldName = '" + oldDispName + "' AND ConnSelModId IN (SELECT cmd.ConnModInfoId FROM ConnectorModuleInfo cmd JOIN ConnectorDBInfo cdi ON cmd.ConnDBInfoID = cdi.ConnDBInfoID AND cdi.ServiceName = '" + serviceName + "' AND cmd.ModuleIdentifier = '" + moduleName + "' AND cmd.DeleteStatus = 1)", adapter);
                    LOGGER.log(Level.INFO, "{0}::{1}::Rows affected in ConnSelFields={2}", new Object[]{serviceName, moduleName, result});

                }

                return true;
            }, null);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "renameColDisplayNamesForOPM - Migration failed", e);
        }
        LOGGER.info("renameColDisplayNamesForOPM - Migration completed");
    }

    /**
     * Makes two passes inside one new transaction. First, for each import connection (CONNTYPE 0),
     * it reads the BigQuery dataset location of every table, takes the most common location as the
     * connection's location, and stores a per-table GBQLOCATION prop only for tables that differ
     * from it. Second, for each live-connect connection (CONNTYPE 1), it copies the DB's
     * GBQLOCATION prop into the connection's encrypted location.
     */
    private static void googleBigQueryImpLocMig() {
        try {
            LOGGER.info("googleBigQueryImpLocMig - Migration started");
            TransactionUtil.invokeInNewTransaction((callBackData) -> {
                LOGGER.info("updateImportConnLoc - started");
                Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
                ArrayList<Long> dcIdList = SQLQueryAPI.getAsList(SQLQueryAPI.getSQLString("GetImpDCIds", new Object[][]{{"CONNTYPE", 0}}), 1, adapter);
                // Declared once for all connections. Every connection that reaches the max-count
                // loop overwrites it before use, because a non-empty table list either fills
                // locCountList or throws.
                String connMaxLoc = null;
                for (Long dcId : dcIdList) {
                    // Both maps are rebuilt for each connection. One maps table object id to
                    // location; the other maps location to the number of tables there.
                    HashMap<Long, String> objIdLocList = new HashMap<>();
                    HashMap<String, Integer> locCountList = new HashMap<>();
                    try {
                        // Element 0 is the refresh token and element 1 the project id, both
                        // encrypted and decrypted before building the client. If either is null,
                        // the connection is skipped without a log line.
                        Object[] connRefreshTokenAndProjectIdDets = SQLQueryAPI.getFirstResultAsArray((SQLQueryAPI.getSQLString("GetConnRefreshTokenAndProjectId", new Object[][]{{"CONNECTORID", dcId}})), adapter);
                        if (connRefreshTokenAndProjectIdDets[0] != null && connRefreshTokenAndProjectIdDets[1] != null) {
                            ArrayList<Long> objIdList = SQLQueryAPI.getAsList(SQLQueryAPI.getSQLString("GetConnTbls", new Object[][]{{"CONNECTORID", dcId}}), 1, adapter);
                            // With no tables there is no location to vote on, so the connection's
                            // stored location is left unchanged.
                            if (objIdList.isEmpty()) {
                                LOGGER.log(Level.INFO, "BigQuery location migration for import dcId :: {0} is skipped as no tables found in the connection", String.valueOf(dcId));
                                continue;
                            }
                            for (Long value : objIdList) {
                                Long objId = value;
                                String datasetName = null;
                                ViewConfig vc = ZDBCacheAPI.getConfig(objId, ZDBRequest.getDummyRequest("GoogleBigQueryImpLocMig", "dummymailId@company.example", null, -4L));
                                // Schedule set index 29 chooses the dataset source. Values 1 and 3
                                // read the name from index 31, value 2 parses it out of the custom
                                // query at index 32, and any other value leaves datasetName null.
                                if (((Integer) vc.getScheduleSet()[29]) == 1 || ((Integer) vc.getScheduleSet()[29]) == 3) {
                                    datasetName = (String) vc.getScheduleSet()[31];
                                } else if (((Integer) vc.getScheduleSet()[29]) == 2) {
                                    datasetName = ZRCloudDBAPI.setDatasetNameFromCustomQuery((String) vc.getScheduleSet()[32]);
                                }
                                // A client is built for each table from the decrypted token and
                                // project id. All BigQuery lookups run before any write for this
                                // connection, so an error on any table skips the whole connection
                                // through the catch below and writes nothing for it.
                                BigQuery bigQuery = ZADBConnector.getBigQueryObject(EARUtil.decrypt(connRefreshTokenAndProjectIdDets[0]), EARUtil.decrypt(connRefreshTokenAndProjectIdDets[1]));
                                Dataset dataset = bigQuery.getDataset(DatasetId.of(datasetName), new BigQuery.DatasetOption[0]);
                                String location = dataset.getLocation();
                                objIdLocList.put(objId, location);
                                // Counts tables per location. Example: tables A and B in US and
                                // table C in EU give {US=2, EU=1}.
                                Integer locCount = locCountList.get(location);
                                locCount = locCount != null ? locCount + 1 : 1;
                                locCountList.put(location, locCount);
                            }
                            // Picks the first entry whose count equals the maximum. With {US=2,
                            // EU=1} this gives US. On a tie, HashMap iteration order decides which
                            // location wins.
                            for (Map.Entry<String, Integer> entry : locCountList.entrySet()) {
                                if (entry.getValue().equals(Collections.max(locCountList.values()))) {
                                    connMaxLoc = entry.getKey();
                                    break;
                                }
                            }
                            // Only tables whose location differs from the chosen one get a
                            // GBQLOCATION prop. In the example, only C is stored with EU.
                            for (Map.Entry<Long, String> objIdLoc : objIdLocList.entrySet()) {
                                if (!objIdLoc.getValue().equals(connMaxLoc)) {
                                    SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBOBJPropsAdd", new String[][]{{"KEY", "GBQLOCATION"}, {"VALUE", objIdLoc.getValue()}, {"OBJID", objIdLoc.getKey().toString()}}), adapter);
                                    LOGGER.log(Level.INFO, "BigQuery location updated in props for objid :: {0} in import dcId :: {1}", new Object[]{objIdLoc.getKey().toString(), String.valueOf(dcId)});
                                }
                            }
                            // The chosen location is encrypted and written to both the old and the
                            // new connection metadata, keyed by the same connector id.
                            SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("UpdateBigQueryConnLocInOldMeta", new Object[][]{{"ENCRYPTED_DATALOCATION", EARUtil.encrypt(connMaxLoc)}, {"CONNECTORID", dcId}}), adapter);
                            SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("UpdateBigQueryConnLocInNewMeta", new Object[][]{{"ENCRYPTED_DATALOCATION", EARUtil.encrypt(connMaxLoc)}, {"CONNECTORID", dcId}}), adapter);
                            LOGGER.log(Level.INFO, "BigQuery location migrated for import dcId :: {0}", String.valueOf(dcId));
                        }
                    } catch (Exception e1) {
                        LOGGER.log(Level.INFO, "Error occurred during the google bigQuery location migration for import dcId :: {0}", String.valueOf(dcId));
                        LOGGER.log(Level.INFO, "Stack Trace : ", e1);
                    }
                }
                LOGGER.info("updateImportConnLoc - completed");
                LOGGER.info("updateLiveConnectImpConnLoc - started");
                // Live-connect connections are not queried against BigQuery. Their location comes
                // only from the GBQLOCATION prop already stored on their DB.
                ArrayList<Long> liveConnDcIdList = SQLQueryAPI.getAsList(SQLQueryAPI.getSQLString("GetImpDCIds", new Object[][]{{"CONNTYPE", 1}}), 1, adapter);
                for (Long dcId : liveConnDcIdList) {
                    // Declared outside the try so the catch can log it. It stays null in the log
                    // if the DB id lookup itself fails.
                    Long dbId = null;
                    try {
                        dbId = ((Number) SQLQueryAPI.getFirstValue(SQLQueryAPI.getSQLString("GetDBIDFromDCID", new Object[][]{{"CONNECTORID", dcId}}), adapter)).longValue();
                        String dbProp = (String) SQLQueryAPI.getFirstValue(SQLQueryAPI.getSQLString("ZDBDBPropsPropValForKey", new Object[][]{{"DBID", dbId}, {"PROPKEY", "GBQLOCATION"}}), adapter);
                        // A null or empty prop means there is nothing to copy, so the connection
                        // is logged as skipped.
                        if (dbProp != null && !dbProp.isEmpty()) {
                            SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("UpdateLiveConnDBLoc", new Object[][]{{"ENCRYPTED_DATALOCATION", EARUtil.encrypt(dbProp)}, {"DBID", dbId}}), adapter);
                            LOGGER.log(Level.INFO, "BigQuery location migrated for the liveConnect dbId :: {0}", String.valueOf(dbId));
                        } else {
                            LOGGER.log(Level.INFO, "BigQuery location migration for the liveConnect dbId :: {0} is skipped as no DB prop is found for the DB", String.valueOf(dbId));
                        }
                    } catch (Exception e1) {
                        LOGGER.log(Level.INFO, "Error occurred during the google bigQuery location migration for liveConnect dbId :: {0}", String.valueOf(dbId));
                        LOGGER.log(Level.INFO, "Stack Trace : ", e1);
                    }
                }
                LOGGER.info("updateLiveConnectImpConnLoc - completed");
                return true;
            }, null);
            LOGGER.info("googleBigQueryImpLocMig - Migration completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "googleBigQueryImpLocMig - Migration failed", e);
        }
    }

    /**
     * Runs one UPDATE through OPISUMigrationUtil that sets ZSOID to -9753 on every ZRUserResource
     * row where it is NULL. Rows that already have a ZSOID are untouched, so the post step sees
     * only the rows marked here.
     */
    private static void userResourceZSOIDPreMigration() {
        LOGGER.info("userResourceZSOIDMigration - PreMigration started");
        try {
            OPISUMigrationUtil.executeQueryInDatabase(new String[]{"UPDATE ZRUserResource set ZSOID = -9753 where ZSOID IS NULL"}, true);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "userResourceZSOIDMigration - PreMigration failed", e);
        }
        LOGGER.info("userResourceZSOIDMigration - PreMigration completed");

    }

    /**
     * Inside one new transaction, visits each user that still has a row with ZSOID -9753. For a
     * closed user, those rows are deleted. Otherwise the service ZSOID is looked up: a usable
     * value replaces -9753, and a null or -9753 result deletes the rows.
     */
    private static void userResourceZSOIDPostMigration() {
        try {
            LOGGER.info("userResourceZSOIDMigration - Migration started");
            TransactionUtil.invokeInNewTransaction((callBackData) -> {
                Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
                ArrayList<Object[]> userResourceList = SQLQueryAPI.getAsListOfArray("select USER_ZUID from ZRUserResource where ZSOID = -9753", adapter);
                for (Object[] userResource : userResourceList) {
                    Long userZuid = ((Number) userResource[0]).longValue();
                    try {
                        // If the closed-user check throws, the error is logged and control falls
                        // through to the ZSOID lookup, so the row is still resolved or deleted.
                        if (ZDBZIDUtil.isClosedUser(userZuid)) {
                            // The delete is limited to ZSOID = -9753, so rows the same user
                            // already had with a real ZSOID remain.
                            SQLQueryAPI.executeUpdate("delete from ZRUserResource where USER_ZUID=" + userZuid + " AND ZSOID = -9753", adapter);
                            LOGGER.log(Level.INFO, "ZRUserResource zsoid deletion completed 1 for zuId {0} ", userZuid);
                            continue;
                        }
                    } catch (Exception ex1) {
                        LOGGER.log(Level.SEVERE, "IsClosedUser check failed for zuId {0} exp {1}", new Object[]{userZuid, ex1});
                        LOGGER.log(Level.SEVERE, "Trace: ", ex1);
                    }

                    try {
                        Long zsoId = ZDBServiceOrgAPI.getServiceZSOID(userZuid);
                        // A lookup that returns -9753 is treated like null, so the marker value is
                        // never written back as if it were a real ZSOID.
                        if (zsoId != null && zsoId.longValue() != -9753L) {
                            SQLQueryAPI.executeUpdate("UPDATE ZRUserResource set ZSOID = " + zsoId + " where USER_ZUID = " + userZuid + " and ZSOID = -9753", adapter);
                            LOGGER.log(Level.INFO, "ZRUserResource zsoid population completed for zuId {0} :: {1} ", new Object[]{userZuid, zsoId});
                        } else {
                            SQLQueryAPI.executeUpdate("delete from ZRUserResource where USER_ZUID = " + userZuid + " AND ZSOID = -9753", adapter);
                            LOGGER.log(Level.INFO, "ZRUserResource zsoid deletion completed 0 for zuId {0} ", userZuid);
                        }
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "Exception in getting zsoid for zuId {0}", userZuid);
                        LOGGER.log(Level.SEVERE, "Trace: ", ex);
                    }

                }
                return true;
            }, null);
            LOGGER.info("userResourceZSOIDMigration - Migration completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "userResourceZSOIDMigration - Migration failed", e);
        }
    }

    /**
     * For each row from GetZREmailFromEntry, records whether the mail schedule's from-address maps
     * to an org email id, and inserts that flag against the schedule instance. All inserts run in
     * one new transaction, and any exception ends the remaining rows.
     */
    private static void zaEmailSchFromOrgIdZuidMigration() {

        try {
            LOGGER.info("zaEmailSchFromOrgIdZuidMigration - Migration started");
            TransactionUtil.invokeInNewTransaction((callBackData) -> {
                Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
                ZDBRequest req = ZDBRequest.getDummyRequest("ZAEmailSchFromOrgIdZuidMigration", "reports@company.example", "ZAEmailSchFromOrgIdZuidMigration", -4L);
                List<Object[]> mailSchList = SQLQueryAPI.getAsListOfArray(SQLQueryAPI.getSQLString("GetZREmailFromEntry"), adapter);
                for (Object[] obj : mailSchList) {
                    // Columns used: 0 is the instance id, 1 the zuid (used only for logging), 2
                    // the DB id, and 4 the from-email value.
                    Long instId = ((Number) obj[0]).longValue();
                    Long zuid = ((Number) obj[1]).longValue();
                    Long dbId = ((Number) obj[2]).longValue();
                    // Parsed from its string form, so either a numeric column or a numeric string
                    // is accepted.
                    Long zrFromEmail = Long.parseLong(String.valueOf(obj[4]));
                    boolean isOrgId = false;

                    // Values 0 and 1 skip the lookup and insert false. Any other value is treated
                    // as an id and checked against the DB's ZSOID.
                    if (!zrFromEmail.equals(1L) && !zrFromEmail.equals(0L)) {
                        Long zsoId = ZDBZIDUtil.getZSOIDFromDBID(dbId, req);
                        String orgEmailId = new ZROrgEmailIdUtil().fetchEmailIdFromZsoId(zrFromEmail, zsoId, dbId);
                        // The flag is true only when fetchEmailIdFromZsoId returns a non-null id.
                        isOrgId = orgEmailId != null;
                    }
                    String insertQuery = SQLQueryAPI.getSQLString("InsertFromOrgIdStatusInMailSchOpts", new Object[][]{{"INSTANCE_ID", instId}, {"ISORGEMAILID", isOrgId}}, true);
                    SQLQueryAPI.executeUpdate(insertQuery, adapter);
                    LOGGER.log(Level.SEVERE, "Values entered in ZAEmailSchFromOrgIdZuidMigration for DBID: {0}  Inst_ID: {1} ZUID: {2} ", new Object[]{dbId, instId, zuid});
                }
                return true;
            }, null);
            LOGGER.info("zaEmailSchFromOrgIdZuidMigration - Migration completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "zaEmailSchFromOrgIdZuidMigration - Migration failed", e);
        }
    }

    /**
     * A standalone entry point that none of the three phase methods in this class call. It runs
     * the currentdate rewrite and logs the returned summary text at SEVERE level.
     */
    public static void currentDateMigration() {
        try {
            LOGGER.info("currentDateMigration - Migration started");
            String statLog = migrateCurrentdateFunction();
            LOGGER.log(Level.SEVERE, statLog);
            LOGGER.info("currentDateMigration - Migration completed");}
        catch (Exception e){
            LOGGER.log(Level.SEVERE, "currentDateMigration - Migration failed", e);
        }
    }

    /**
     * Returns a text summary of totals, success and failure counts, and failed ids for custom (CF)
     * and aggregate (AF) formulas. A Throwable that escapes the main block is appended to the text
     * as "Migration failed due to" instead of being thrown, so callers learn of the failure only
     * from the returned string.
     */
    private static String migrateCurrentdateFunction() throws Exception {
        String statLog = "";
        try {
            Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
            // The union returns custom column formulas whose parent object has STATUS != 0, plus
            // aggregate formulas referenced from ZDBFCRef. Each row carries a type tag, an id and
            // the formula text, and LIKE '%currentdate%' keeps only formulas that mention the
            // function.
            String query = "select 'CF' as TYPE,  c.ID, c.DISP_FORMULA from ZDBColumn c " +
                    "inner join ZDBDBObject o on o.ID = c.PARENTVIEWID " +
                    "where DISP_FORMULA like '%currentdate%' and o.STATUS !=0 " +
                    "union select 'AF' as TYPE , t1.ID, t1.FORMULA from ZDBFormulaColumn t1 " +
                    "inner join ZDBFCRef t2 ON t1.ID=t2.FORMULA_ID where t1.FORMULA like '%currentdate%'";
            Map colIdVsDetails =null;
            try {
                // The map is keyed by result column 1, the id. Each value is the row array, read
                // below with the type tag at index 0 and the formula at index 2.
                colIdVsDetails = SQLQueryAPI.getResultAsHashmap(query, 1, adapter);
            }
            catch(Throwable ex){
                LOGGER.log(Level.SEVERE, "Failed to get columns with currentdate {0}", ex);
            }
            Set colIds = colIdVsDetails.keySet();
            int colCount = 0;
            int successCfCount = 0;
            int failureCfCount = 0;
            int successAfCount = 0;
            int failureAfCount = 0;
            ArrayList failedCfColId = new ArrayList();
            ArrayList failedAfColId = new ArrayList();
            for (Object colId : colIds) {
                colCount++;
                // Every 50th formula pauses for 100 ms. An interrupt restores the thread's
                // interrupt flag and stops the loop, and the summary still reports the counts
                // reached so far.
                if(colCount%50==0)
                { try {
                    Thread.sleep(100);
                }
                catch(InterruptedException e)
                {
                    LOGGER.log(Level.SEVERE,"Thread failed to sleep at formula count :: {0} \n", colCount);
                    Thread.currentThread().interrupt();
                    break;
                }
                }
                // The global setting is read before every formula and defaults to "true". Setting
                // it to anything that does not parse as true stops the loop at the next formula.
                if(!Boolean.parseBoolean(ZDBGlobalSettings.get("za.currentdate.function.depreciation.migration", "true")))
                {      LOGGER.log(Level.SEVERE,"\n ZACurrentDateDepreciationMigration stopped successfully") ;
                    break;
                }
                Object[] details = (Object[]) colIdVsDetails.get(colId);
                Boolean needSave=false;
                // The result holds the rebuilt text and a needSave flag. needSave is true only if
                // some currentdate became current_date; renaming it to now leaves the flag false.
                Object[] newDispFormNneedSave = getNewDispForm((String) details[2], colId);
                String newDispFormula = newDispFormNneedSave[0].toString();
                needSave = needSave || Boolean.parseBoolean(newDispFormNneedSave[1].toString());
                // An empty string means getNewDispForm failed to parse the formula. The rebuilt
                // text must also pass parseInSwissql, or the formula is counted as failed and
                // nothing is written.
                if (newDispFormula != null && !newDispFormula.equals("") && parseInSwissql(newDispFormula)) {
                    Boolean updStat = false;
                    // When a column formula needs a resave, the new text is written first and then
                    // resaved. If the resave fails, the original text from details[2] is written
                    // back and updStat stays false, so the formula is counted as failed. If the
                    // first write fails, no resave is attempted.
                    if(needSave && details[0].equals("CF")) {
                        boolean dbUpdated = updateFormula("CF", colId, newDispFormula, adapter);
                        if(dbUpdated) {
                            updStat = resaveFormula(colId, newDispFormula);
                            if (!updStat) {
                                //revokes the replaced formula
                                updateFormula("CF", colId, (String) details[2], adapter);
                            }
                        }
                    }
                    else {
                        // Aggregate formulas, and column formulas whose only change was
                        // currentdate to now, just get their stored text updated, with no resave.
                        updStat = updateFormula((String) details[0], colId, newDispFormula, adapter);
                    }
                    if (updStat) {
                        if ("CF".equals(details[0])) {
                            successCfCount++;
                        } else {
                            successAfCount++;
                        }
                    } else {
                        if (details[0].equals("CF")) {
                            failureCfCount++;
                            failedCfColId.add(colId);
                        }
                        if (details[0].equals("AF")) {
                            failureAfCount++;
                            failedAfColId.add(colId);
                        }
                    }
                } else {
                    if (details[0].equals("CF")) {
                        failureCfCount++;
                        failedCfColId.add(colId);
                    }
                    if (details[0].equals("AF")) {
                        failureAfCount++;
                        failedAfColId.add(colId);
                    }
                }
            }
            // The substring removes the brackets from ArrayList.toString(). For example, [12, 34]
            // becomes "12, 34" and an empty list "[]" becomes "".
            statLog += "Total formula (AF+ CF) - " + colCount +
                    "\n  \n " +
                    "Successfully updated custom formula count - " + successCfCount +
                    "\nFailed custom formula count - " + failureCfCount +
                    "\nFailed formula - " + failedCfColId.toString().substring(1, failedCfColId.toString().length() - 1) +
                    "\n \n" +
                    "Successfully updated aggregate formula count - " + successAfCount +
                    "\nFailed aggregate formula count - " + failureAfCount +
                    "\nFailed formula - " + failedAfColId.toString().substring(1, failedAfColId.toString().length() - 1) +
                    "\n";
            return statLog;
        }
        catch (Throwable ex)
        {
            statLog += "Migration failed due to : \n " + ex;
        }
        return statLog;
    }

    /**
     * Resaves one formula through FormulaResaveUtil, using a dummy request whose FORMULAID and
     * DISPLAY_EXPR parameters carry the id and new text. It returns true only when the util
     * returns "Success", ignoring case. Any Throwable, inside or outside the callback, yields
     * false.
     */
    private static boolean resaveFormula(Object colId, String newDispFormula) throws Exception {
        try {
            ZDBRequest req = ZDBRequest.getDummyRequest("FORMULARESAVE","cachingDummyMail@company.example", "FORMULARESAVE", -4L);
            req.paramMap.put("FORMULAID", new String[]{colId.toString()});
            req.paramMap.put("DISPLAY_EXPR", new String[]{newDispFormula.toString()});
            // A one-element array lets the lambda hand its result back, since the lambda cannot
            // assign a local variable.
            Boolean[] updStat = {false};
            // Unlike the phase steps, this uses invokeInTransaction rather than
            // invokeInNewTransaction.
            TransactionUtil.invokeInTransaction((callBackData) -> {
                try
                {
                    String stat = FormulaResaveUtil.resaveFormula(req);
                    updStat[0] =stat.equalsIgnoreCase("Success");
                }
                catch (Throwable ex1)
                {
                    updStat[0] = false;
                }
                return true;
            }, null);
            return updStat[0];

        } catch (Throwable ex) {
            LOGGER.log(Level.SEVERE, "Exception in resaving formula for colId :: {0} \n Stacktrace :: {1} ", new Object[]{colId, ex});
        }
        return false;
    }

    /**
     * Picks the named statement by type: CF writes DISP_FORMULA through ZDBCustomMigQuery, and any
     * other type writes FORMULA through ZDBAggMigQuery. It runs the statement in a transaction and
     * returns false only if something throws. The affected row count is not checked, so an id that
     * matches no row still returns true.
     */
    private static boolean updateFormula(String formType, Object colId, String newFormula, Adapter adapter) throws Exception {
        try {
            String sql;
            if (formType.equals("CF")) {
                sql = SQLQueryAPI.getSQLString("ZDBCustomMigQuery", new Object[][]{{"DISP_FORMULA", newFormula}, {"ID", colId}});
            } else {
                sql = SQLQueryAPI.getSQLString("ZDBAggMigQuery", new Object[][]{{"FORMULA", newFormula}, {"ID", colId}});
            }
            TransactionUtil.invokeInTransaction((callBackData) -> {
                SQLQueryAPI.executeUpdate(sql, adapter);
                return true;
            }, null);
        } catch (Throwable ex) {
            LOGGER.log(Level.SEVERE, "Failed to update formula with ID  :: {0} \n Stacktrace {1} \n", new Object[]{colId, ex});
            return false;
        }
        return true;
    }

    /**
     * Parses the formula into a flat list of top-level expressions and passes each FunctionCalls
     * to checkfnNameForCurrDate with no parent name or unit. It then rebuilds the text by
     * concatenating every element's toString(). Example: datediff(currentdate(), x) is a top-level
     * datediff; its currentdate argument has datediff as parent, so it becomes current_date and
     * needSave is true. Any Throwable gives an empty string, which the caller counts as a failure.
     */
    private static Object[] getNewDispForm(String dispForm, Object colId) throws Exception {
        String newDispForm = "";
        boolean needSave = false;
        try {
            FunctionCallExpList.FormulaExpr forExpr = FunctionCallExpList.getFormulaExprList(dispForm, true);
            ArrayList exprTree = forExpr.getExprList();
            Object[] newFnNneedSave=null;
            for (Object expr : exprTree) {
                if (expr instanceof FunctionCalls) {
                    newFnNneedSave = checkfnNameForCurrDate(null, null, (FunctionCalls) expr, colId);
                    // checkfnNameForCurrDate renames nodes in place and returns the same object,
                    // so the cast only restores the static type for toString().
                    expr = (FunctionCalls) newFnNneedSave[0];
                    needSave = needSave || Boolean.parseBoolean(newFnNneedSave[1].toString());
                }
                newDispForm += expr.toString();
            }
        } catch (Throwable ex) {
            LOGGER.log(Level.SEVERE, "Exception in getting new formula for colId :: {0} \n Stacktrace :: {1} ", new Object[]{colId, ex});
            newDispForm = "";
        }
        return new Object[]{newDispForm,needSave};
    }

    /**
     * Works recursively; fnName and unit describe the immediate parent call. The branches are
     * checked in order: a date-only parent makes currentdate current_date; a unit parent with a
     * date unit does the same; any other currentdate becomes now without setting needSave; a
     * non-currentdate call recurses into every FunctionCalls in its arguments, naming itself as
     * the parent. Nodes are changed in place, and errors are logged with the colId and then
     * rethrown.
     */
    private static Object[] checkfnNameForCurrDate(String fnName, String unit, FunctionCalls expr, Object colId) throws Exception {
        boolean needSave = false;
        try {
            if (fnName != null && DATE_ALONE_RETURNING_FNS.contains(fnName.toLowerCase()) && expr.getFunctionName().equalsIgnoreCase("currentdate")) {
                expr.setFunctionName("current_date");
                needSave = true;
            } else if (fnName != null && DATE_ALONE_RETURNING_FNS_ON_CERTAIN_UNITS.contains(fnName) && unit != null && UNIT_FOR_DATE_RETURNING.contains(unit) && expr.getFunctionName().equalsIgnoreCase("currentdate")) {
                expr.setFunctionName("current_date");
                needSave = true;
            } else if (expr.getFunctionName().equalsIgnoreCase("currentdate")) {
                expr.setFunctionName("now");
            } else {
                ArrayList<ArrayList> fnArgs = expr.getFunctionArgs();
                Object[] newFnNneedSave =null;
                for (ArrayList fnArg : fnArgs) {
                    for (Object ele : fnArg) {
                        if (ele instanceof FunctionCalls) {
                            newFnNneedSave=null;
                            // For unit-based parents, the unit is the toString() of the first
                            // element of the parent's first argument, lowercased. Example: if
                            // timestamp_diff's first element prints as Day, the unit is day, and a
                            // currentdate argument becomes current_date.
                            if (DATE_ALONE_RETURNING_FNS_ON_CERTAIN_UNITS.contains(expr.getFunctionName().toLowerCase())) {
                                String eleUnit = ((ArrayList) expr.getFunctionArgs().get(0)).get(0).toString();
                                newFnNneedSave = checkfnNameForCurrDate(expr.getFunctionName().toLowerCase(), eleUnit.toLowerCase(), (FunctionCalls) ele, colId);
                            } else {
                                newFnNneedSave = checkfnNameForCurrDate(expr.getFunctionName().toLowerCase(), null, (FunctionCalls) ele, colId);
                            }
                            // needSave is ORed across every nested call, so one current_date
                            // replacement anywhere in the subtree marks the whole formula for
                            // resave.
                            needSave = needSave || Boolean.parseBoolean(newFnNneedSave[1].toString());
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            LOGGER.log(Level.SEVERE, "Error occurred while replacing for colId :: {0} \n FunctionCall :: {1} \n Stacktrace :: {2}", new Object[]{colId, expr, ex});
            throw ex;
        }
        Object[] newFnNneedSave={expr,needSave};
        return newFnNneedSave;
    }

    /**
     * Used only as a check: the generated SQL is discarded, and any Throwable from the generator
     * means the rewritten formula is rejected.
     */
    private static boolean parseInSwissql(String dispForm) throws Exception {
        try {
            FunctionCallExpList.generateSQSForFormulas(dispForm);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Loads rows from the named query ZAFetchObjIdForDriveImpWithOutDBID. For each row, it
     * resolves the DB's ZSOID, gets an adapter for that ZSOID and passes the whole row to
     * DCDBImportMetaRevampMigration. It pauses with sleepFor(5) after each successful object.
     * There is no transaction wrapper here; each object's failure is logged and the loop
     * continues.
     */
    private static void doDrivesImportMigration() {
        try {
            LOGGER.info("doDrivesImportMigration - Migration started");
            ArrayList<Object[]> importPropsList = (ArrayList<Object[]>) SQLQueryAPI.getAsListOfArray(SQLQueryAPI.getSQLString("ZAFetchObjIdForDriveImpWithOutDBID"), AdapterUtil.getResourceMetaDataAdapter());
            for (Object[] impProps : importPropsList) {
                Long objId = ((Number) impProps[0]).longValue();
                // The row layout comes from the named query: index 0 is the object id and index 46
                // the DB id.
                Long dbId = ((Number) impProps[46]).longValue();
                try {
                    Long zsoId = getZsoIdFromDbId(dbId);
                    LOGGER.log(Level.INFO, "IMPORT META MIGRATION ::: Going to start drives import migration for the objId :: {0}", objId);
                    // A missing ZSOID throws here or inside getZsoIdFromDbId, and the per-object
                    // catch below ends only this object's migration.
                    Adapter adapter = AdapterUtil.getResourceMetaDataAdapter(Objects.requireNonNull(zsoId).toString());
                    DCDBImportMetaRevampMigration.migrateDriveImportMetaRevampMigration(objId, dbId, impProps, zsoId, adapter);
                    ZDBGeneralUtil.sleepFor(5);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "IMPORT META MIGRATION ::: Exception occurred while migrating the data in drives import for the objId :: {0}", objId);
                    LOGGER.log(Level.SEVERE, "IMPORT META MIGRATION ::: Exception ::: ", ex);
                }
            }
            LOGGER.info("doDrivesImportMigration - Migration completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "doDrivesImportMigration - Migration failed", e);
        }
    }

    /**
     * Selects columns with a DATEFORMAT that either have SUBTYPE 4 to 8 and no '[' in the format,
     * or belong to an object of TYPE 6 and have SUBTYPE 26. It updates them through
     * updateDateFormat in chunks of 1000 ids, all inside one new transaction.
     */
    private static void zaDateFormatMigration() {
        try {
            LOGGER.info("zaDateFormatMigration - Migration started");
            TransactionUtil.invokeInNewTransaction((callBackData) -> {
                Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
                ArrayList<Long> colList = SQLQueryAPI.getAsList("SELECT col.ID FROM ZDBColumn col join ZDBDBObject obj on col.PARENTVIEWID=obj.ID WHERE col.DATEFORMAT IS NOT NULL AND ((col.SUBTYPE IN (4, 5, 6, 7, 8) AND col.DATEFORMAT NOT LIKE '%[%') OR (obj.TYPE=6 AND col.SUBTYPE=26))", 1, adapter);
                // Update in batches of 1000 columns
                int colListSize = colList.size();
                // Example: 2500 ids produce the chunks [0,1000), [1000,2000) and [2000,2500);
                // Math.min caps the last end at the list size.
                for (int i = 0; i < colListSize; i += 1000) {
                    int end = Math.min(colList.size(), i + 1000);
                    // subList is a view of colList, so the list must not change while the chunks
                    // are passed.
                    updateDateFormat(colList.subList(i, end), adapter);
                }
                return true;
            }, null);
            LOGGER.info("zaDateFormatMigration - Migration completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "zaDateFormatMigration - Migration failed", e);
        }
    }

    /**
     * Runs the single named statement M119ZAOperationInsertion in a new transaction and logs how
     * many rows it affected.
     */
    private static void zaOperationsMigration() {
        try {
            LOGGER.info("m119ZAOperationsMigration - Migration started");
            TransactionUtil.invokeInNewTransaction((callBackData) -> {
                String sql = SQLQueryAPI.getSQLString("M119ZAOperationInsertion", true);
                int rowsAffected = SQLQueryAPI.executeUpdate(sql, AdapterUtil.getResourceMetaDataAdapter());
                LOGGER.log(Level.INFO, "Rows affected: {0}", rowsAffected);
                return true;
            }, null);
            LOGGER.info("m119ZAOperationsMigration - Migration completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "m119ZAOperationsMigration - Migration failed", e);
        }
    }

    /**
     * Finds active (STATUS=1) objects named "Access Logs" in databases created by service
     * zrintegaudit. It adds the Domain Name, Workspace Id and View Id columns to an object only
     * when the owner's AUDIT_LOG_DBID user prop points at that same DB. If adding fails, the
     * object is flagged with an ACCESS_ADDCOL_FAILED prop instead.
     */
    private static void zaAccessLogsNewColsAddition() {
        try {
            LOGGER.info("zaAccessLogsNewColsAddition - Migration started");
            TransactionUtil.invokeInNewTransaction((callBackData) -> {
                ZDBRequest request = ZDBRequest.getDummyRequest("ACCESS_ADDCOL_MIGRATION", "dummymailId@company.example", null, -4L);
                Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
                // Result columns in order: object id, ZSOID, owner zuid and DB id, read
                // positionally below.
                String qry1 = "select zdb.ID, zd.ZSOID, zd.OWNER_ZUID, zd.ID from ZDBDatabase zd inner join ZDBDBObject zdb on zd.ID = zdb.DBID where zd.CREATEDBYSERVICE= 'zrintegaudit' and zdb.DISPLAYNAME = 'Access Logs' and zdb.STATUS=1";
                ArrayList<Object[]> objList = (ArrayList<Object[]>) SQLQueryAPI.getAsListOfArray(qry1, adapter);
                for (Object[] vals : objList) {
                    Long objId = ((Number) vals[0]).longValue();
                    Long zsoid = ((Number) vals[1]).longValue();
                    Long ownerZuid = ((Number) vals[2]).longValue();
                    Long dbId = ((Number) vals[3]).longValue();
                    try {
                        LOGGER.log(Level.INFO, "AccessLogs mig initiated for {0}", zsoid);
                        String auditLogDBID = ZDBUserProps.getUserProp("AUDIT_LOG_DBID", request, ownerZuid, null);
                        // A null or "-1" prop, or one naming a different DB, skips the column
                        // additions. A non-numeric prop makes Long.valueOf throw, which lands in
                        // the catch and flags the object.
                        if (auditLogDBID != null && !auditLogDBID.equalsIgnoreCase("-1") && Long.valueOf(auditLogDBID).equals(dbId)) {
                            // The config is read once before any column is added. Each name is
                            // checked case-insensitively against the lowercase display-name map,
                            // so a rerun skips columns that already exist.
                            ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
                            if (!vc.allViewColLCaseDispNameMap.containsKey("Domain Name".toLowerCase())) {
                                Long dmColumnId = ZDBMetaDataAPI.addNewColumn(objId, "Domain Name", ZDBUserDefinedTypeAPI.getSubTypeIdForName("PLAIN"), null, request, false, true, false, false, false);
                                LOGGER.log(Level.INFO, "Column created: domainnamecol : {0}", dmColumnId);
                            }
                            if (!vc.allViewColLCaseDispNameMap.containsKey("Workspace Id".toLowerCase())) {
                                Long dbColumnId = ZDBMetaDataAPI.addNewColumn(objId, "Workspace Id", ZDBUserDefinedTypeAPI.getSubTypeIdForName("NUMBER"), null, request, false, true, false, false, false);
                                LOGGER.log(Level.INFO, "Column created: dbid : {0}", dbColumnId);
                            }
                            if (!vc.allViewColLCaseDispNameMap.containsKey("View Id".toLowerCase())) {
                                Long objColumnId = ZDBMetaDataAPI.addNewColumn(objId, "View Id", ZDBUserDefinedTypeAPI.getSubTypeIdForName("NUMBER"), null, request, false, true, false, false, false);
                                LOGGER.log(Level.INFO, "Column created: objid : {0}", objColumnId);
                            }
                            // Skips the mismatch log below, which is reached only when the prop
                            // check fails.
                            continue;
                        }
                        LOGGER.log(Level.SEVERE, "User prop dbid is differ :: {0} - {1}", new Object[]{dbId, zsoid});
                    } catch (Exception e1) {
                        // Records the failure as an object prop, using an adapter for the object's
                        // own ZSOID. If this write throws, the exception leaves the lambda and the
                        // outer catch logs the whole step as failed, so the remaining objects are
                        // not processed.
                        String sql = SQLQueryAPI.getSQLString("ZDBOBJPropsAdd", new String[][]{{"KEY", "ACCESS_ADDCOL_FAILED"}, {"VALUE", "true"}, {"OBJID", "" + objId}}, true);
                        SQLQueryAPI.executeUpdate(sql, AdapterUtil.getResourceMetaDataAdapter("" + zsoid));
                        LOGGER.log(Level.SEVERE, "Column not created for :: {0} - {1} - {2}", new Object[]{objId, zsoid, e1});
                    }
                }
                return true;
            }, null);
            LOGGER.info("zaAccessLogsNewColsAddition - Migration completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "zaAccessLogsNewColsAddition - Migration failed", e);
        }
    }

    /**
     * For each listed module of service opmmsp, changes the "Device Name" column through
     * OPISUMigrationUtil.changeColDataTypeForConnectors with fixed arguments. The try wraps the
     * whole loop, so an exception on one module stops the modules after it.
     */
    private static void changeOPMColDataType() {
        LOGGER.info("changeOPMColDataType - Migration started");
        try {
            String[] modulesWithDeviceNameCols = {
                    "OPM MSP Inventory",
                    "OPM MSP Alarms",
                    "OPM MSP Alarm History",
                    "OPM MSP Business View to Device Mapping",
                    "OPM MSP Performance Details",
                    "OPM MSP Device Group to Device Mapping",
                    "OPM MSP Availability History of Devices",
                    "OPM MSP Today''s Availability of Devices",
                    "OPM MSP CPU Utilization of Devices",
                    "OPM MSP URL Monitors",
                    "OPM MSP URL Performance Details",
                    "OPM MSP URL Availability History"
            };
            for (String moduleName : modulesWithDeviceNameCols) {
                OPISUMigrationUtil.changeColDataTypeForConnectors(new String[]{"opmmsp"}, moduleName, "Device Name", "text", "CHAR", 500L, 2, 3, true);
            }
            LOGGER.info("changeOPMColDataType - Migration completed");
        } catch (Exception e) {
            LOGGER.severe("changeOPMColDataType - Migration failed");
            LOGGER.log(Level.SEVERE, "Trace:", e);
        }
    }

    /**
     * Updates one batch through the named statement ZAUpdateDateFormat, passing the ids as an
     * array under COLIDS. It then calls sleepFor(5) before returning, so batches run one after
     * another with a pause between them.
     */
    private static void updateDateFormat(List<Long> colList, Adapter adapter) throws Exception {
        int rowsAffected = SQLQueryAPI.executeUpdate("ZAUpdateDateFormat", new Object[][]{{"COLIDS", colList.toArray()}}, adapter);
        LOGGER.log(Level.INFO, "DateFormat updated for {0}. Rows affected: {1}", new Object[]{colList, rowsAffected});
        ZDBGeneralUtil.sleepFor(5);
    }

    /**
     * The first value of ZDBGetZsoIDFromDBID must be a Number. A null value makes longValue()
     * throw, and the caller's per-object catch handles that.
     */
    private static Long getZsoIdFromDbId(Long dbId) throws Exception {
        String sqlString = SQLQueryAPI.getSQLString("ZDBGetZsoIDFromDBID", new Object[][]{{"ID", dbId}});
        return ((Number) SQLQueryAPI.getFirstValue(sqlString, AdapterUtil.getResourceMetaDataAdapter())).longValue();
    }

    /**
     * Runs the single named statement ZAUpdateSmartsheetAuthTypeInConnectorConnectionInfo in a new
     * transaction and logs how many rows it affected.
     */
    private static void smartsheetAuthTypeMigration() {
        try {
            LOGGER.log(Level.INFO, "smartsheetAuthTypeMigration - Migration started");
            TransactionUtil.invokeInNewTransaction((callBackData) -> {
                Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
                String query = SQLQueryAPI.getSQLString("ZAUpdateSmartsheetAuthTypeInConnectorConnectionInfo");
                int rowsAffected = SQLQueryAPI.executeUpdate(query, adapter);
                LOGGER.log(Level.INFO, "smartsheetAuthTypeMigration - Rows affected: {0}", rowsAffected);
                return true;
            }, null);
            LOGGER.log(Level.INFO, "smartsheetAuthTypeMigration - Migration completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "smartsheetAuthTypeMigration - Migration failed", e);
        }
    }
}
