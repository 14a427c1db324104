/*
 * Runs the upgrade steps for build 6420 in two phases. migrate() records a per-node sys property
 * flag, changes an "Attribute" column in four modules for two connectors and, when database HA is
 * enabled, rotates the replication user's password and syncs database_params.conf with the peer.
 * postDataMigration() rewrites stored display formulas that subtract now() from "Scheduled Start"
 * into a datediff call and resaves them. Each formula is written first, then resaved, and its old
 * text is restored if the resave fails. The superuser helpers read the JDBC url from
 * conf/database_params.conf and the postgres password from the DBCredentialsAudit table, opening a
 * new connection on each call.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.db.adapter.postgres.PostgresConfUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.metadata.formula.FormulaResaveUtil;
import com.adventnet.zoho.db.metadata.formula.ZAFormulaSaveOptions;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.onpremise.ha.OPHAUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.parser.FunctionCallExpList;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.mickey.ha.HAConfig;
import com.zoho.mickey.ha.HAHelper;
import com.zoho.mickey.ha.HAUtil;
import com.zoho.mickey.ha.filereplication.FileReplicationHandler;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.reports.integ.AdapterUtil;
import com.zoho.servicelauncher.util.Util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMigrationHandler6420 {

    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler6420.class.getName());
    /**
     * Working directory of the process; every conf path used here (ha.conf, database_params.conf
     * and its backup) is resolved under it.
     */
    private static final String SERVER_HOME = System.getProperty("user.dir");
    /**
     * Matched literally by String.replace, so it must stay in step with the LIKE pattern in the
     * selection query of currentDateArithmeticMigration.
     */
    private static final String BROKEN_SUBEXPR= "\"Scheduled Start\" - now()";
	private static final String FIXED_SUBEXPR = "datediff(\"Scheduled Start\", now())";

    /**
     * changeOPMColDataType logs and swallows its own errors, while doHAConfigurationChanges
     * rethrows as RuntimeException, so an HA failure aborts migrate() after the column changes
     * have already run.
     */
    public static void migrate() throws Exception {

        LOGGER.info("6420 Migration Started");
        
        // The key is suffixed with this node's id, so each node keeps its own flag.
        ZDBUtil.updateOrInsertSysPropValue("zrop.keystorepass.encrypted_" + PCAppDistribution.INSTANCE().getNodeId(), "true");

        changeOPMColDataType();
        
        doHAConfigurationChanges();

        LOGGER.info("6420 Migration Completed");
    }

    /**
     * Does not throw, because currentDateArithmeticMigration catches every Exception itself.
     */
    public static void postDataMigration() {
        LOGGER.info("6420 Post Data Migration Started");
        currentDateArithmeticMigration();
        LOGGER.info("6420 Post Data Migration Completed");
    }
    
    /*
	 * Migration for SDP formulas: replaces the sub expression
	 * "Scheduled Start" - now() with datediff("Scheduled Start", now()) and
	 * resaves the formulas.
	 */
    private static void currentDateArithmeticMigration() {
		// The whole step is skipped unless IS_APLUS_BUILD is set.
		if (!ZDBUtil.IS_APLUS_BUILD) {
			return;
		}
		try {
			LOGGER.info("currentDateArithmeticMigration - Migration started");
			Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
			// Picks formula columns only in databases created by service 'zdbintegsdp' with STATUS
			// 1, in objects whose STATUS is not 0, whose DISP_FORMULA contains the broken
			// subexpression.
			String query = "select c.ID, c.DISP_FORMULA from ZDBColumn c inner join ZDBDBObject o on o.ID = c.PARENTVIEWID inner join ZDBDatabase d on d.ID = o.DBID where d.CREATEDBYSERVICE = 'zdbintegsdp' and d.STATUS = 1 and o.STATUS != 0 and c.DISP_FORMULA like '%\"Scheduled Start\" - now()%'";
			List<Object[]> rows = SQLQueryAPI.getAsListOfArray(query, adapter);
			int successCount = 0;
			int failureCount = 0;
			List<Object> failedColIds = new ArrayList<Object>();
			for (Object[] row : rows) {
				// The setting is reread on every row, so switching
				// za.date.arithmetic.now.migration to false mid-run stops the loop before the next
				// row; it defaults to true.
				if (!Boolean.parseBoolean(ZDBGlobalSettings.get("za.date.arithmetic.now.migration", "true"))) {
					LOGGER.log(Level.SEVERE, "\n SDP date-arithmetic migration stopped by setting");
					break;
				}
				Object colId = row[0];
				String oldDispFormula = (String) row[1];
				// Every occurrence is replaced, e.g. round("Scheduled Start" - now()) becomes
				// round(datediff("Scheduled Start", now())).
				String newDispFormula = oldDispFormula.replace(BROKEN_SUBEXPR, FIXED_SUBEXPR);
				// If the replace changed nothing or the new text does not parse, the row is
				// counted as failed and nothing is written.
				if (!newDispFormula.equals(oldDispFormula) && parseInSwissql(newDispFormula)) {
					boolean dbUpdated = updateFormula(colId, newDispFormula, adapter);
					// The short-circuit skips the resave when the write failed, so a resave only
					// ever runs against the new stored text.
					boolean updStat = dbUpdated && resaveFormulaWithMigOptions(colId);// rollback db changes if the resave fails
					// Restores the old text only when the write succeeded but the resave did not;
					// the restore's own result is ignored, so if it fails the new text stays
					// stored and only a log line records it.
					if (dbUpdated && !updStat) {
						updateFormula(colId, oldDispFormula, adapter);//undo db changes on any failure
					}
					if (updStat) {
						successCount++;
					} else {
						failureCount++;
						failedColIds.add(colId);
					}
				} else {
					failureCount++;
					failedColIds.add(colId);
				}
			}
			// The summary is logged at SEVERE, where it appears even when INFO is filtered out;
			// the failed ids cover both skipped rows and rows whose resave failed.
			LOGGER.log(Level.SEVERE,
					"SDP ticket-status date-arithmetic migration - fixed: {0}, failed: {1}, failed ids: {2}", new Object[] { successCount, failureCount, failedColIds});
			LOGGER.info("currentDateArithmeticMigration - Migration completed");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "currentDateArithmeticMigration - Migration failed", e);
		}
	}

    /**
     * Binds DISP_FORMULA and ID into the named query ZDBCustomMigQuery and runs it in its own
     * transaction; any Throwable yields false instead of an exception, which the caller uses to
     * decide whether to resave and whether to restore.
     */
    private static boolean updateFormula(Object colId, String newDispFormula, Adapter adapter) {
		try {
			String sql = SQLQueryAPI.getSQLString("ZDBCustomMigQuery",
					new Object[][] { { "DISP_FORMULA", newDispFormula }, { "ID", colId } });
			TransactionUtil.invokeInTransaction(callBackData -> {
				SQLQueryAPI.executeUpdate(sql, adapter);
				return true;
			}, null);
			return true;
		} catch (Throwable ex) {
			LOGGER.log(Level.SEVERE, "Failed to update formula with ID  :: {0} \n Stacktrace {1} \n", new Object[] {colId, ex });
			return false;
		}
	}

    /*
	 * Resaves the formula within a transaction; a failure of the resave itself is
	 * reported through updStat without aborting the transaction
	 */
    private static boolean resaveFormulaWithMigOptions(Object colId) {
		try {
			// A one-element array lets the lambda report the resave result, since captured locals
			// must be effectively final.
			Boolean[] updStat = { false };
			TransactionUtil.invokeInTransaction(callBackData -> {
				// Saved so the finally block can put back the thread-local that
				// setThreadLocalForGeneratedId replaces.
				Object threadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
				try {
					// Slots used below: [0] display name, [1] expression, [2] owning object id,
					// [3] user id; colId must be a boxed Long for the cast to succeed.
					Object[] arr = FormulaResaveUtil.getFormulaInfo((long) colId, false);
					if (arr == null) {
						// updStat stays false here, so a column without formula info is counted as
						// failed and the caller restores its old text.
						return true;// No formula exist for this column
					}
					String displayName = (String) arr[0];
					String displayExpression = arr[1].toString();
					long objId = (long) arr[2];
					long zuId = (long) arr[3];
					// The internal request runs on behalf of the formula owner's zuId with an
					// empty parameter map.
					ZDBRequestInternalThreadImpl request = new ZDBRequestInternalThreadImpl("System Schedule",
							"system-user@mail.example", "DERIVEDFIELD", zuId);
					request.setParameterMap(new HashMap<>());
					APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(objId);
					// Re-adds the derived field under its existing colId, using the date-as-date
					// migration save options.
					ZDBCustomFormula.addDerivedField(objId, displayName, displayExpression, (long) colId, request,
							ZAFormulaSaveOptions.getDateAsDateMigSaveOptions());
					updStat[0] = true;
				} catch (Throwable ex1) {
					updStat[0] = false;
					LOGGER.log(Level.SEVERE, "Exception in resaving date-arithmetic formula for colId :: {0} \n Stacktrace :: {1}",
							new Object[] { colId, ex1 });
					// Returning true commits the transaction even though the resave failed; the
					// failure reaches the caller only through updStat.
					return true; // one formula resave failure shouldn't abort complete txn
				} finally {
					APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocal);
				}
				return true;
			}, null);
			return updStat[0];
		} catch (Throwable ex) {
			LOGGER.log(Level.SEVERE,
					"Exception in resaving date-arithmetic formula (txn) for colId :: {0} \n Stacktrace :: {1}",
					new Object[] { colId, ex });
			return false;
		}
	}

    /**
     * Returns true when generateSQSForFormulas completes on the text; any Throwable, Errors
     * included, marks the formula as unparseable.
     */
    private static boolean parseInSwissql(String dispForm) {
		try {
			FunctionCallExpList.generateSQSForFormulas(dispForm);
			return true;
		} catch (Throwable e) {// catching all errors and exceptions
			return false;
		}
	}
    
	/**
	 * Sets created_by to the admin user id on the OAuth client row with auto id 2 and client type
	 * 13, only when created_by is null or empty, so a rerun leaves an existing value alone; it
	 * runs only in quick-setup mode and logs rather than throws on failure.
	 */
	public static void updateCreatedByForHelpDeskQuickSetup() {
		if (!ZDBUtil.is_SDP_QUICK_SETUP) {
			return;
		}

		try {
			LOGGER.info("updateCreatedByForHelpDeskQuickSetup - Migration started");

			String adminZuid = String.valueOf(ZROPUtil.getAdminUserId());
			String query = "update iamoauthclient set created_by='" + adminZuid
					+ "' where oauth_client_auto_id=2 and client_type=13 and (created_by is null or created_by='')";

			TransactionUtil.invokeInTransaction(callBackData -> {
                SQLQueryAPI.executeUpdate(query, AdapterUtil.getResourceMetaDataAdapter());
                return true;
            }, null);

			LOGGER.info("updateCreatedByForHelpDeskQuickSetup - Migration completed");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "updateCreatedByForHelpDeskQuickSetup - Migration failed", e);
		}
	}
	
    /**
     * Each module is converted on its own; a failure in one is logged and the loop moves on to the
     * next.
     */
    private static void changeOPMColDataType() {
        LOGGER.info("changeOPMColDataType - Migration started");
        try {
            String[] modulesWithDeviceNameCols = {"OPM Performance Details", "OPM Today_s Performance Details", "OPM MSP Performance Details", "OPM MSP Today_s Performance Details"};

            for (String moduleName : modulesWithDeviceNameCols) {
                try {
                    OPISUMigrationUtil.changeColDataTypeForConnectors(new String[] {"opm", "opmmsp"},
                            moduleName, "Attribute", "text", "CHAR", 500l, 2, 3, true);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception while changing the data type for module {0}", moduleName);
                    LOGGER.log(Level.SEVERE, "Trace:", e);
                }
            }
            LOGGER.info("changeOPMColDataType - Migration completed");
        } catch (Exception e) {
            LOGGER.severe("changeOPMColDataType - Migration failed");
            LOGGER.log(Level.SEVERE, "Trace:", e);
        }
    }

    /**
     * Unlike the other steps, failures here propagate as RuntimeException and abort migrate().
     */
    private static void doHAConfigurationChanges() {
        try {
            if (HAHelper.isDataBaseHAEnabled()) {
                LOGGER.log(Level.INFO, "[HA] Going to invoke HA configuration changes");
                updateHAReplPassword();
            } else {
                LOGGER.log(Level.INFO, "[HA] Skipping HA configuration changes");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[HA] Exception while updating HA configuration ", ex);
            throw new RuntimeException(ex);
        }
    }

    private static void removeUnWantedHBAEntries() {
        try {
            String haPeerIP = OPHAUtil.getHAConfig().getPeerIP();

            String sql = "SELECT address FROM pg_hba_file_rules WHERE type LIKE 'host%' AND address IS NOT NULL AND address <> '127.0.0.1' AND address NOT LIKE '%:%'";

            List<Object[]> hbaEntries = getQueryResultAsList(sql);

            // Revoke access for entries that do not match haPeerIP
            hbaEntries.stream().map(entry -> (String) entry[0])
                    .filter(ip -> !ip.trim().equals(haPeerIP)).forEach(ip -> {
                        try {
                            PostgresConfUtil.revokeAccessForHost(ip, "all", true);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    });
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Sequence: set a new random password on postgresrepluser, write its encrypted form as
     * repl.password into the local database_params.conf, back that file up, pull the peer's copy
     * over it, strip repl.password from the pulled copy, push it back to the peer, then restore
     * the local file from the backup.
     */
    private static void updateHAReplPassword() throws Exception {
        File haFile = new File(
                SERVER_HOME + File.separator + "conf" + File.separator + "ha.conf");

        File dbParamsFile = new File(SERVER_HOME + File.separator + "conf" + File.separator
                + "database_params.conf");

        // The timestamp suffix gives each run its own backup name; the finally block deletes it
        // after restoring.
        File dbParamsBackupFile = new File(SERVER_HOME + File.separator + "conf" + File.separator
                + "database_params_habackup_" + System.currentTimeMillis() + ".conf");

        // Checked again here, although doHAConfigurationChanges already checked it.
        if (HAHelper.isDataBaseHAEnabled()) {
            try {
                String replicationPassword = CryptoUtil.encrypt(PersistenceUtil.generateRandomPassword());
                // The database gets the plain password (encrypt, then decrypt), while the conf
                // file stores the encrypted form.
                executeQueryAsSuperUser("ALTER USER postgresrepluser WITH PASSWORD '" + CryptoUtil.decrypt(replicationPassword) + "'");
                LOGGER.log(Level.INFO, "[HA] Going to update replication password in primary");
                updateReplicationPassword(dbParamsFile, replicationPassword);

                LOGGER.log(Level.INFO, "[HA] Backing up database_params.conf");
                Util.copyFile(dbParamsFile.getAbsolutePath(), dbParamsBackupFile.getAbsolutePath());

                LOGGER.log(Level.INFO, "[HA] Pulling DB Params Conf from peer server");
                Properties haProps = Util.readPropertiesFile(haFile.getAbsolutePath());
                HAConfig haConfig = new HAConfig();
                haConfig.initialize(haProps);
                FileReplicationHandler replHandler =
                        (FileReplicationHandler) Class.forName(haConfig.ReplicationHandler()).newInstance();
                List<String> files = new ArrayList<>();
                files.add("conf" + File.separator + "database_params.conf"); // create relative path

                // Overwrites the local conf/database_params.conf with the peer's copy; the listed
                // path is relative to the server home.
                replHandler.replicateFiles(haConfig, files, (List) null);

                LOGGER.log(Level.INFO, "[HA] Applying changes over peer DB Params Conf");
                removeReplicationPassword(dbParamsFile);

                LOGGER.log(Level.INFO, "[HA] Pushing new DB Params conf to peer server");
                HAUtil.pushFile(haConfig, Paths.get("conf", "database_params.conf").toString(), haProps);
                LOGGER.log(Level.INFO, "[HA] Push completed");
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                // Runs even on failure: once a backup exists, the local file goes back to its
                // state with the new repl.password, so a failed pull or push never leaves the
                // peer's copy in place locally; a failure before the backup restores nothing.
                if (dbParamsBackupFile.exists()) {
                    LOGGER.log(Level.INFO, "[HA] Replacing peer DB Params conf with backup file");
                    Util.copyFile(dbParamsBackupFile.getAbsolutePath(),
                            dbParamsFile.getAbsolutePath());
                    Util.deleteFile(dbParamsBackupFile.toString());
                }
                LOGGER.log(Level.INFO, "[HA] --END--");
            }
        }
    }

    private static void updateReplicationPassword(File propFile, String newPassword) {
        LOGGER.log(Level.INFO, "[HA] Updating replication password");
        Util.findAndReplaceInFile(propFile.getAbsolutePath(), ".*repl.password.*",
                "repl.password=" + newPassword);
    }

    private static void removeReplicationPassword(File propFile) {
        // Blanks the repl.password line, so the copy pushed to the peer carries no replication
        // password.
        Util.findAndReplaceInFile(propFile.getAbsolutePath(), ".*repl.password.*", "");
    }

    /**
     * Connects as postgres using the url from database_params.conf and the password from the
     * DBCredentialsAudit row whose USERNAME is postgres; rows are copied into Object arrays in
     * column order, an empty result gives an empty list, and query or read failures are logged and
     * rethrown unchecked.
     */
    public static List<Object[]> getQueryResultAsList(String query) throws IOException, DataAccessException {
        java.util.Properties dbParamsConf = new Properties();
        try (FileReader reader = new FileReader(Paths.get(SERVER_HOME, "conf", "database_params.conf").toString())) {
            dbParamsConf.load(reader);
        }
        String url = dbParamsConf.getProperty("url");
        String user = "postgres";
        String password = DataAccess.get(QueryConstructor.get("DBCredentialsAudit",
                new Criteria(Column.getColumn("DBCredentialsAudit", "USERNAME"), "postgres", 0),
                new String[]{"USERNAME", "PASSWORD"})).getFirstValue("DBCredentialsAudit","PASSWORD").toString();

        List<Object[]> result = new ArrayList<>();
        try (Connection con = DriverManager.getConnection(url, user, password);
             Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            int columnCount = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[columnCount];
                for (int i = 0; i < columnCount; i++) {
                    // JDBC columns are 1-based while array slots are 0-based.
                    row[i] = rs.getObject(i + 1);
                }
                result.add(row);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while executing query", e);
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Same connection setup as getQueryResultAsList but for statements with no result;
     * SQLException is rethrown unchecked, while IOException and DataAccessException from the setup
     * propagate as declared.
     */
    private static void executeQueryAsSuperUser(String sql) throws IOException, DataAccessException {
        Properties dbParamsConf = new Properties();
        try (FileReader reader = new FileReader(Paths.get(SERVER_HOME, "conf", "database_params.conf").toString())) {
            dbParamsConf.load(reader);
        }
        String url = dbParamsConf.getProperty("url");
        String user = "postgres";
        String password = DataAccess.get(QueryConstructor.get("DBCredentialsAudit",
                new Criteria(Column.getColumn("DBCredentialsAudit", "USERNAME"), "postgres", 0),
                new String[]{"USERNAME", "PASSWORD"})).getFirstValue("DBCredentialsAudit","PASSWORD").toString();

        try (Connection con = DriverManager.getConnection(url, user, password);
             Statement stmt = con.createStatement()) {
            stmt.execute(sql);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

}
