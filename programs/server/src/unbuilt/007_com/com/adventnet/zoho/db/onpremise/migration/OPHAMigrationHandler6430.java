/*
 * Rotates the PostgreSQL replication password on a database-HA setup when it still has the default
 * value. updateHAReplicationPassword is the entry point: it returns early without HA, then reads
 * database_params.conf and, if the decrypted repl.password equals DEFAULT_PAS, starts the
 * rotation. The new password is set on the replication user over a direct superuser JDBC
 * connection, written encrypted into the local conf, and backed up. The peer's conf is then
 * brought over, stripped of repl.password, pushed back, and the encrypted password is recorded in
 * the HA DB info file. A finally step restores the local conf from the backup, with retries and a
 * fallback that appends the password line.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.zoho.db.onpremise.ha.HAConstants;
import com.adventnet.zoho.db.onpremise.ha.HAGeneralUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.mickey.ha.HAConfig;
import com.zoho.mickey.ha.HAHelper;
import com.zoho.mickey.ha.HAUtil;
import com.zoho.mickey.ha.filereplication.FileReplicationHandler;
import com.zoho.servicelauncher.util.Util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The private constructor plus the Lombok getter on INSTANCE leave the generated static
 * getInstance() as the only way to reach the single shared instance.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class OPHAMigrationHandler6430 {
    private static final Logger LOGGER = Logger.getLogger(OPHAMigrationHandler6430.class.getName());
    /**
     * Every conf path below resolves against the process working directory, so the paths depend on
     * the directory the server was started from.
     */
    private static final String SERVER_HOME = System.getProperty("user.dir");
    /**
     * Serves two roles: it is the superuser name in executeQueryAsSuperUser, and it is the
     * plain-text value that marks the replication password as still at its default.
     */
    private static final String DEFAULT_PAS = "postgres";
    @Getter
    private static final OPHAMigrationHandler6430 INSTANCE = new OPHAMigrationHandler6430();

    /**
     * Any failure is logged and rethrown unchecked, so the calling migration step sees it instead
     * of continuing silently.
     */
    public void updateHAReplicationPassword() {
        try {
            if (!HAHelper.isDataBaseHAEnabled()) {
                LOGGER.log(Level.INFO, "[HA] HA is not enabled in this setup. Skipping configuration changes");
                return;
            }

            if (isPasswordUpdateNeeded()) {
                LOGGER.log(Level.INFO, "[HA] Going to update postgres replication password");
                updateHAReplPassword();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[HA] Error while updating replication password ", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns true only when database_params.conf has a repl.password entry whose decrypted value
     * equals DEFAULT_PAS. A missing entry yields false, and a missing file throws from the
     * FileReader.
     */
    private boolean isPasswordUpdateNeeded() throws IOException {
        File dbParamsFile = new File(SERVER_HOME + File.separator + "conf" + File.separator + "database_params.conf");
        Properties dpProps = new Properties();
        try (FileReader reader = new FileReader(dbParamsFile)) {
            dpProps.load(reader);
        }
        if (dpProps.containsKey("repl.password")) {
            String postgresReplPassword = CryptoUtil.decrypt(dpProps.getProperty("repl.password"));
            return postgresReplPassword.equals(DEFAULT_PAS);
        }
        return false;
    }

    private void updateHAReplPassword() throws Exception {
        File haFile = new File(SERVER_HOME+ File.separator + "conf" + File.separator + "ha.conf");
        File dbParamsFile = new File(SERVER_HOME+ File.separator + "conf" + File.separator + "database_params.conf");
        // The timestamp gives each run its own backup name. Whether this file exists later decides
        // whether the finally block restores anything.
        File dbParamsBackupFile = new File(SERVER_HOME+ File.separator + "conf" + File.separator + "database_params_habackup_" + System.currentTimeMillis() + ".conf");
        String replicationPassword = "";

        // Checked again here, so a direct call on a setup without database HA does nothing.
        if (HAHelper.isDataBaseHAEnabled()) {
            try {
                // The password is kept encrypted for the conf files and decrypted only to set it
                // on the database user. The database change therefore happens before any file is
                // touched.
                replicationPassword = CryptoUtil.encrypt(PersistenceUtil.generateRandomPassword());
                executeQueryAsSuperUser("ALTER USER postgresrepluser WITH PASSWORD '" + CryptoUtil.decrypt(replicationPassword) + "'");

                LOGGER.log(Level.INFO, "[HA] Going to update replication password in primary");
                updateReplicationPassword(dbParamsFile, replicationPassword);

                LOGGER.log(Level.INFO, "[HA] Backing up database_params.conf");
                // The backup is taken after the new encrypted password was written, so restoring
                // it later keeps the new value in the local file.
                Util.copyFile(dbParamsFile.getAbsolutePath(), dbParamsBackupFile.getAbsolutePath());

                LOGGER.log(Level.INFO, "[HA] Pulling DB Params Conf from peer server");
                Properties haProps = Util.readPropertiesFile(haFile.getAbsolutePath());
                HAConfig haConfig = new HAConfig();
                haConfig.initialize(haProps);
                // The handler class name comes from ha.conf and is loaded reflectively. Its
                // replicateFiles call is the step logged as pulling the peer's
                // database_params.conf.
                FileReplicationHandler replHandler = (FileReplicationHandler) Class.forName(haConfig.ReplicationHandler()).newInstance();
                List<String> files = new ArrayList<>();
                files.add("conf" + File.separator + "database_params.conf");
                replHandler.replicateFiles(haConfig, files, null);

                LOGGER.log(Level.INFO, "[HA] Applying changes over peer DB Params Conf");
                // Blanks every line matching the repl.password pattern in the pulled copy before
                // it is pushed, so the peer's conf ends up without the entry.
                removeReplicationPassword(dbParamsFile);

                LOGGER.log(Level.INFO, "[HA] Pushing new DB Params conf to peer server");
                HAUtil.pushFile(haConfig, Paths.get("conf", "database_params.conf").toString(), haProps);
                LOGGER.log(Level.INFO, "[HA] Push completed");

                LOGGER.log(Level.INFO, "[HA] Creating HA DB Info");
                // Copied into an effectively final local so the anonymous Properties initializer
                // below can capture it. The value stored is the encrypted password.
                String replPassword = replicationPassword;
                HAGeneralUtil.writePropertiesToFile(HAConstants.HA_DB_INFO_FILE, new Properties() {{
                    setProperty("databaseReplPassword", replPassword);
                }});
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                // Runs on success and failure alike. Once a backup exists, the local file is
                // restored from it; if every restore attempt fails, the encrypted repl.password
                // line is appended so the local conf still carries the new password. A failure
                // before the backup was made skips this.
                if (dbParamsBackupFile.exists()) {
                    LOGGER.log(Level.INFO, "[HA] Replacing peer DB Params conf with backup file");
                    boolean status = replaceDbParamsFile(dbParamsBackupFile, dbParamsFile, 5);

                    if (!status) {
                        LOGGER.log(Level.INFO, "[HA] Appending repl.password in parent DB Params");
                        Util.appendLinesToFile(dbParamsFile.getAbsolutePath(), "repl.password=" + replicationPassword);
                    }
                }
            }
        }
    }

    /**
     * Overwrites dbParamsFile with the backup's bytes, waits two seconds, then deletes the backup
     * and returns true. Any exception, including one from the delete, counts as a failed attempt,
     * and the whole copy is retried. Between attempts it waits 2000 ms times the attempt number:
     * with maxRetries 5 the pauses are 2, 4, 6 and 8 seconds, with none after the fifth failure.
     * An interrupt during a pause restores the interrupt flag and returns false at once.
     */
    private boolean replaceDbParamsFile(File dbParamsBackupFile, File dbParamsFile, int maxRetries) {
        int attempt = 1;
        while (attempt <= maxRetries) {
            try {
                Files.write(dbParamsFile.toPath(), Files.readAllBytes(dbParamsBackupFile.toPath()));
                Thread.sleep(2000);
                Util.deleteFile(dbParamsBackupFile.toString());
                return true;
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "DB params replace failed on attempt " + attempt + " of " + maxRetries, e);
                if (attempt < maxRetries) {
                    try {
                        Thread.sleep(2000 * attempt);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
                attempt++;
            }
        }
        return false;
    }

    private static void updateReplicationPassword(File propFile, String newPassword) {
        LOGGER.log(Level.INFO, "[HA] Updating replication password");
        // Each line matching the pattern becomes a single repl.password assignment carrying the
        // encrypted value.
        Util.findAndReplaceInFile(propFile.getAbsolutePath(), ".*repl.password.*","repl.password=" + newPassword);
    }

    private static void removeReplicationPassword(File propFile) {
        LOGGER.log(Level.INFO, "[HA] Removing replication password");
        Util.findAndReplaceInFile(propFile.getAbsolutePath(), ".*repl.password.*","");
    }

    /**
     * Connects with the url from database_params.conf as user DEFAULT_PAS. The password is the
     * PASSWORD column of the first DBCredentialsAudit row whose USERNAME equals that name. The
     * statement runs on its own JDBC connection, which try-with-resources closes, and SQL errors
     * are rethrown unchecked.
     */
    private static void executeQueryAsSuperUser(String sql) throws IOException, DataAccessException {
        Properties dbParamsConf = new Properties();
        try (FileReader reader = new FileReader(Paths.get(SERVER_HOME, "conf","database_params.conf").toString())) {
            dbParamsConf.load(reader);
        }
        String url = dbParamsConf.getProperty("url");

        String user = DEFAULT_PAS;
        String password = DataAccess.get(QueryConstructor.get("DBCredentialsAudit", new Criteria(Column.getColumn("DBCredentialsAudit", "USERNAME"), DEFAULT_PAS, 0),new String[]{"USERNAME", "PASSWORD"})).getFirstValue("DBCredentialsAudit", "PASSWORD").toString(); // No I18N

        try (Connection con = DriverManager.getConnection(url, user, password);
             Statement stmt = con.createStatement()) {
            stmt.execute(sql);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
