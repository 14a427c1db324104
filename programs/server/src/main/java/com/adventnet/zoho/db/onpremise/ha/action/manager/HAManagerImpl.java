/*
 * Runs the high-availability lifecycle from the primary node: it configures a standby, updates
 * replication credentials or the virtual IP, deletes the standby, and reports configuration
 * status. The HA type is read once at construction and selects the configure strategy that
 * configureStandby and stageVirtualHost rely on. configureStandby first validates locally, then
 * fetches the standby's details through HARequestDispatcher and prepares network shares. It then
 * asks the standby to set itself up, configures the primary, and finally writes the primary
 * startup lock file, which getHAConfigStatus reads back as a pending restart. updateHADetails only
 * runs once status is CONFIGURED, writing primary ha.conf directly and staging standby changes for
 * a single push.
 */
package com.adventnet.zoho.db.onpremise.ha.action.manager;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.onpremise.ha.HAError;
import com.adventnet.zoho.db.onpremise.ha.HAErrorCode;
import com.adventnet.zoho.db.onpremise.ha.OPHAContext;
import com.adventnet.zoho.db.onpremise.ha.OPHAResourceCleanupUtil;
import com.adventnet.zoho.db.onpremise.ha.action.HAConfigParams;
import com.adventnet.zoho.db.onpremise.ha.action.HAConstants;
import com.adventnet.zoho.db.onpremise.ha.action.HAServerDetails;
import com.adventnet.zoho.db.onpremise.ha.action.networkshare.NetworkShareManager;
import com.adventnet.zoho.db.onpremise.ha.action.networkshare.NetworkShareValidator;
import com.adventnet.zoho.db.onpremise.ha.client.HARequestDispatcher;
import com.adventnet.zoho.db.onpremise.server.util.BuildInfo;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.mickey.ha.HAHelper;
import com.zoho.mickey.ha.HAUtil;
import com.zoho.onprem.fw.cp.rdb.DBParams;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.util.IPUtils;
import com.zoho.onprem.fw.util.WrapperUtils;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Both fields are fixed at construction, so a change to zrop.ha.type in the properties only takes
 * effect in a newly built instance.
 */
class HAManagerImpl implements HAManager {

    private static final Logger LOGGER = Logger.getLogger(HAManagerImpl.class.getName());

    private final HAType haType;
    private final HAConfigureStrategy strategy;

    HAManagerImpl() {
        // A missing zrop.ha.type falls back to code 0; the strategy is derived from the same
        // HAType, so type and strategy can't disagree.
        final int type = OPHAHelper.getInstance().getOpHAProps().getInt("zrop.ha.type", 0);
        this.haType = HAType.fromTypeCode(type);
        this.strategy = HAConfigureStrategy.forModel(haType);
    }

    @Override
    public HAType getHAType() {
        return haType;
    }

    /**
     * Deletion is refused while the peer is up; otherwise markHANodesAsDeleted is given a callback
     * that removes the local Windows share. HAError is rethrown as is so specific codes such as
     * CANNOT_DELETE_STANDBY_RUNNING reach the caller, while any other exception is wrapped as
     * FAILED_TO_DELETE_STANDBY.
     */
    @Override
    public void deleteHAStandby() throws HAError {

        LOGGER.log(Level.INFO, "[HA] Delete standby requested");

        try {
            if (isPeerNodeRunningNow()) {
                LOGGER.log(Level.INFO, "[HA] Standby is running, deletion failed");
                throw HAErrorCode.CANNOT_DELETE_STANDBY_RUNNING.asHAError();
            }
            OPHAResourceCleanupUtil.markHANodesAsDeleted(() -> {
                LOGGER.log(Level.INFO, "[HA] Standby is down, proceeding with HA deletion");
                removeLocalNetworkShare();
            });
        } catch (HAError haError) {
            throw haError;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception while deleting standby, ERR :: ", exception);
            throw HAErrorCode.FAILED_TO_DELETE_STANDBY.asHAError(exception);
        }
    }

    /**
     * Only Windows has a share to remove; other platforms return at once. Every Throwable is
     * caught and logged, so a share failure never turns into a failed deletion.
     */
    private void removeLocalNetworkShare() {

        if (!OSCheckUtil.isWindows()) {
            return;
        }

        try {
            final String shareName = HAManager.defaultShareName();
            LOGGER.log(Level.INFO, "[HA] Removing the HA network share :: {0}", shareName);
            NetworkShareManager.forWindows(shareName).deleteShare();
        } catch (final Throwable throwable) {
            LOGGER.log(Level.SEVERE, "[HA] Could not remove the HA network share, the standby is deleted either way", throwable);
        }
    }

