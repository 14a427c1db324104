/*
 * On database HA setups, brings ha.conf up to date and removes leftover first-startup lock files;
 * on Windows HA setups it also strips trailing separators from repl.remoteinstallationDir before
 * data migration. The local ha.conf is read once into Properties, edited in memory by
 * backfillReplHandler, exchangeHaConfWithPeer and refreshReplicationLists, and written back once
 * only if any of them reported a change. The peer's ha.conf goes through a pull, edit and push
 * cycle in a staging directory that is deleted afterwards. Failures are logged rather than thrown,
 * so neither public entry point stops the caller's migration sequence.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.zoho.db.onpremise.fileshare.OPNetworkSyncInfo;
import com.adventnet.zoho.db.onpremise.fileshare.SyncType;
import com.adventnet.zoho.db.onpremise.ha.HASetupUtil;
import com.adventnet.zoho.db.onpremise.ha.fileshare.HAFileTransfer;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.mickey.ha.HAHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMigrationHandler6450 {

    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler6450.class.getName());
    private static OPMigrationHandler6450 instance = null;
    /**
     * Every path here resolves against the process working directory, so the server must be
     * started from its installation home for these files to be found.
     */
    private static final String HOME = System.getProperty("user.dir");
    private static final String CSTORE_WAL_KEY = "op.coldb.cstore.wal.server.enabled";
    private static final String CURR_USERNAME_KEY = "curr.username";
    private static final String REPL_USERNAME_KEY = "repl.username";
    private static final String REPL_HANDLER_KEY = "repl.handler";
    private static final String OP_REPL_HANDLER = "com.adventnet.zoho.db.onpremise.ha.OPDefaultFileReplicationHandler";
    private static final String REMOTE_INSTALLATION_DIR_KEY = "repl.remoteinstallationDir";
    /**
     * The same relative path names the staged copy under the staging directory and the file
     * requested in each HA transfer.
     */
    private static final Path HA_CONF_RELATIVE_PATH = Paths.get("conf", "ha.conf");
    private static final String HA_CONF_STAGING_DIR = "ha_conf_username_staging";

    public static OPMigrationHandler6450 getInstance() {
        if (instance == null) {
            instance = new OPMigrationHandler6450();
        }
        return instance;
    }

    public void migrate() {
        LOGGER.info("6450 Migration Started");
        // migrateHASetup catches its own exceptions, so the completion message is logged even when
        // the HA steps failed.
        if (HAHelper.isDataBaseHAEnabled()) {
            migrateHASetup();
        }
        LOGGER.info("6450 Migration Completed");
    }

    public void preDataMigration() {
        // Runs only when database HA is enabled and the OS is Windows; any failure during the
        // repair is logged and the pre data migration carries on.
        if (!HAHelper.isDataBaseHAEnabled() || !OSCheckUtil.isWindows()) {
            return;
        }
        try {
            stripTrailingSeparatorsFromRemoteInstallationDir();
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "[HA] Exception while repairing " + REMOTE_INSTALLATION_DIR_KEY, exception);
        }
    }

    /**
     * Rewrites ha.conf only when the value actually changes; a missing file, missing key or blank
     * value leaves it untouched.
     */
    private void stripTrailingSeparatorsFromRemoteInstallationDir() throws IOException {
        Path haConfPath = Paths.get(HOME, "conf", "ha.conf");
        if (!Files.exists(haConfPath)) {
            LOGGER.log(Level.INFO, "[HA] ha.conf not found at {0}, skipping the remote installation dir repair", haConfPath);
            return;
        }
        Properties haProps = FileUtils.readPropertyFile(haConfPath.toFile());
        String configuredValue = haProps.getProperty(REMOTE_INSTALLATION_DIR_KEY);
        if (configuredValue == null || configuredValue.isBlank()) {
            LOGGER.log(Level.INFO, "[HA] {0} is not set, nothing to repair", REMOTE_INSTALLATION_DIR_KEY);
            return;
        }
        // Surrounding whitespace goes first so the loop sees the real last character, then every
        // trailing backslash or slash is removed, e.g. " D:\Server\\ " becomes "D:\Server".
        String repairedValue = configuredValue.strip();
        while (repairedValue.endsWith("\\") || repairedValue.endsWith("/")) {
            repairedValue = repairedValue.substring(0, repairedValue.length() - 1);
        }
        // Compared against the raw value, so a value that only had surrounding whitespace also
        // counts as repaired and is written back.
        if (repairedValue.equals(configuredValue)) {
            LOGGER.log(Level.FINE, "[HA] {0} carries no trailing separator, leaving it as is", REMOTE_INSTALLATION_DIR_KEY);
            return;
        }
        haProps.setProperty(REMOTE_INSTALLATION_DIR_KEY, repairedValue);
        FileUtils.writeToFile(haConfPath.toFile(), haProps, "");
        LOGGER.log(Level.INFO, "[HA] Repaired {0} :: [{1}] -> [{2}]", new Object[]{REMOTE_INSTALLATION_DIR_KEY, configuredValue, repairedValue});
    }

    /**
     * Both steps share one try, so an IOException while reading or writing ha.conf also skips the
     * lock cleanup.
     */
    private void migrateHASetup() {
        try {
            LOGGER.info("6450 HA migration started");
            backfillHaConf();
            cleanStaleFirstStartupLocks();
            LOGGER.info("6450 HA migration completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[HA] Exception while migrating the HA setup", e);
        }
    }

    private void backfillColdbProperties() throws IOException {
        Path coldbPropsPath = Paths.get(HOME, "ColDB", "conf", "coldb.properties");
        if (!Files.exists(coldbPropsPath)) {
            LOGGER.log(Level.INFO, "[HA] coldb.properties not found at {0}, skipping cstore WAL server backfill", coldbPropsPath);
            return;
        }
        Properties coldbProps = FileUtils.readPropertyFile(coldbPropsPath.toFile());
        if ("true".equalsIgnoreCase(coldbProps.getProperty(CSTORE_WAL_KEY))) {
            LOGGER.log(Level.FINE, "[HA] {0} already set, skipping coldb.properties backfill", CSTORE_WAL_KEY);
            return;
        }
        coldbProps.setProperty(CSTORE_WAL_KEY, "true");
        FileUtils.writeToFile(coldbPropsPath.toFile(), coldbProps, "");
        LOGGER.log(Level.INFO, "[HA] Backfilled {0}=true in coldb.properties", CSTORE_WAL_KEY);
    }

    private void createCstoreSyncLockIfMissing() throws IOException {
        Path lockPath = Paths.get(HOME, "bin", "ha_cstore_sync.lock");
        if (Files.exists(lockPath)) {
            LOGGER.log(Level.FINE, "[HA] ha_cstore_sync.lock already exists, skipping");
            return;
        }
        Files.createDirectories(lockPath.getParent());
        Files.createFile(lockPath);
        LOGGER.log(Level.INFO, "[HA] Created ha_cstore_sync.lock to trigger cstore sync on next startup");
    }

    /**
     * repl.username from this node is read during the peer exchange, and this node's curr.username
     * is set from the peer; the file is rewritten only if at least one of the three steps changed
     * something.
     */
    private void backfillHaConf() throws IOException {
        Path haConfPath = Paths.get(HOME, "conf", "ha.conf");
        if (!Files.exists(haConfPath)) {
            LOGGER.log(Level.INFO, "[HA] ha.conf not found at {0}, skipping its backfill", haConfPath);
            return;
        }
        Properties haProps = FileUtils.readPropertyFile(haConfPath.toFile());
        boolean replHandlerBackfilled = backfillReplHandler(haProps, "this node");
        boolean currUsernameBackfilled = exchangeHaConfWithPeer(haProps);
        boolean replListsRefreshed = refreshReplicationLists(haProps);
        if (!replHandlerBackfilled && !currUsernameBackfilled && !replListsRefreshed) {
            LOGGER.log(Level.FINE, "[HA] ha.conf needs no backfill");
            return;
        }
        FileUtils.writeToFile(haConfPath.toFile(), haProps, "");
    }

    /**
     * Map.of rejects null values, so a null list from HASetupUtil throws NullPointerException
     * here, before any property is touched.
     */
    private boolean refreshReplicationLists(Properties haProps) {
        Map<String, String> replLists = Map.of(
                "repl.mirrorlist", HASetupUtil.getMirrorFolderList(),
                "repl.filelist", HASetupUtil.getMirrorFilelist(),
                "repl.mirror.excludefile", HASetupUtil.getMirrorExcludeFileList(),
                "repl.mirror.excludedir", HASetupUtil.getMirrorExcludeFolderList()
        );
        boolean changed = false;
        for (Map.Entry<String, String> replList : replLists.entrySet()) {
            // A missing key gives null, which never equals the expected list, so absent entries
            // are added as well as stale ones replaced.
            if (replList.getValue().equals(haProps.getProperty(replList.getKey()))) {
                continue;
            }
            LOGGER.log(Level.INFO, "[HA] Refreshing {0} in ha.conf", replList.getKey());
            haProps.setProperty(replList.getKey(), replList.getValue());
            changed = true;
        }
        return changed;
    }

    /**
     * The node label is used only in the log messages; the return value tells the caller whether
     * the Properties need saving.
     */
    private boolean backfillReplHandler(Properties haProps, String node) {
        String configuredHandler = haProps.getProperty(REPL_HANDLER_KEY);
        if (OP_REPL_HANDLER.equals(configuredHandler)) {
            LOGGER.log(Level.FINE, "[HA] {0} already points to the product handler on {1}, skipping", new Object[]{REPL_HANDLER_KEY, node});
            return false;
        }
        haProps.setProperty(REPL_HANDLER_KEY, OP_REPL_HANDLER);
        LOGGER.log(Level.INFO, "[HA] Backfilled {0}={1} in the ha.conf of {2} ( previous value :: {3} )", new Object[]{REPL_HANDLER_KEY, OP_REPL_HANDLER, node, configuredHandler});
        return true;
    }

    /**
     * Corrects the peer node's ha.conf over the HA channel and derives this node's curr.username from it.
     *
     * <p>
     * Refreshes the replication lists, repl.handler and curr.username on the peer in a single pull-edit-push
     * and sets this node's curr.username to the peer's repl.username.
     */
    private boolean exchangeHaConfWithPeer(Properties localProps) {
        // The staging directory sits under HOME and is deleted in the finally block whatever the
        // outcome, so each run starts from a fresh pull.
        Path stagingDir = Paths.get(HOME, HA_CONF_STAGING_DIR);
        Path stagedHaConf = stagingDir.resolve(HA_CONF_RELATIVE_PATH);
        try {
            Files.createDirectories(stagedHaConf.getParent());
            HAFileTransfer stagingTransfer = HAFileTransfer.withPaths(stagingDir, null);

            stagingTransfer.transfer(OPNetworkSyncInfo.ofFile(HA_CONF_RELATIVE_PATH), SyncType.PULL);
            // If the pull leaves no file, neither node is changed, and the method reports no local
            // change.
            if (Files.notExists(stagedHaConf)) {
                LOGGER.log(Level.SEVERE, "[HA] The peer's ha.conf could not be pulled to {0}, leaving it as it is on the peer", stagedHaConf);
                return false;
            }

            Properties peerProps = FileUtils.readPropertyFile(stagedHaConf.toFile());
            boolean peerChanged = refreshReplicationLists(peerProps);
            // The non-short-circuit |= makes all three peer edits run even after an earlier one
            // reports a change; the file is pushed once, only if any changed.
            peerChanged |= backfillReplHandler(peerProps, "the peer");
            peerChanged |= applyCurrUsernameToPeer(peerProps, localProps.getProperty(REPL_USERNAME_KEY));
            if (peerChanged) {
                FileUtils.writeToFile(stagedHaConf.toFile(), peerProps, "");
                stagingTransfer.transfer(OPNetworkSyncInfo.ofFile(HA_CONF_RELATIVE_PATH), SyncType.PUSH);
                LOGGER.log(Level.INFO, "[HA] Pushed the corrected ha.conf back to the peer");
            }

            // The two nodes are cross-linked: the peer's curr.username becomes this node's
            // repl.username, and this node's curr.username becomes the peer's repl.username.
            String peerReplUsername = peerProps.getProperty(REPL_USERNAME_KEY);
            if (peerReplUsername == null || peerReplUsername.isBlank()) {
                LOGGER.log(Level.WARNING, "[HA] {0} missing in the peer's ha.conf, cannot set this node's {1}", new Object[]{REPL_USERNAME_KEY, CURR_USERNAME_KEY});
                return false;
            }
            if (peerReplUsername.equals(localProps.getProperty(CURR_USERNAME_KEY))) {
                LOGGER.log(Level.FINE, "[HA] {0} already correct on this node, skipping", CURR_USERNAME_KEY);
                return false;
            }
            localProps.setProperty(CURR_USERNAME_KEY, peerReplUsername);
            LOGGER.log(Level.INFO, "[HA] Set {0}={1} in this node's ha.conf", new Object[]{CURR_USERNAME_KEY, peerReplUsername});
            return true;
        } catch (Exception exception) {
            // Any transfer or file error is logged and reported as no local change, so
            // backfillHaConf still applies its other edits.
            LOGGER.log(Level.SEVERE, "[HA] Failed to exchange ha.conf with the peer", exception);
            return false;
        } finally {
            //to delete the local staged copy of the peer's ha.conf.
            try {
                if (Files.exists(stagingDir)) {
                    org.apache.commons.io.FileUtils.deleteDirectory(stagingDir.toFile());
                }
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "[HA] Failed to clean up the ha.conf staging directory :: {0}", stagingDir);
            }
        }
    }

    /**
     * A missing or blank local repl.username leaves the peer untouched, and an equal existing
     * value returns false so no needless push happens.
     */
    private boolean applyCurrUsernameToPeer(Properties peerProps, String localReplUsername) {
        if (localReplUsername == null || localReplUsername.isBlank()) {
            LOGGER.log(Level.WARNING, "[HA] {0} missing in this node's ha.conf, cannot set the peer's {1}", new Object[]{REPL_USERNAME_KEY, CURR_USERNAME_KEY});
            return false;
        }
        if (localReplUsername.equals(peerProps.getProperty(CURR_USERNAME_KEY))) {
            LOGGER.log(Level.FINE, "[HA] {0} already correct on the peer, nothing to push", CURR_USERNAME_KEY);
            return false;
        }
        peerProps.setProperty(CURR_USERNAME_KEY, localReplUsername);
        LOGGER.log(Level.INFO, "[HA] Staged {0}={1} for the peer's ha.conf", new Object[]{CURR_USERNAME_KEY, localReplUsername});
        return true;
    }

    private void cleanStaleFirstStartupLocks() {
        Path[] staleLocks = {
                Paths.get(HOME, "bin", "ha_primary_firststartup.lock"),
                Paths.get(HOME, "bin", "ha_standby_firststartup.lock")
        };
        // Each lock is deleted on its own, so failing to remove one still lets the other be
        // removed; an absent file is not an error.
        for (Path lock : staleLocks) {
            try {
                if (Files.deleteIfExists(lock)) {
                    LOGGER.log(Level.INFO, "[HA] Removed stale lock file :: {0}", lock);
                }
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "[HA] Failed to remove stale lock {0} :: {1}", new Object[]{lock, ex.getMessage()});
            }
        }
    }
}
