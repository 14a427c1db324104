/*
 * Sets up and removes database HA on a PostgreSQL-backed server. Configuring writes a config
 * fragment holding the listen addresses and copies the archive and restore scripts into the data
 * directory. It then splits by role: a primary makes sure dbparams holds replication credentials
 * and opens pg_hba.conf to the peer and any virtual host, while a standby stores the credentials
 * received from the primary. pg_hba.conf and dbparams are changed after taking .bak copies, so a
 * failure can be rolled back, and cleanup removes the fragment and, on a primary, restores
 * pg_hba.conf from a leftover backup. Public static helpers let other code reset the replication
 * password or switch the cstore WAL server off.
 */
package com.adventnet.zoho.db.onpremise.ha.action.manager;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.PostgresConfUtil;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.zoho.db.onpremise.ha.HAError;
import com.adventnet.zoho.db.onpremise.ha.action.HAConstants;
import com.zoho.framework.utils.FileUtils;
import com.zoho.onprem.fw.cp.rdb.DBParams;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.factory.InstanceFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SystemUtils;

public class DBHAConfigureStrategy extends AbstractHAConfigureStrategy {
    private static final Logger LOGGER = Logger.getLogger(DBHAConfigureStrategy.class.getName());

    /**
     * The keys in the dbparams file which hold the replication credentials.
     */
    static final String REPL_USERNAME_KEY = "repl.username";
    static final String REPL_PASSWORD_KEY = "repl.password";

    /**
     * Single replication role name: written as repl.username when credentials are generated, given
     * a replication entry in pg_hba.conf, and the target of the password reset.
     */
    private static final String REPL_ROLE = "postgresrepluser";
    /**
     * Superuser login for the password reset connection, and the USERNAME value used to look up
     * its stored password.
     */
    private static final String POSTGRES = "postgres";

    @Override
    public HAType getHAType() {
        return HAType.DB_HA;
    }

    @Override
    protected String getModuleProcessorClassName() {
        return "com.adventnet.zoho.db.onpremise.ha.mickeytemp.OPDatabaseHAImpl";
    }

    @Override
    protected void addModelSpecificConfigEntries(OPHAConfig.OPHAConfigUpdater updater, ConfigContext ctx) {
        // The cast requires callers to pass a DBHAConfigContext; a plain ConfigContext fails with
        // ClassCastException.
        final DBHAConfigContext dbCtx = (DBHAConfigContext) ctx;
        updater.peerDBPort(dbCtx.getPeerDBPort());
    }