    /**
     * Non-DB HA types answer from the cached context flag. DB HA instead reads whether the
     * replication slot "me_slot" is active right now, logging the cached flag only for comparison.
     * If the live read fails, the deletion is refused with FAILED_TO_DELETE_STANDBY rather than
     * going ahead on an unknown status.
     */
    private boolean isPeerNodeRunningNow() throws HAError {

        if (!haType.isDBHA()) {
            return OPHAContext.getContext().isPeerNodeRunning();
        }

        try {
            final boolean peerNodeRunning = OPHAHelper.isReplicationSlotActive("me_slot");
            LOGGER.log(Level.INFO, "[HA] Live peer node status read for the deletion :: {0} ( cached :: {1} )",
                    new Object[] { peerNodeRunning, OPHAContext.getContext().isPeerNodeRunning() });
            return peerNodeRunning;
        } catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "[HA] Could not read the live peer node status, refusing the deletion", exception);
            throw HAErrorCode.FAILED_TO_DELETE_STANDBY.asHAError(exception);
        }
    }

    /**
     * Credentials are checked before anything is written. A standby block goes straight into
     * primary ha.conf, a primary block is staged for the standby, and a virtualIp writes primary
     * ha.conf, stages the standby and switches the action to shutdown. Returns true only on the
     * virtual IP path, where a primary restart is scheduled; otherwise it returns false even when
     * the standby was pushed a restart.
     */
    @Override
    public boolean updateHADetails(JSONObject payload) throws HAError {

        LOGGER.log(Level.INFO, "[HA] Updating HA details, payload keys :: {0}", payload.keySet());

        if (!getHAConfigStatus().equals(HAConfigurationStatus.CONFIGURED)) {
            throw HAErrorCode.HA_UPDATE_NOT_ALLOWED_WHEN_CONFIGURATION_PENDING.asHAError();
        }

        validateUpdatedCredentials(payload);

        // Restart is the default; a virtual IP change overrides it because the standby must stay
        // down until the primary comes back with the new address.
        HAUtil.ACTION action = HAUtil.ACTION.RESTART_HA;

        try {

            OPHAConfig.OPHAConfigUpdater standbyConfigUpdater = OPHAConfig.configUpdater();
            // Tracks whether anything was staged for the standby. A standby block alone never sets
            // it, since that block only touches the primary's ha.conf, so no push follows.
            boolean updated = false;

            if (payload.has("standby")) {
                updateStandbyDetails(payload.getJSONObject("standby"));
            }
            if (payload.has("primary")) {
                updated |= stagePrimaryReplDetails(payload.getJSONObject("primary"), standbyConfigUpdater);
            }
            // optString with a null default yields null when the key is absent or holds JSON null,
            // so only a real value triggers the virtual IP path.
            if (Objects.nonNull(payload.optString("virtualIp", null))) {
                stageVirtualHost(payload, standbyConfigUpdater);
                action = HAUtil.ACTION.SHUTDOWN_HA;
                updated = true;
            }

            // The push happens once, after all staging, so credential and virtual IP changes reach
            // the standby in one update with the strongest action chosen.
            if (updated) {
                if (action == HAUtil.ACTION.SHUTDOWN_HA) {
                    standbyConfigUpdater.updateStandbyAndShutdown();
                } else {
                    standbyConfigUpdater.updateStandbyAndRestart();
                }
                LOGGER.log(Level.INFO, "[HA] Pushed HA config to standby with action {0}", action);
            }

            // A virtual IP change needs the standby down before the primary restarts with the new address
            if (Objects.nonNull(payload.optString("virtualIp", null))) {
                // If the wait times out it throws and no restart is scheduled; the primary ha.conf
                // virtual IP written by stageVirtualHost stays in place.
                waitForStandbyShutdown();
                schedulePrimaryRestart();
                return true;
            }

        } catch (HAError haError) {
            throw haError;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "[HA] Failed to update HA details, ERR :: ", exception);
            throw HAErrorCode.UNEXPECTED_ERROR_OCCURRED.asHAError(exception);
        }

        LOGGER.log(Level.INFO, "[HA] HA details updated successfully, no standby restart required");
        return false;
    }

    /**
     * On Windows with credential-based replication, standby credentials are tested against the
     * peer IP and primary credentials against this node's own address, both over the default
     * share. Domain setups skip the check. On other platforms only a changed standby username is
     * tested, through ssh access to the peer's installation directory; the primary block and
     * passwords are not checked there.
     */
    private void validateUpdatedCredentials(JSONObject payload) throws HAError {

        final OPHAConfig haConfig = OPHAHelper.getInstance().getOPHAConfig();
        final JSONObject standbyJson = payload.optJSONObject("standby");
        final JSONObject primaryJson = payload.optJSONObject("primary");

        if (OSCheckUtil.isWindows()) {
            if (!haConfig.isReplUseCredentials()) {
                LOGGER.log(Level.INFO, "[HA] Domain setup carries no credentials to verify, skipping the check");
                return;
            }
            final String shareName = HAManager.defaultShareName();
            verifyCredentialsAgainst(standbyJson, haConfig.getPeerIP(), shareName, haConfig);
            verifyCredentialsAgainst(primaryJson, haConfig.ipaddr(), shareName, haConfig);
            return;
        }

        final String standbyUsername = standbyJson == null ? null : standbyJson.optString("username", null);
        if (standbyUsername != null && !standbyUsername.equals(haConfig.getReplUsername())) {
            LOGGER.log(Level.INFO, "[HA] Verifying ssh access to the standby as the updated user :: {0}", standbyUsername);
            NetworkShareValidator.verifyLinuxShare(haConfig.getPeerIP(), standbyUsername, Path.of(haConfig.getPeerInstallationDir()));
        }
    }

    /**
     * A missing username or password falls back to the configured value, so a payload of
     * {"password":"x"} is verified with the current replication username and the new password. The
     * true argument sits where setupWindowsNetworkShares passes configParams.useCredentials().
     */
    private void verifyCredentialsAgainst(JSONObject credentialsJson, String host, String shareName, OPHAConfig haConfig) throws HAError {

        if (credentialsJson == null) {
            return;
        }
        final String username = credentialsJson.optString("username", null);
        final String password = credentialsJson.optString("password", null);
        if (username == null && password == null) {
            return;
        }

        LOGGER.log(Level.INFO, "[HA] Verifying the updated credentials against :: {0}", host);
        NetworkShareValidator.verifyWindowsShare(host, shareName, true,
                username != null ? username : haConfig.getReplUsername(),
                password != null ? password : haConfig.getReplPassword());
    }

    /**
     * Only the fields given are changed, and ha.conf is reloaded right after the write. Later
     * reads through getOPHAConfig, such as in stageVirtualHost, therefore see the new values.
     */
    private void updateStandbyDetails(JSONObject secondaryJson) {

        LOGGER.log(Level.INFO, "[HA] Updating standby replication details on primary");

        final String username = secondaryJson.optString("username", null);
        final String password = secondaryJson.optString("password", null);

        if (Objects.isNull(username) && Objects.isNull(password)) {
            LOGGER.log(Level.INFO, "[HA] No replication credentials in standby block, skipping primary ha.conf update");
            return;
        }

        final OPHAConfig.OPHAConfigUpdater updater = OPHAConfig.configUpdater();
        if (Objects.nonNull(username)) {
            updater.replUser(username);
        }
        if (Objects.nonNull(password)) {
            updater.replPassword(password);
        }
        updater.updatePrimary();
        OPHAHelper.getInstance().reloadHAConf();

        LOGGER.log(Level.INFO, "[HA] Updated standby replication details in ha.conf");
    }

    /**
     * Nothing is written here; values only go into the standby updater, and true tells
     * updateHADetails there is something to push. The username goes in as a raw "repl.username"
     * entry, while the password uses replPassword.
     */
    private boolean stagePrimaryReplDetails(JSONObject primaryJson, OPHAConfig.OPHAConfigUpdater standbyUpdater) {

        final String username = primaryJson.optString("username", null);
        final String password = primaryJson.optString("password", null);

        if (Objects.isNull(username) && Objects.isNull(password)) {
            LOGGER.log(Level.INFO, "[HA] No primary replication credentials to push to standby");
            return false;
        }

        if (Objects.nonNull(username)) {
            standbyUpdater.putAll(Map.of("repl.username", username));
        }
        if (Objects.nonNull(password)) {
            standbyUpdater.replPassword(password);
        }

        LOGGER.log(Level.INFO, "[HA] Primary replication credentials staged for standby push");
        return true;
    }

    /**
     * NIC and subnet come from the primary block, or otherwise from the current config, and both
     * must resolve or INVALID_CONFIGURATION_ARGUMENTS is thrown. The strategy validates them
     * before any write. The primary ha.conf is then written and reloaded, and the standby updater
     * gets the virtual host. The standby interface is staged only if the standby block names
     * serverNIC; for example {"serverNIC":"eth1"} alone gives the standby the primary's subnet.
     */
    private void stageVirtualHost(JSONObject payload, OPHAConfig.OPHAConfigUpdater standbyUpdater) throws HAError {

        final String virtualHost = payload.optString("virtualIp", null);
        LOGGER.log(Level.INFO, "[HA] Staging virtual host update :: {0}", virtualHost);

        final OPHAConfig haConfig = OPHAHelper.getInstance().getOPHAConfig();
        final JSONObject primaryJson = payload.optJSONObject("primary");

        final String primaryNIC = resolveOrFallback(primaryJson, "serverNIC", haConfig.getVirtualHostInterface());
        final String primarySubnet = resolveOrFallback(primaryJson, "subnetMask", haConfig.getVirtualHostNetmask());

        if (Objects.isNull(primaryNIC) || Objects.isNull(primarySubnet)) {
            throw HAErrorCode.INVALID_CONFIGURATION_ARGUMENTS.asHAError();
        }

        strategy.validateVirtualHost(virtualHost, primaryNIC, primarySubnet);

        OPHAConfig.configUpdater()
                .updateVirtualHost(virtualHost)
                .updateVirtualHostInterface(primaryNIC)
                .updateSubnetMask(primarySubnet)
                .updatePrimary();
        OPHAHelper.getInstance().reloadHAConf();

        LOGGER.log(Level.INFO, "[HA] Virtual IP written to primary ha.conf");

        standbyUpdater.updateVirtualHost(virtualHost);

        final JSONObject standbyJson = payload.optJSONObject("standby");
        if (Objects.nonNull(standbyJson) && Objects.nonNull(standbyJson.optString("serverNIC", null))) {
            standbyUpdater
                    .updateVirtualHostInterface(standbyJson.getString("serverNIC"))
                    .updateSubnetMask(standbyJson.optString("subnetMask", primarySubnet));
        }
    }

    private String resolveOrFallback(JSONObject block, String key, String fallback) {

        final String value = Objects.isNull(block) ? null : block.optString(key, null);
        return Objects.nonNull(value) ? value : fallback;
    }

    /**
     * Polls the cached peer status, with defaults of 240 seconds and 3000 ms, so about 80 checks.
     * Multiplying by 1000L keeps the deadline in long arithmetic, so large timeouts can't overflow
     * int. Status is checked before each sleep only, so a standby that stops during the last sleep
     * still counts as a timeout.
     */
    private void waitForStandbyShutdown() throws HAError {

        final int timeoutSeconds = OPHAHelper.getInstance().getOpHAProps().getInt("zrop.ha.standby.shutdown.timeout.seconds", 240);
        final int pollIntervalMs = OPHAHelper.getInstance().getOpHAProps().getInt("zrop.ha.standby.shutdown.poll.interval.ms", 3000);
        final long deadline = System.currentTimeMillis() + (timeoutSeconds * 1000L);

        LOGGER.log(Level.INFO, "[HA] Waiting for standby to shut down (timeout {0}s)", timeoutSeconds);

        while (System.currentTimeMillis() < deadline) {
            if (!OPHAContext.getContext().isPeerNodeRunning()) {
                LOGGER.log(Level.INFO, "[HA] Standby has shut down");
                return;
            }
            CodeBlockExecutor.runAsUnchecked(() -> Thread.sleep(pollIntervalMs));
        }

        LOGGER.log(Level.SEVERE, "[HA] Timed out waiting for standby to shut down for virtual IP update");
        throw HAErrorCode.VIRTUAL_IP_PROCESSING_FAILED.asHAError();
    }

    /**
     * The 10-second delay lets updateHADetails return true to its caller before
     * WrapperUtils.restart takes the primary down.
     */
    private void schedulePrimaryRestart() {

        LOGGER.log(Level.INFO, "[HA] Scheduling primary restart to apply virtual IP");
        APIFactoryProvider.getZrInMemoryTaskExecutor().schedule(
                () -> WrapperUtils.restart("[HA] Restarting primary to apply virtual IP changes"),
                10L, TimeUnit.SECONDS);
    }

    /**
     * Any status other than NOT_CONFIGURED blocks this, including both pending states. App HA is
     * refused on a bundled database. fetchAndValidate runs before any side effect, and shares are
     * prepared next; the primary's own strategy runs only after the standby reports success, and
     * the lock file is written last.
     */
    @Override
    public void configureStandby(HAConfigParams configParams) throws HAError {

        LOGGER.log(Level.INFO, "[HA] Configuring HA standby — primary :: {0}, standby :: {1}",
            new Object[] { configParams.getPrimaryServerDetails().getIpAddress(),
                           configParams.getSecondaryServerDetails().getIpAddress() });

        if (isHAEnabled()) {
            throw HAErrorCode.HA_ALREADY_CONFIGURED.asHAError();
        }

        if (haType.isAppHA() && isBundledDB()) {
            throw HAErrorCode.APP_HA_REQUIRES_REMOTE_DB.asHAError();
        }

        final HAServerDetails standbyServerDetails = configParams.getSecondaryServerDetails();
        final JSONObject standbyDetails = fetchAndValidate(configParams);
        final String standbyServerHome = standbyDetails.getString("SERVER_HOME_PATH");
        final int standbyHttpPort = standbyDetails.getInt("HTTP_PORT");

        // Windows builds shares on both nodes and cross-checks them; Linux only confirms the
        // standby user can reach the standby's server home.
        if (OSCheckUtil.isWindows()) {
            setupWindowsNetworkShares(configParams);
        } else {
            LOGGER.log(Level.INFO, "[HA] Verifying standby network share ( linux )");
            NetworkShareValidator.verifyLinuxShare(standbyServerDetails.getIpAddress(), standbyServerDetails.getUserCredential().getUsername(), Path.of(standbyServerHome));
        }

        final ConfigContext primaryContext;
        // The DB HA context carries the standby's database port as well, taken from the same
        // fetched details.
        if (haType.isDBHA()) {
            final int peerDBPort = standbyDetails.getInt("PEER_DB_PORT");

            primaryContext = DBHAConfigContext.builder()
                    .configParams(configParams)
                    .peerServerHome(standbyServerHome)
                    .peerHttpPort(standbyHttpPort)
                    .haType(haType)
                    .isStandby(false)
                    .peerDBPort(peerDBPort)
                    .build();
        } else {
            primaryContext = ConfigContext.builder()
                    .configParams(configParams)
                    .peerServerHome(standbyServerHome)
                    .peerHttpPort(standbyHttpPort)
                    .haType(haType)
                    .isStandby(false)
                    .build();
        }

        // Sent to the standby: HA_TYPE always, the DB port for DB HA, the JDBC URL for App HA, and
        // either the share name on Windows or this node's server.dir on other platforms.
        final Map<String, String> params = new HashMap<>();
        params.put("HA_TYPE", haType.name());

        if (haType.isDBHA()) {
            params.put("PRIMARY_DB_PORT", String.valueOf(DBParams.getWithDefaultDS().getPort()));
        }
        if (haType.isAppHA()) {
            params.put("PRIMARY_DB_URL", DBParams.getWithDefaultDS().getURL());
        }
        if (OSCheckUtil.isWindows()) {
            params.put("SHARE_NAME", HAManager.defaultShareName());
        } else {
            params.put("REMOTE_INSTALL_PATH", System.getProperty("server.dir"));
        }

        try {
            if (haType.isDBHA()) {
                // Done inside the try so that a failure here still reverts the Windows shares.
                final Properties replCredentials = DBHAConfigureStrategy.ensureReplicationCredentials();
                params.put("REPL_USERNAME", replCredentials.getProperty("repl.username"));
                params.put("REPL_PASSWORD", replCredentials.getProperty("repl.password"));
            }
            LOGGER.log(Level.INFO, "[HA] Initiating HA setup on standby :: {0} via gRPC",
                    standbyServerDetails.getIpAddress());
            HARequestDispatcher.getInstance().setupHA(standbyServerDetails.getIpAddress(), configParams, standbyServerDetails.getHttpPort(), params);
            LOGGER.log(Level.INFO, "[HA] Standby setup successful");

            strategy.configure(primaryContext);

            final String message = "High Availability configuration is successful, restart the server to start in HA mode";
            ConsoleOut.println(message);
            LOGGER.info(message);

            // This file makes getHAConfigStatus report PRIMARY_RESTART_PENDING, which also makes
            // isHAEnabled true and blocks a second configureStandby.
            OPHAHelper.createFileIfNotExists(Path.of(HAConstants.PRIMARY_STARTUP_LOCK_FILE));
        } catch (Exception exception) {
            // By this point shares already exist on both nodes, so any failure inside the try
            // reverts them; failures during share setup are reverted inside
            // setupWindowsNetworkShares.
            if (OSCheckUtil.isWindows()) {
                LOGGER.log(Level.SEVERE, "[HA] Standby configuration failed after network share setup, reverting network shares on both nodes");
                cleanupWindowsNetworkShares(standbyServerDetails.getIpAddress());
            }
            // Keeps an HAError's own code; anything else becomes UNEXPECTED_ERROR_OCCURRED with
            // the cause attached.
            throw exception instanceof HAError haError ? haError
                    : HAErrorCode.UNEXPECTED_ERROR_OCCURRED.asHAError(exception);
        }
    }

    protected JSONObject fetchAndValidate(HAConfigParams configParams) throws HAError {
        HAServerDetails secondaryServerDetails = configParams.getSecondaryServerDetails();

        HAServerDetails primaryServerDetails = configParams.getPrimaryServerDetails();
        LOGGER.log(Level.INFO, "[HA] Validating configuration — primary :: {0}, standby :: {1}",
                new Object[] { primaryServerDetails.getIpAddress(), secondaryServerDetails.getIpAddress() });

        if (!IPUtils.isIPInNetworkInterface(primaryServerDetails.getIpAddress())) {
            LOGGER.log(Level.SEVERE, "[HA] Primary IP {0} is not bound to any local network interface",
                    primaryServerDetails.getIpAddress());
            throw HAErrorCode.INVALID_IP.asHAError(primaryServerDetails.getIpAddress());
        }

        if (primaryServerDetails.getIpAddress().trim()
                .equalsIgnoreCase(secondaryServerDetails.getIpAddress().trim())) {
            LOGGER.log(Level.SEVERE, "[HA] Standby IP {0} is the same as the primary IP, HA requires two distinct servers",
                    secondaryServerDetails.getIpAddress());
            throw HAErrorCode.PRIMARY_AND_STANDBY_IP_CANNOT_BE_SAME.asHAError(primaryServerDetails.getIpAddress());
        }

        LOGGER.log(Level.INFO, "[HA] Fetching standby server details from :: {0}",
                secondaryServerDetails.getIpAddress());

        JSONObject response = HARequestDispatcher.getInstance().getStandbyDetails(
                secondaryServerDetails.getIpAddress(), secondaryServerDetails.getHttpPort());

        if (response.getInt("BUILD_VERSION") != BuildInfo.getInstance().getBuildNumber()) {
            LOGGER.log(Level.SEVERE, "[HA] Build version mismatch — standby :: {0}, primary :: {1}",
                    new Object[] { response.getInt("BUILD_VERSION"), BuildInfo.getInstance().getBuildNumber() });
            throw HAErrorCode.STANDBY_BUILD_VERSION_MISMATCH.asHAError();
        }

        LOGGER.log(Level.INFO, "[HA] Standby validation passed — build version :: {0}",
                response.getInt("BUILD_VERSION"));

        if (OSCheckUtil.isLinux() && response.optString("SERVER_HOME_PATH", null) == null) {
            throw new RuntimeException("Standby server home cannot be empty for linux HA configuration");
        }

        return response;
    }

    @Override
    public boolean isHAEnabled() {
        // True for every status except NOT_CONFIGURED, so the two pending states count as enabled.
        return !getHAConfigStatus().equals(HAConfigurationStatus.NOT_CONFIGURED);
    }

    /**
     * The primary lock file is checked first and wins over the HAHelper flags. With both flags off
     * the status is NOT_CONFIGURED; with a flag on, the standby lock file gives
     * STANDBY_STARTUP_PENDING, and otherwise CONFIGURED.
     */
    @Override
    public HAConfigurationStatus getHAConfigStatus() {

        if (Files.exists(Path.of(HAConstants.PRIMARY_STARTUP_LOCK_FILE))) {
            return HAConfigurationStatus.PRIMARY_RESTART_PENDING;
        } else if (!HAHelper.isDataBaseHAEnabled() && !HAHelper.isHAEnabled()) {
            return HAConfigurationStatus.NOT_CONFIGURED;
        } else if (Files.exists(Path.of(HAConstants.STANDBY_STARTUP_LOCK_FILE))) {
            return HAConfigurationStatus.STANDBY_STARTUP_PENDING;
        }
        return HAConfigurationStatus.CONFIGURED;
    }

    /**
     * Any non-zero value from the supplier throws the given exception unchanged; exceptions from
     * the supplier itself propagate as they are.
     */
    public void throwIfExitCodeFails(ThrowableSupplier<Integer> process, Exception ex) throws Exception {
        int run = process.get();
        if (run != 0) {
            throw ex;
        }
    }

    private boolean isBundledDB() {
        // parseBoolean gives false for null or any text other than "true" in any case, so a
        // missing setting counts as a remote database.
        return Boolean.parseBoolean(PersistenceInitializer.getConfigurationValue("StartDBServer"));
    }

    /**
     * The local share is created first; then the standby is asked to validate it and create its
     * own share, and finally the primary checks the standby's share. A failure at either of the
     * last two steps reverts both shares and rethrows with its own error code, so the caller can
     * tell which side failed.
     */
    private void setupWindowsNetworkShares(HAConfigParams configParams) throws HAError {

        final String primaryIP = configParams.getPrimaryServerDetails().getIpAddress();
        final HAServerDetails standbyServerDetails = configParams.getSecondaryServerDetails();
        final String standbyIP = standbyServerDetails.getIpAddress();

        LOGGER.log(Level.INFO, "[HA] Creating primary network share :: {0}", HAManager.defaultShareName());
        final NetworkShareManager localShare = NetworkShareManager.forWindows(HAManager.defaultShareName());
        localShare.createShare();

        try {
            LOGGER.log(Level.INFO, "[HA] Requesting standby {0} to validate primary share and create its own", standbyIP);
            HARequestDispatcher.getInstance().setupStandbyNetworkShare(standbyIP, configParams, primaryIP, HAManager.defaultShareName());
        } catch (final HAError haError) {
            LOGGER.log(Level.SEVERE, "[HA] Standby network share setup failed, reverting network shares on both nodes");
            cleanupWindowsNetworkShares(standbyIP);
            throw HAErrorCode.NETWORK_SHARE_CREATION_FAILED.asHAError(haError);
        }

        try {
            LOGGER.log(Level.INFO, "[HA] Verifying standby network share from primary :: {0}", standbyIP);
            NetworkShareValidator.verifyWindowsShare(standbyIP, HAManager.defaultShareName(), configParams.useCredentials(),
                    standbyServerDetails.getUserCredential().getUsername(),
                    standbyServerDetails.getUserCredential().getPassword());
        } catch (final HAError haError) {
            LOGGER.log(Level.SEVERE, "[HA] Standby network share not accessible from primary, reverting both shares");
            cleanupWindowsNetworkShares(standbyIP);
            throw HAErrorCode.STANDBY_NETWORK_SHARE_CREATION_FAILED.asHAError(haError);
        }

        LOGGER.log(Level.INFO, "[HA] Windows network share handshake completed — both shares created and validated");
    }

    /**
     * The standby share is removed first, and errors there are swallowed. Local deletion is not
     * wrapped, so an exception from it reaches the caller.
     */
    private void cleanupWindowsNetworkShares(String standbyIp) {
        cleanupStandbyShareQuietly(standbyIp);
        NetworkShareManager.forWindows(HAManager.defaultShareName()).deleteShare();
    }

    /**
     * Failure is only logged at WARNING with the message, since the standby may be unreachable at
     * this point and local cleanup should still run.
     */
    private void cleanupStandbyShareQuietly(String standbyIp) {
        try {
            HARequestDispatcher.getInstance().cleanupStandbyNetworkShare(standbyIp, HAManager.defaultShareName());
        } catch (final Exception exception) {
            LOGGER.log(Level.WARNING, "[HA] Best-effort standby share cleanup failed :: {0}", exception.getMessage());
        }
    }
}
