package com.adventnet.zoho.db.onpremise.ha;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.zoho.db.onpremise.ha.action.manager.HAManager;
import com.adventnet.zoho.db.onpremise.ha.action.manager.OPHAConfig;
import com.adventnet.zoho.db.onpremise.ha.action.manager.OPHAHelper;
import com.adventnet.zoho.db.onpremise.ha.client.HARequestDispatcher;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ha.HAHelper;
import com.zoho.mickey.ha.db.postgres.HAPostgresDBInitializer;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.util.WrapperUtils;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Generated;

public class OPHAPostgresDBInitializer extends HAPostgresDBInitializer {

    @Generated
    private static final Logger LOGGER = Logger.getLogger(OPHAPostgresDBInitializer.class.getName());
    private static final Boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("windows");
    private static final String HA_CONF_PATH = System.getProperty("server.dir") + File.separator + "conf" + File.separator + "ha.conf";
    public static final Path HA_CONF_UPDATER_RELATIVE_PATH = Path.of("bin", "ha_conf_updater.conf");
    public static final String HA_CONF_UPDATER = Path.of(OPHAHelper.getServerHome()).resolve(HA_CONF_UPDATER_RELATIVE_PATH).toString();

    @Override
    public boolean preDBServerStartUp() throws IOException {
        if (!HAHelper.isDataBaseHAEnabled() && !HAHelper.isHAEnabled()) {
            return super.preDBServerStartUp();
        }

        // apply the peer ports pushed by the peer into ha.conf, if any
        applyPeerPortsIfPushed();

        // stops a standby started before the primary restarted or after HA was removed on the primary
        verifyPrimaryRestarted();

        return super.preDBServerStartUp();
    }

    private void applyPeerPortsIfPushed() throws IOException {
        final Path portUpdaterPath = Path.of(HA_CONF_UPDATER);
        if (Files.notExists(portUpdaterPath)) {
            return;
        }
        LOGGER.log(Level.INFO, "[HA] Going to update ha.conf with new peer ports");
        final Properties updatedPorts = FileUtils.readPropertyFile(portUpdaterPath.toFile());
        String peerHttpPort = updatedPorts.getProperty("http.poll.connectorport");
        if (peerHttpPort == null) {
            LOGGER.log(Level.WARNING, "[HA] The port updater pushed by the peer carries no http port, ignoring it");
            Files.deleteIfExists(portUpdaterPath);
            return;
        }
        final OPHAConfig.OPHAConfigUpdater updater = OPHAConfig.configUpdater();
        updater.peerHttpPort(Integer.parseInt(peerHttpPort.trim()));
        final String peerDBPortStr = updatedPorts.getProperty("peer.db.port");
        if (peerDBPortStr != null) {
            updater.peerDBPort(Integer.parseInt(peerDBPortStr.trim()));
        }
        updater.updatePrimary();
        OPHAHelper.getInstance().reloadHAConf();
        LOGGER.log(Level.INFO, "[HA] Peer ports applied to ha.conf :: http :: {0}, db :: {1}", new Object[]{peerHttpPort, peerDBPortStr});
        Files.deleteIfExists(portUpdaterPath);
    }

    private void verifyPrimaryRestarted() {
        final Path awaitLock = Path.of(com.adventnet.zoho.db.onpremise.ha.action.HAConstants.PRIMARY_RESTART_AWAIT_LOCK_FILE);
        if (Files.notExists(awaitLock)) {
            return;
        }
        LOGGER.log(Level.INFO, "[HA] This standby has not started since it was configured, verifying whether the primary has restarted");

        String primaryStatus = null;
        try {
            primaryStatus = HARequestDispatcher.getInstance().getPrimaryHAStatus().optString("configStatus", null);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "[HA] Could not reach the primary to verify whether it has restarted", exception);
        }

        // the lock is removed only once the primary reports a status past the pending restart
        if (primaryStatus != null && !HAManager.HAConfigurationStatus.PRIMARY_RESTART_PENDING.name().equals(primaryStatus)
                && !HAManager.HAConfigurationStatus.NOT_CONFIGURED.name().equals(primaryStatus)) {
            CodeBlockExecutor.executeSilently((ThrowableSupplier<Boolean>) () -> Files.deleteIfExists(awaitLock));
            LOGGER.log(Level.INFO, "[HA] Primary has restarted ( status :: {0} ), proceeding with the standby startup", primaryStatus);
            return;
        }
        abortStandbyStartup(primaryStatus);
    }

    private void abortStandbyStartup(String primaryStatus) {
        String message = HAManager.HAConfigurationStatus.NOT_CONFIGURED.name().equals(primaryStatus) ? "High Availability is no longer configured on the primary server, this standby cannot be started." : "Restart the primary server first, then start the standby server.";
        LOGGER.log(Level.SEVERE, "[HA] Standby startup stopped, HA configuration status of the primary :: {0}", primaryStatus);
        ConsoleOut.println(message);
        WrapperUtils.stopNormally("[HA] Standby was started before the primary restart, stopping the startup");
        throw new IllegalStateException(message);
    }
}