    @Override
    protected void doModelSpecificFileChanges(ConfigContext ctx) {
        final DBHAConfigContext dbCtx = (DBHAConfigContext) ctx;
        // The fragment and scripts are set up for both roles first; then the primary produces
        // credentials and widens pg_hba.conf, while the standby only stores the credentials it was
        // given. Any failure leaves as a RuntimeException.
        try {
            createPostgresExtConf(dbCtx);
            movePostgresBinFiles();

            if (!dbCtx.isStandby()) {
                // The returned credentials are ignored here; the call only makes sure dbparams
                // holds them.
                ensureReplicationCredentials();
                backupAndUpdatePGHbaConf(dbCtx);
            } else {
                applyReplicationCredentials(dbCtx);
            }
            // Reached only when every earlier step succeeded, so the pg_hba.conf backup is
            // dropped; if a step threw, the backup stays for cleanup to restore. On a standby no
            // backup was made and this does nothing.
            Files.deleteIfExists(Path.of(OPHAHelper.getServerHome(), "pgsql", "data", "pg_hba.conf.bak"));
        } catch (final Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    @Override
    protected void cleanupModelSpecificChanges(ConfigContext ctx) throws HAError {
        try {
            // deleteIfExists keeps this harmless when configure never wrote the fragment; failures
            // surface as RuntimeException although HAError is declared.
            Files.deleteIfExists(Path.of(OPHAHelper.getServerHome(), "pgsql", "ext_conf", "03ha_ext.conf"));
            // Only a primary backs up pg_hba.conf, so only a primary restores it.
            if (!ctx.isStandby()) restorePGHbaConfBackup();
        } catch (final Exception exception) {
            throw new RuntimeException("Failed to cleanup DB HA specific changes", exception);
        }
    }

    private void enableCstoreWalServer() throws IOException {
        final File coldbProps = new File(HAConstants.COLDB_PROPERTIES_FILE);
        if (!coldbProps.exists()) {
            LOGGER.log(Level.WARNING, "[HA] ColDB properties file not found, skipping cstore WAL server enable :: {0}",
                    coldbProps.getAbsolutePath());
            return;
        }
        final Properties properties = FileUtils.readPropertyFile(coldbProps);
        properties.setProperty("op.coldb.cstore.wal.server.enabled", "true");
        FileUtils.writeToFile(coldbProps, properties, "");
        LOGGER.log(Level.INFO, "[HA] Set {0}=true in ColDB properties", "op.coldb.cstore.wal.server.enabled");
    }

    /**
     * The WAL server flag is set to false first, then the resync lock file is created; the lock
     * file is created even when the properties file is missing, since the disable step just
     * returns then.
     */
    public static void revertCstoreWalServerChanges() throws IOException {
        disableCstoreWalServer();
        createCstoreResyncLockFile();
    }

    private static void disableCstoreWalServer() throws IOException {
        final File coldbProps = new File(HAConstants.COLDB_PROPERTIES_FILE);
        if (!coldbProps.exists()) {
            LOGGER.log(Level.WARNING, "[HA] ColDB properties file not found, skipping cstore WAL server disable :: {0}",
                    coldbProps.getAbsolutePath());
            return;
        }
        // The whole file is read, one key changed and everything rewritten, so the other keys are
        // kept.
        final Properties properties = FileUtils.readPropertyFile(coldbProps);
        properties.setProperty("op.coldb.cstore.wal.server.enabled", "false");
        FileUtils.writeToFile(coldbProps, properties, "");
        LOGGER.log(Level.INFO, "[HA] Set {0}=false in ColDB properties", "op.coldb.cstore.wal.server.enabled");
    }

    private void createCstoreSyncLockFile() {
        OPHAHelper.createFileIfNotExists(Path.of(HAConstants.HA_CSTORE_RESYNC_LOCK));
        LOGGER.log(Level.INFO, "[HA] Created cstore sync lock file :: {0}", HAConstants.HA_CSTORE_RESYNC_LOCK);
    }

    private static void createCstoreResyncLockFile() {
        OPHAHelper.createFileIfNotExists(Path.of(HAConstants.HA_CSTORE_RESYNC_LOCK));
        LOGGER.log(Level.INFO, "[HA] Created cstore resync lock file :: {0}", HAConstants.HA_CSTORE_RESYNC_LOCK);
    }

    /**
     * Makes sure that the local dbparams holds replication credentials, generating
     * and storing new ones when they are missing.
     *
     * @return the replication credentials now in use.
     */
    static Properties ensureReplicationCredentials() throws Exception {
        final Path dbParamsPath = Path.of(PersistenceInitializer.getDBParamsFilePath());
        final Properties dbParams = FileUtils.readPropertyFile(dbParamsPath.toFile());
        final String replUsername = dbParams.getProperty(REPL_USERNAME_KEY);
        final String replPassword = dbParams.getProperty(REPL_PASSWORD_KEY);

        // Existing credentials are kept only when both keys are present; if just one exists, both
        // are replaced and the username becomes postgresrepluser whatever it was.
        if (replUsername != null && replPassword != null) {
            LOGGER.log(Level.INFO, "[HA] Retaining the existing replication credentials of {0}", replUsername);
            return replicationCredentials(replUsername, replPassword);
        }

        final String generatedPassword = PersistenceUtil.generateRandomPassword();
        // Only an existing login role has its password changed to match; when the role is absent
        // nothing is created here and only dbparams is written.
        if (isReplicationRolePresent()) {
            // The role exists but its credentials are missing, so its password is reset.
            LOGGER.log(Level.WARNING,
                    "[HA] Replication role {0} exists while its credentials are missing in {1}, resetting its password",
                    new Object[] {REPL_ROLE, dbParamsPath});
            resetReplicationRolePassword(generatedPassword);
        }

        // The write goes through updatePropertiesWithRevert, so a failed write puts dbparams back
        // to what it held.
        updatePropertiesWithRevert(dbParamsPath,
                Map.of(REPL_USERNAME_KEY, REPL_ROLE, REPL_PASSWORD_KEY, generatedPassword));
        LOGGER.log(Level.INFO, "[HA] Replication credentials generated for {0}", REPL_ROLE);
        return replicationCredentials(REPL_ROLE, generatedPassword);
    }

    /**
     * Sets the replication role's password as the {@code postgres} user.
     *
     * <p>The {@code ALTER ROLE} statement is built by PostgreSQL's {@code format} with the
     * {@code %I} and {@code %L} specifiers, so the role name and the password are quoted
     * properly before the statement is executed.
     */
    public static void resetReplicationRolePassword(String newPassword) throws Exception {
        // Connects directly through DriverManager as the superuser, with the default datasource
        // URL and the stored postgres password, instead of using the RelationalAPI connection that
        // isReplicationRolePresent uses.
        try (final Connection connection = DriverManager.getConnection(DBParams.getWithDefaultDS().getURL(),
                POSTGRES, getSuperuserPassword())) {
            final String alterRoleQuery;

            // PostgreSQL takes no bind parameters in ALTER ROLE, so the server first builds the
            // statement text from the bound values, and that text is then run as plain SQL.
            try (final PreparedStatement quoteStatement = connection
                    .prepareStatement("SELECT format( 'ALTER ROLE %I WITH PASSWORD %L', ?, ? )")) {
                quoteStatement.setString(1, REPL_ROLE);
                quoteStatement.setString(2, newPassword);

                try (final ResultSet resultSet = quoteStatement.executeQuery()) {
                    // format returns one row; an empty result stops the reset with
                    // IllegalStateException.
                    if (!resultSet.next()) {
                        throw new IllegalStateException(
                                "Could not build the password reset statement of " + REPL_ROLE);
                    }
                    alterRoleQuery = resultSet.getString(1);
                }
            }

            try (final Statement alterStatement = connection.createStatement()) {
                alterStatement.execute(alterRoleQuery);
            }
        }
        LOGGER.log(Level.INFO, "[HA] Password of the replication role {0} reset in postgres", REPL_ROLE);
    }

    private static String getSuperuserPassword() throws Exception {
        // Reads the PASSWORD column of the DBCredentialsAudit row whose USERNAME is postgres and
        // returns the first value as text.
        return DataAccess.get(QueryConstructor.get("DBCredentialsAudit",
                new Criteria(Column.getColumn("DBCredentialsAudit", "USERNAME"), POSTGRES, 0),
                new String[] {"USERNAME", "PASSWORD"})).getFirstValue("DBCredentialsAudit", "PASSWORD").toString();
    }

    private void applyReplicationCredentials(DBHAConfigContext ctx) {
        // If either credential is missing, nothing is written; the standby keeps its current
        // dbparams and only a warning is logged.
        if (ctx.getReplUsername() == null || ctx.getReplPassword() == null) {
            LOGGER.log(Level.WARNING,
                    "[HA] Replication credentials were not received from the primary, "
                            + "the standby's first startup will not be able to stream");
            return;
        }
        // Stores the primary's username and password under the same keys in this node's dbparams,
        // with backup and revert.
        updatePropertiesWithRevert(Path.of(PersistenceInitializer.getDBParamsFilePath()),
                Map.of(REPL_USERNAME_KEY, ctx.getReplUsername(), REPL_PASSWORD_KEY, ctx.getReplPassword()));
        LOGGER.log(Level.INFO, "[HA] Replication credentials of the primary applied to this standby");
    }

    /**
     * Checks whether the replication role exists as a login role in the local database.
     */
    private static boolean isReplicationRolePresent() throws SQLException {
        final DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
        // The PostgreSQL-specific adapter is needed for isRole; the pooled connection from
        // RelationalAPI is closed by the try block.
        final PostgresDBAdapter pgAdapter = (PostgresDBAdapter) InstanceFactory.typecastAndGet(PostgresDBAdapter.class,
                dbAdapter);
        try (final Connection connection = RelationalAPI.getInstance().getConnection()) {
            return pgAdapter.isRole(connection, "rolcanlogin", REPL_ROLE);
        }
    }

    private static Properties replicationCredentials(String username, String password) {
        final Properties credentials = new Properties();
        credentials.setProperty(REPL_USERNAME_KEY, username);
        credentials.setProperty(REPL_PASSWORD_KEY, password);
        return credentials;
    }

    /**
     * Properties.store writes the settings as key=value lines after a comment header, which
     * becomes pgsql/ext_conf/03ha_ext.conf.
     */
    private void createPostgresExtConf(DBHAConfigContext ctx) {
        final Properties properties = new Properties();

        properties.put("wal_keep_size", "60");

        properties.put("listen_addresses", "'localhost," + ctx.getCurrentServerDetails().getIpAddress() + "'");

        final Path haExtConf = Path.of(OPHAHelper.getServerHome(), "pgsql", "ext_conf", "03ha_ext.conf");
        // CREATE_NEW makes the write fail if the file already exists; on any failure the path is
        // deleted before the error is rethrown inside a RuntimeException.
        try (final BufferedWriter writer = Files.newBufferedWriter(haExtConf, StandardOpenOption.CREATE_NEW)) {
            properties.store(writer, "");
        } catch (final Exception exception) {
            CodeBlockExecutor.runAsUnchecked(() -> Files.deleteIfExists(haExtConf));
            throw new RuntimeException(exception);
        }
    }

    /**
     * Picks the script extension by OS: .bat on Windows, .sh on Linux and none elsewhere, so on
     * Linux the first copy takes bin/archive.sh.
     */
    private void movePostgresBinFiles() {
        try {
            final String fileExtension;
            if (SystemUtils.IS_OS_WINDOWS) {
                fileExtension = ".bat";
            } else if (SystemUtils.IS_OS_LINUX) {
                fileExtension = ".sh";
            } else {
                fileExtension = "";
            }
            // HAConstants is written out in full because the imported HAConstants is a different
            // class. The archive script comes from the PostgreSQL tools path and the other two
            // from the HA tools path; commons-io copyFile replaces an existing target.
            org.apache.commons.io.FileUtils.copyFile(Paths.get(com.adventnet.zoho.db.onpremise.ha.HAConstants.POSTGRES_TOOLS_PATH,
                    "bin", "archive" + fileExtension).toFile(),
                    Paths.get(OPHAHelper.getServerHome(), "pgsql", "data", "archive" + fileExtension).toFile());
            org.apache.commons.io.FileUtils.copyFile(Paths.get(com.adventnet.zoho.db.onpremise.ha.HAConstants.HA_TOOLS_PATH,
                    "bin", "ha_archive_cleanup" + fileExtension).toFile(),
                    Paths.get(OPHAHelper.getServerHome(), "pgsql", "data", "ha_archive_cleanup" + fileExtension).toFile());
            org.apache.commons.io.FileUtils.copyFile(Paths.get(com.adventnet.zoho.db.onpremise.ha.HAConstants.HA_TOOLS_PATH,
                    "bin", "ha_restore" + fileExtension).toFile(),
                    Paths.get(OPHAHelper.getServerHome(), "pgsql", "data", "ha_restore" + fileExtension).toFile());
        } catch (final Exception ex) {
            // The thrown RuntimeException has no cause attached; the original error shows only as
            // the logged message.
            LOGGER.log(Level.SEVERE, "[HA] I/O Exception while copying PostgreSQL tool files :: {0}", new Object[] {ex.getMessage()});
            throw new RuntimeException("Error occurred when copying PostgreSQL HA files");
        }
    }

    private void backupAndUpdatePGHbaConf(DBHAConfigContext ctx) {
        try {
            final Path pgHbaConfPath = Path.of(OPHAHelper.getServerHome(), "pgsql", "data", "pg_hba.conf");
            // Files.copy without options refuses an existing target, so a pg_hba.conf.bak left
            // from an earlier run makes this step fail before pg_hba.conf is touched.
            Files.copy(pgHbaConfPath, pgHbaConfPath.resolveSibling("pg_hba.conf.bak"));
            addIPinHBAConf(ctx.getPeerServerDetails().getIpAddress());
            // The virtual IP gets the same entries as the peer when one is configured; the call is
            // wrapped because an ifPresent lambda cannot throw the checked exception of
            // addIPinHBAConf.
            ctx.getConfigParams()
                    .getVirtualHostOpt()
                    .ifPresent(virtualIp -> CodeBlockExecutor.runAsUnchecked(() -> addIPinHBAConf(virtualIp)));
        } catch (final Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    private void restorePGHbaConfBackup() {
        try {
            final Path pgHbaConf = Path.of(OPHAHelper.getServerHome(), "pgsql", "data", "pg_hba.conf");
            final Path pgHbaConfBak = pgHbaConf.resolveSibling("pg_hba.conf.bak");
            // Without a backup nothing changes; with one, the current file is replaced by the
            // backup, which is then removed, so a second call finds no backup and does nothing.
            if (Files.exists(pgHbaConfBak)) {
                Files.deleteIfExists(pgHbaConf);
                Files.copy(pgHbaConfBak, pgHbaConf);
                Files.deleteIfExists(pgHbaConfBak);
            }
        } catch (final Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    private void addIPinHBAConf(final String ip) throws Exception {
        // Checks whether the ip is a hostname or not
        final boolean isHostName = ip.matches(".*[a-zA-Z]+.*");
        LOGGER.fine("isHostName :: " + isHostName);
        // Two entries use the default auth mode: the first lets all users reach all databases from
        // that host, the second allows replication connections for the replication role.
        PostgresConfUtil.grantAccessForHost(ip + (isHostName ? "" : "/32"), "all", "all",
                PostgresConfUtil.getDefaultAuthMode(), "host", false);
        PostgresConfUtil.grantAccessForHost(ip + (isHostName ? "" : "/32"), "replication", REPL_ROLE,
                PostgresConfUtil.getDefaultAuthMode(), "host", true);
    }

    /**
     * For dbparams the backup is dbparams.bak beside it; it is taken before the try, and because
     * Files.copy refuses an existing target, a leftover .bak makes that copy fail.
     */
    private static void updatePropertiesWithRevert(Path filePath, Map<String, String> valuesToUpdate) {
        final Path backupFilePath = filePath.resolveSibling(filePath.getFileName().toString() + ".bak");
        CodeBlockExecutor.runAsUnchecked(() -> Files.copy(filePath, backupFilePath));
        try {
            final Properties properties = FileUtils.readPropertyFile(filePath.toFile());
            // putAll overwrites matching keys and adds missing ones; all other properties are
            // written back unchanged.
            properties.putAll(valuesToUpdate);
            FileUtils.writeToFile(filePath.toFile(), properties, "");
            Files.deleteIfExists(backupFilePath);
        } catch (final Exception exception) {
            // With no backup there is nothing to restore, so the error is only rethrown; otherwise
            // the original file is put back and the backup removed before rethrowing.
            if (!Files.exists(backupFilePath)) throw new RuntimeException(exception);
            CodeBlockExecutor.runAsUnchecked(() -> {
                Files.deleteIfExists(filePath);
                Files.copy(backupFilePath, filePath);
                Files.deleteIfExists(backupFilePath);
            });
            throw new RuntimeException(exception);
        }
    }
}
