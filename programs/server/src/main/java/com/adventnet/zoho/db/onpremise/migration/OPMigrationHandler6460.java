/*
 * Runs a one-time set of upgrade steps through migrate(). The steps move prompt entries from
 * app.properties into prompts.properties, flag an add-on as having updates, and relocate and
 * update PostgreSQL extensions as the superuser. When database HA is enabled, they also adjust HA
 * files and read-only credentials. They then mark listed connector modules as DDL-modified and
 * rename old module identifiers across three metadata tables. The database and HA steps catch and
 * log their own exceptions, so a failure there does not stop later steps. State is shared only
 * through files and the database.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.onpremise.fileshare.OPNetworkSyncInfo;
import com.adventnet.zoho.db.onpremise.fileshare.SyncType;
import com.adventnet.zoho.db.onpremise.ha.action.manager.OPHAHelper;
import com.adventnet.zoho.db.onpremise.ha.fileshare.HAFileTransfer;
import com.adventnet.zoho.db.onpremise.settings.SettingsManager;
import com.adventnet.zoho.db.onpremise.tools.DBQuery.PGPasswordUtil;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.mickey.ha.HAHelper;
import com.zoho.onprem.fw.cp.rdb.DBParams;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.reports.integ.AdapterUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;

public class OPMigrationHandler6460 {
    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler6460.class.getName());
    /**
     * Created by the first getInstance call and returned by every later call.
     */
    private static OPMigrationHandler6460 instance = null;
    /**
     * The JVM working directory; app.properties, prompts.properties, coldb.properties and the sync
     * lock all resolve against it, whereas the credential staging directory resolves against
     * OPHAHelper.getServerHome().
     */
    private static final String HOME = System.getProperty("user.dir");
    /**
     * Forced to "true" in ColDB's coldb.properties on HA setups by backfillColdbProperties.
     */
    private static final String CSTORE_WAL_KEY = "op.coldb.cstore.wal.server.enabled";

    private static final String POSTGRES_CONFIGURATION = "postgres";
    /**
     * Used when the postgres configuration has no extension.schema entry.
     */
    private static final String DEFAULT_EXTENSION_SCHEMA = "ext";

    /**
     * Order matters: buildExtensionStatements emits SET SCHEMA for each of these in this order,
     * then UPDATE for each in the same order.
     */
    private static final String[] CSTORE_EXTENSIONS = {"cstore_fdw", "postgres_udf"};
    /**
     * All three are granted in a single GRANT statement, so in PostgreSQL one missing server makes
     * the whole grant fail, and executeAsSuperUser then logs it and moves on.
     */
    private static final String[] CSTORE_FOREIGN_SERVERS = {"cstore_server", "cstore_wal_server", "cstore_cloud_server"};
    private static final String VECTOR_EXTENSION = "vector";

    private static final Path APP_PROPERTIES_PATH = Paths.get(HOME, "conf", "app.properties");
    private static final Path PROMPTS_PROPERTIES_PATH = Paths.get(HOME, "conf", "prompts.properties");
    /**
     * Matches a whole line starting "za.", then at least one non-'=' character, then ".prompt"
     * before the first '='. For example, "za.chart.prompt.text=Hi" matches, while
     * "za.chart.title=prompt", "za.prompt=x" and "#za.a.prompt=x" do not.
     */
    private static final Pattern PROMPT_LINE_PATTERN = Pattern.compile("^za\\.[^=]+\\.prompt[^=]*=.*");

    private static final String RO_USERNAME_KEY = "ro.username";
    private static final String RO_PASSWORD_KEY = "ro.password";
    /**
     * Relative path that is resolved under the staging directory and also serves as the sync
     * target for both the PULL and the PUSH.
     */
    private static final Path DB_PARAMS_RELATIVE_PATH = Path.of("conf", "database_params.conf");
    /**
     * Relative to the server home; the whole directory is deleted in reconcileReadOnlyCredentials'
     * finally block.
     */
    private static final String RO_CREDENTIALS_STAGING_DIR = "conf/HA/ro_credentials_staging";

    public static OPMigrationHandler6460 getInstance() {
        if (instance == null) {
            instance = new OPMigrationHandler6460();
        }
        return instance;
    }

    /**
     * The file steps run first, then the extension work, then the optional HA work, and the two
     * metadata-table steps run last, each in its own transaction.
     */
    public void migrate() {
        LOGGER.info("6460 Migration Started");
        migratePromptProperties();
        setAddOnUpdatesAvailable("nlppythonserver");
        moveExtensionsToConfiguredSchema();

        if (HAHelper.isDataBaseHAEnabled()) {
            migrateHASetup();
        }

        setDDLModifiedForMigratedITOMModules();

        migrateOPMnOPMMSPModuleIdentifiers();

        LOGGER.info("6460 Migration Completed");
    }

    /**
     * Marks each listed module of a non-deleted apm, opm or opmmsp connector as DDL-modified, one
     * object at a time. A failure on one object is recorded in failedIDs and logged, and the loop
     * carries on with the next object.
     */
    private void setDDLModifiedForMigratedITOMModules() {
        try {
            TransactionUtil.invokeInNewTransaction(callBackData -> {
                LOGGER.info("setDDLModifiedForMigratedITOMModules - Migration started");
                // The names are pasted straight into a SQL IN list, so apostrophes are already
                // doubled here: "APM Today''s Performance Metrics" matches the stored text "APM
                // Today's Performance Metrics". Names spelled with "_s" match a literal
                // underscore.
                String[] moduleNames = {
                    "APM Performance Metrics",
                    "APM Today''s Performance Metrics",
                    "OPM Performance Details",
                    "OPM Today_s Performance Details",
                    "OPM MSP Performance Details",
                    "OPM MSP Today_s Performance Details",
                    "OPM MSP Inventory",
                    "OPM MSP Alarms",
                    "OPM MSP Alarm History",
                    "OPM MSP Business View to Device Mapping",
                    "OPM MSP Device Group to Device Mapping",
                    "OPM MSP Availability History of Devices",
                    "OPM MSP Today''s Availability of Devices",
                    "OPM MSP CPU Utilization of Devices",
                    "OPM MSP URL Monitors",
                    "OPM MSP URL Performance Details",
                    "OPM MSP URL Availability History",
                };
                // String.join builds the list body, so with two names the clause reads IN
                // ('A','B').
                String moduleQuery = "SELECT cmi.ObjID "
                + "FROM ConnectorModuleInfo cmi INNER JOIN ConnectorDBInfo cdi ON cmi.ConnDBInfoID = cdi.ConnDBInfoID "
                + "WHERE cdi.DeleteStatus = 0 "
                + "AND cdi.ServiceName IN ('apm', 'opm', 'opmmsp') "
                + "AND cmi.ModuleIdentifier IN ('" + String.join("','", moduleNames) + "')";

                List<Object[]> moduleRows = SQLQueryAPI.getAsListOfArray(moduleQuery, AdapterUtil.getResourceMetaDataAdapter());

                List<Long> successIDs = new ArrayList<>();
                List<Long> failedIDs = new ArrayList<>();
                for (Object[] row : moduleRows) {
                    // Concatenating with "" turns whatever numeric type the driver returns into
                    // text before parsing. The parse sits outside the inner try, so a value that
                    // does not parse ends the loop and reaches the outer catch.
                    Long objId = Long.parseLong("" + row[0]);
                    try {
                        ZDBCacheAPI.setDDLModified(objId, null);
                        successIDs.add(objId);
                    } catch (Exception e1) {
                        failedIDs.add(objId);
                        LOGGER.log(Level.SEVERE, "setDDLModifiedForMigratedITOMModules:: error while updating DDLModified for objId {0}", objId);
                        LOGGER.log(Level.SEVERE, "setDDLModifiedForMigratedITOMModules:: trace: ", e1);
                    }
                }
                // Both lists are logged together once every row has been tried, giving a single
                // summary of which objects were updated.
                LOGGER.log(Level.INFO, "setDDLModifiedForMigratedITOMModules:: success ObjIDs: {0}, failure ObjIDs: {1}", new Object[]{successIDs, failedIDs});
                return true;
            }, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "setDDLModifiedForMigratedITOMModules - Migration failed\nTrace: ", e);
        }
        LOGGER.info("setDDLModifiedForMigratedITOMModules - Migration completed");
    }

    /**
     * Migrate old OPM and OPMMSP module identifiers to their new names.
     * This migration updates:
     * - ConnectorModuleInfo table (module identifier)
     * - ZDBDBObject table (display name)
     * - ConnSelModules table (module identifier)
     */
    private void migrateOPMnOPMMSPModuleIdentifiers() {
        LOGGER.info("migrateOPMModuleIdentifiers - Migration started");
        try {
            // Define old and new module identifier mappings
            Map<String, String> oldVsNewMods = Map.of("Device Groups", "OPM Groups",
            "Device Group History", "OPM Device Group History",
            "Device Group to Device Mapping", "OPM Device Group to Device Mapping",
            "Interfaces", "OPM Interfaces",
            "Interface Performance Metrics", "OPM Interface Performance Metrics",
            "Availability History of Devices", "OPM Availability History of Devices",
            "Today's Availability of Devices", "OPM Today_s Availability of Devices",
            "CPU Utilization of Devices", "OPM CPU Utilization of Devices",
            "OPM MSP Device Groups", "OPM MSP Groups",
            "OPM MSP Today's Availability of Devices", "OPM MSP Today_s Availability of Devices");

            // Looks up suffixes for every opm and opmmsp connector, including deleted ones. It is
            // only used as a lookup for rows already filtered by modInfoQuery.
            String connSuffixQuery = "SELECT ConnDBInfoID, ConnectorSuffix FROM ConnectorDBInfo WHERE ServiceName IN ('opm', 'opmmsp')";
            // Apostrophes are doubled for the SQL literal, so "Today's Availability of Devices"
            // becomes "Today''s Availability of Devices". The map keys stay unescaped because they
            // are compared with the raw strings read back from the database.
            String[] escapedOldModuleIdentifiers = oldVsNewMods.keySet().stream()
                    .map(moduleIdentifier -> moduleIdentifier.replace("'", "''"))
                    .toArray(String[]::new);

            String modInfoQuery = "SELECT cmi.ModuleIdentifier, cmi.ConnDBInfoID, cmi.ConnModInfoID, cmi.ObjID "
                    + "FROM ConnectorModuleInfo cmi INNER JOIN ConnectorDBInfo cdi ON cmi.ConnDBInfoID = cdi.ConnDBInfoID "
                    + "WHERE cdi.DeleteStatus = 0 "
                    + "AND cdi.ServiceName IN ('opm', 'opmmsp') "
                    + "AND cmi.ModuleIdentifier IN ('" + String.join("','", escapedOldModuleIdentifiers) + "')";

            // All three updates for every matched row run inside this one transaction.
            TransactionUtil.invokeInNewTransaction(callBackData -> {
                Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
                HashMap<String, String> connDBInfoIdVsSuffix = new HashMap<>();
                // Fills the map with column 1 (ConnDBInfoID) as the key and column 2
                // (ConnectorSuffix) as the value. The keys are strings, which is why row[1] is
                // passed through String.valueOf before the lookup.
                SQLQueryAPI.getAsHashmap(connSuffixQuery, connDBInfoIdVsSuffix, 1, 2, true, true, adapter);
                List<Object[]> moduleRows = SQLQueryAPI.getAsListOfArray(modInfoQuery, adapter);
                for (Object[] row : moduleRows) {
                    String oldModuleIdentifier = (String) row[0];   //Old module identifier
                    String connDBInfoId = String.valueOf(row[1]);
                    String connModInfoId = String.valueOf(row[2]);
                    String objId = String.valueOf(row[3]);
                    String newModuleIdentifier = oldVsNewMods.get(oldModuleIdentifier);
                    String connSuffix = connDBInfoIdVsSuffix.get(connDBInfoId);

                    // Guards against a returned identifier that is not an exact key in the map;
                    // such a row is logged and left unchanged.
                    if (newModuleIdentifier == null) {
                        LOGGER.log(Level.WARNING, "Skipping OPM module identifier migration for ConnDBInfoID={0}, ModuleIdentifier={1}: missing new name", new Object[]{connDBInfoId, oldModuleIdentifier});
                        continue;
                    }

                    String escapedOldModuleIdentifier = oldModuleIdentifier.replace("'", "''");
                    // For example, new name "OPM Groups" with suffix "Site A" gives "OPM Groups
                    // (Site A)"; a missing or empty suffix gives just "OPM Groups".
                    String displayName = (connSuffix != null && !connSuffix.isEmpty())
                            ? newModuleIdentifier + " (" + connSuffix + ")"
                            : newModuleIdentifier;

                    // None of the new identifiers in the map contains an apostrophe, so it is
                    // concatenated without doubling; the row is addressed by its own
                    // ConnModInfoID.
                    SQLQueryAPI.executeUpdate("UPDATE ConnectorModuleInfo SET ModuleIdentifier = '" + newModuleIdentifier + "' WHERE ConnModInfoID = " + connModInfoId, adapter);
                        LOGGER.log(Level.INFO, "Updated ConnectorModuleInfo for ConnModInfoID={0}, old mod={1}, new mod={2}",
                                new Object[]{connModInfoId, escapedOldModuleIdentifier, newModuleIdentifier});

                    // ConnSelModules rows are matched by connector plus the escaped old
                    // identifier, because the query supplies no per-row key for this table.
                    SQLQueryAPI.executeUpdate("UPDATE ConnSelModules SET ModuleIdentifier = '" + newModuleIdentifier + "' WHERE ConnDBInfoID = " + connDBInfoId + " AND ModuleIdentifier = '" + escapedOldModuleIdentifier + "'", adapter);
                        LOGGER.log(Level.INFO, "Updated ConnSelModules for ConnDBInfoID={0}, old mod={1}, new mod={2}",
                                new Object[]{connDBInfoId, escapedOldModuleIdentifier, newModuleIdentifier});

                    // Stamps LastConfigModTime with the current epoch milliseconds. The display
                    // name is escaped here because a connector suffix may contain apostrophes.
                    SQLQueryAPI.executeUpdate("UPDATE ZDBDBObject SET LastConfigModTime = " + (System.currentTimeMillis()) + ", DisplayName = '" + displayName.replace("'", "''") + "' WHERE ID = " + objId, adapter);
                    LOGGER.log(Level.INFO, "Updated ZDBDBObject for ObjID={0}, Display Name={1}",
                            new Object[]{objId, displayName});

                }
                return true;
            }, null);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "migrateOPMModuleIdentifiers - Migration failed\nTrace: ", e);
        }
        LOGGER.info("migrateOPMModuleIdentifiers - Migration completed");
    }

    /**
     * Skips macOS, and skips any setup where StartDBServer is not "true". Boolean.parseBoolean
     * maps a missing value or any other text to false, so such a database is treated as remote.
     */
    private void moveExtensionsToConfiguredSchema() {
        if (OSCheckUtil.isMac()) {
            LOGGER.log(Level.INFO, "[CSTORE] CStore is not supported on mac, skipping the extension schema move");
            return;
        }
        boolean isLocalDatabase = Boolean.parseBoolean(PersistenceInitializer.getConfigurationValue("StartDBServer"));
        if (!isLocalDatabase) {
            LOGGER.log(Level.INFO, "[CSTORE] The database is remote, its extensions are managed there. Skipping the extension schema move");
            return;
        }
        try {
            // Falls back to "ext" when the postgres configuration has no extension.schema entry.
            String extensionSchema = PersistenceInitializer.getConfigurationProps(POSTGRES_CONFIGURATION).getProperty("extension.schema", DEFAULT_EXTENSION_SCHEMA);
            // The default datasource user, which is the one that receives USAGE on the foreign
            // servers.
            String applicationUser = DBParams.getWithDefaultDS().getUsername();
            executeAsSuperUser(buildExtensionStatements(extensionSchema, applicationUser));
            LOGGER.log(Level.INFO, "[CSTORE] Extension work done in schema {0} : cstore relocated and updated, {1} created, foreign server usage granted to {2}", new Object[]{extensionSchema, VECTOR_EXTENSION, applicationUser});
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "[CSTORE] Failed to relocate / update the cstore extensions", exception);
        }
    }

    /**
     * Produces six statements in a fixed order. For schema ext and user app they are: SET SCHEMA
     * "ext" for cstore_fdw and then for postgres_udf, UPDATE for cstore_fdw and then for
     * postgres_udf, CREATE EXTENSION IF NOT EXISTS vector SCHEMA "ext", and GRANT USAGE ON FOREIGN
     * SERVER cstore_server, cstore_wal_server, cstore_cloud_server TO "app".
     */
    private static List<String> buildExtensionStatements(String extensionSchema, String applicationUser) {
        String schema = quoteIdentifier(extensionSchema);
        List<String> statements = new ArrayList<>();
        for (String extension : CSTORE_EXTENSIONS) {
            statements.add("ALTER EXTENSION " + extension + " SET SCHEMA " + schema);
        }
        // Updates run after all SET SCHEMA statements
        for (String extension : CSTORE_EXTENSIONS) {
            statements.add("ALTER EXTENSION " + extension + " UPDATE");
        }
        // IF NOT EXISTS keeps a rerun from failing when vector is already installed.
        statements.add("CREATE EXTENSION IF NOT EXISTS " + VECTOR_EXTENSION + " SCHEMA " + schema);
        statements.add("GRANT USAGE ON FOREIGN SERVER " + String.join(", ", CSTORE_FOREIGN_SERVERS) + " TO " + quoteIdentifier(applicationUser));
        return statements;
    }

    /**
     * Connects to the default datasource URL with superuser credentials from PGPasswordUtil. A
     * JDBC connection starts in auto-commit mode, so each statement that succeeds stays applied
     * even if a later one fails. A connection failure is thrown to
     * moveExtensionsToConfiguredSchema, which logs it.
     */
    private static void executeAsSuperUser(List<String> statements) throws Exception {
        PGPasswordUtil superUser = new PGPasswordUtil();
        try (Connection connection = DriverManager.getConnection(DBParams.getWithDefaultDS().getURL(), superUser.getSuperUserName(), superUser.getSuperUserPassword())) {
            for (String sql : statements) {
                try (Statement statement = connection.createStatement()) {
                    statement.execute(sql);
                    LOGGER.log(Level.INFO, "[CSTORE] {0}", sql);
                } catch (Exception exception) {
                    /* A failing statement is logged and does not stop the rest of the work */
                    LOGGER.log(Level.WARNING, "[CSTORE] Statement did not apply :: " + sql, exception);
                }
            }
        }
    }

    /**
     * Wraps the name in double quotes and doubles any quote inside it, so my"schema becomes
     * "my""schema"; quoting also keeps the name's exact case.
     */
    private static String quoteIdentifier(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * Backfill, lock creation and credential reconciliation run in this order. An IOException from
     * either of the first two skips the rest, while reconcileReadOnlyCredentials catches its own
     * exceptions.
     */
    private void migrateHASetup() {
        try {
            LOGGER.info("6460 HA migration started");
            backfillColdbProperties();
            createCstoreSyncLockIfMissing();
            reconcileReadOnlyCredentials();
            LOGGER.info("6460 HA migration completed");
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "[HA] Exception while migrating the HA setup", exception);
        }
    }

    /**
     * Brings database_params.conf of this node and of its HA peer to the same state. The peer's
     * database_params.conf is pulled to a separate staging location, so the peer's current values can be
     * compared with the local ones. If exactly one node has the ro.* credentials, that node's values are
     * copied over to the node missing them: local -> peer is a PUSH, peer -> local is written through
     * PersistenceUtil.
     */
    private void reconcileReadOnlyCredentials() {
        Path stagingDir = Path.of(OPHAHelper.getServerHome(), RO_CREDENTIALS_STAGING_DIR);
        Path stagedDbParams = stagingDir.resolve(DB_PARAMS_RELATIVE_PATH);
        try {
            // The local values are read before the pull, from the path PersistenceInitializer
            // reports rather than from the staging copy.
            Properties localDbParams = FileUtils.readPropertyFile(new File(PersistenceInitializer.getDBParamsFilePath()));
            // Creates staging/conf in advance so the pulled file has a directory to land in.
            Files.createDirectories(stagedDbParams.getParent());
            /* withPaths lets the pull target a separate location, so the local file stays untouched
             * until we know what to do. */
            HAFileTransfer stagingTransfer = HAFileTransfer.withPaths(stagingDir, null);
            // Success is judged by whether the staged file exists afterwards, not by anything this
            // call returns.
            stagingTransfer.transfer(OPNetworkSyncInfo.ofFile(DB_PARAMS_RELATIVE_PATH), SyncType.PULL);
            if (Files.notExists(stagedDbParams)) {
                LOGGER.log(Level.WARNING, "[HA] The peer's database params could not be pulled to {0}, skipping the read only credential reconciliation", stagedDbParams);
                return;
            }
            Properties peerDbParams = FileUtils.readPropertyFile(stagedDbParams.toFile());
            boolean localHasCredentials = hasReadOnlyCredentials(localDbParams);
            boolean peerHasCredentials = hasReadOnlyCredentials(peerDbParams);
            // Outcomes: both have the credentials or both lack them, and nothing is done; only the
            // peer has them, and they are copied to this node; only this node has them, and they
            // are pushed to the peer.
            if (localHasCredentials == peerHasCredentials) {
                /* Nothing to do: both nodes have the credentials (kept as-is), or both lack them
                 * (nothing to share). */
                LOGGER.log(Level.INFO, "[HA] Read only credentials need no reconciliation, both nodes {0} them", localHasCredentials ? "have" : "are missing");
                return;
            }
            if (peerHasCredentials) {
                copyReadOnlyCredentialsToLocal(peerDbParams);
            } else {
                copyReadOnlyCredentialsToPeer(localDbParams, peerDbParams, stagedDbParams, stagingTransfer);
            }
        } catch (Exception exception) {
            LOGGER.log(Level.WARNING, "[HA] Could not reconcile the read only credentials with the peer", exception);
        } finally {
            // Runs after the early returns too, so the staged copy of the peer's file, which holds
            // credentials, is removed in every outcome.
            if (Files.exists(stagingDir)) {
                CodeBlockExecutor.executeSilently((ThrowableBlockExecutor) () -> org.apache.commons.io.FileUtils.deleteDirectory(stagingDir.toFile()));
            }
        }
    }

    /**
     * Both keys must be present and non-blank. For example, ro.username=reader with ro.password
     * set to spaces counts as missing.
     */
    private static boolean hasReadOnlyCredentials(Properties dbParams) {
        return isSet(dbParams.getProperty(RO_USERNAME_KEY)) && isSet(dbParams.getProperty(RO_PASSWORD_KEY));
    }

    private static boolean isSet(String value) {
        return value != null && !value.isBlank();
    }

    /** The peer holds the credentials, this node doesn't: copy them in from the peer. */
    private void copyReadOnlyCredentialsToLocal(Properties peerDbParams) throws IOException {
        // Removing each key before adding it covers a node that holds the key with a blank value,
        // which hasReadOnlyCredentials treats as missing.
        PersistenceUtil.removeKeyInDBConf(RO_USERNAME_KEY);
        PersistenceUtil.addKeyInDBConf(RO_USERNAME_KEY, peerDbParams.getProperty(RO_USERNAME_KEY));
        PersistenceUtil.removeKeyInDBConf(RO_PASSWORD_KEY);
        PersistenceUtil.addKeyInDBConf(RO_PASSWORD_KEY, peerDbParams.getProperty(RO_PASSWORD_KEY));
        LOGGER.log(Level.INFO, "[HA] Read only credentials copied from the peer into this node's database params");
    }

    /** This node holds the credentials, the peer doesn't: push them to the peer. */
    private void copyReadOnlyCredentialsToPeer(Properties localDbParams, Properties peerDbParams, Path stagedDbParams, HAFileTransfer stagingTransfer) throws IOException {
        // These local values passed hasReadOnlyCredentials, so they are non-blank. The peer's
        // other entries are kept because the staged Properties object is edited rather than
        // replaced.
        peerDbParams.setProperty(RO_USERNAME_KEY, localDbParams.getProperty(RO_USERNAME_KEY));
        peerDbParams.setProperty(RO_PASSWORD_KEY, localDbParams.getProperty(RO_PASSWORD_KEY));
        FileUtils.writeToFile(stagedDbParams.toFile(), peerDbParams, "");
        // Pushes the rewritten staged file back to the peer under the same relative path that was
        // pulled.
        stagingTransfer.transfer(OPNetworkSyncInfo.ofFile(DB_PARAMS_RELATIVE_PATH), SyncType.PUSH);
        LOGGER.log(Level.INFO, "[HA] Read only credentials pushed to the peer's database params");
    }

    private void backfillColdbProperties() throws IOException {
        Path coldbPropsPath = Paths.get(HOME, "ColDB", "conf", "coldb.properties");
        if (!Files.exists(coldbPropsPath)) {
            LOGGER.log(Level.INFO, "[HA] coldb.properties not found at {0}, skipping cstore WAL server backfill", coldbPropsPath);
            return;
        }
        Properties coldbProps = FileUtils.readPropertyFile(coldbPropsPath.toFile());
        // The comparison ignores case, so "TRUE" counts as already set; any other value, including
        // "false" or a missing key, is overwritten with "true".
        if ("true".equalsIgnoreCase(coldbProps.getProperty(CSTORE_WAL_KEY))) {
            LOGGER.log(Level.FINE, "[HA] {0} already set, skipping coldb.properties backfill", CSTORE_WAL_KEY);
            return;
        }
        coldbProps.setProperty(CSTORE_WAL_KEY, "true");
        FileUtils.writeToFile(coldbPropsPath.toFile(), coldbProps, "");
        LOGGER.log(Level.INFO, "[HA] Backfilled {0}=true in coldb.properties", CSTORE_WAL_KEY);
    }

    private void createCstoreSyncLockIfMissing() throws IOException {
        // Only the existence of this empty file matters here; the log records it as the trigger
        // for a cstore sync on the next startup.
        Path lockPath = Paths.get(HOME, "bin", "ha_cstore_sync.lock");
        if (Files.exists(lockPath)) {
            LOGGER.log(Level.FINE, "[HA] ha_cstore_sync.lock already exists, skipping");
            return;
        }
        Files.createDirectories(lockPath.getParent());
        // createFile throws if the file appears after the existence check, and that IOException
        // ends migrateHASetup before the credential step.
        Files.createFile(lockPath);
        LOGGER.log(Level.INFO, "[HA] Created ha_cstore_sync.lock to trigger cstore sync on next startup");
    }

    /**
     * Pulls every za.*.prompt* entry out of app.properties and appends it into prompts.properties.
     * Idempotent: re-runs are no-ops because the lines are removed from app.properties after migration.
     */
    private void migratePromptProperties() {
        if (!Files.exists(APP_PROPERTIES_PATH)) {
            LOGGER.log(Level.INFO, "app.properties not found at {0}, skipping prompt properties migration", APP_PROPERTIES_PATH);
            return;
        }
        try {
            List<String> appLines = Files.readAllLines(APP_PROPERTIES_PATH);
            List<String> promptLines = new ArrayList<>();
            List<String> remainingLines = new ArrayList<>();
            // Lines are sorted as raw text, not parsed as properties, so both groups keep their
            // original text and order.
            for (String line : appLines) {
                if (PROMPT_LINE_PATTERN.matcher(line).matches()) {
                    promptLines.add(line);
                } else {
                    remainingLines.add(line);
                }
            }
            if (promptLines.isEmpty()) {
                LOGGER.log(Level.FINE, "No prompt properties found in app.properties, skipping migration");
                return;
            }
            // When the existing file is non-empty and does not end in a line break, an empty entry
            // goes first. Files.write ends every entry with a line separator, so for an existing
            // "za.a.prompt=x" the empty entry finishes that line and "za.b.prompt=y" starts on a
            // new one.
            if (Files.exists(PROMPTS_PROPERTIES_PATH) && Files.size(PROMPTS_PROPERTIES_PATH) > 0) {
                byte[] existingPrompts = Files.readAllBytes(PROMPTS_PROPERTIES_PATH);
                byte lastByte = existingPrompts[existingPrompts.length - 1];
                if (lastByte != '\n' && lastByte != '\r') {
                    promptLines.add(0, "");
                }
            }
            // The prompts are written before app.properties is rewritten, so a failure between the
            // two writes leaves the lines in both files rather than in neither.
            Files.write(PROMPTS_PROPERTIES_PATH, promptLines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            // TRUNCATE_EXISTING without CREATE is enough because the file was shown to exist at
            // the start of the method.
            Files.write(APP_PROPERTIES_PATH, remainingLines, StandardOpenOption.TRUNCATE_EXISTING);
            LOGGER.log(Level.INFO, "Migrated {0} prompt properties from app.properties to {1}", new Object[]{promptLines.size(), PROMPTS_PROPERTIES_PATH});
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception while migrating prompt properties out of app.properties", e);
        }
    }

    /**
     * Marks an add-on as having updates available. Skipped on Windows.
     */
    private void setAddOnUpdatesAvailable(String key) {
        // On Windows neither setting is written.
        if (SystemUtils.IS_OS_WINDOWS) {
            return;
        }

        // For "nlppythonserver" the keys become "is.nlppythonserver.uptodate", set to "false", and
        // "is.nlppythonserver.updates.available", set to "true".
        String uptodatekey = "is." + key + ".uptodate";
        String updatesAvailablekey = "is." + key + ".updates.available";

        SettingsManager.getAddOnSettingsManager().addSetting(updatesAvailablekey, "true");
        SettingsManager.getAddOnSettingsManager().addSetting(uptodatekey, "false");
    }

}
