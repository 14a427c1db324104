/*
 * Adds HA preparation steps that run before the embedded PostgreSQL server starts. When either HA
 * flag is enabled, it applies peer ports pushed through an updater file and reloads ha.conf. It
 * then stops a standby's startup if the primary has not yet restarted after configuration, and it
 * may create a lock file that requests a cstore resync. Only after these steps does it hand over
 * to the parent initializer. Files under the server home act as signals between these steps and
 * the peer.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.zoho.db.onpremise.ha.action.HAConstants;
import com.adventnet.zoho.db.onpremise.ha.action.manager.HAManager;
import com.adventnet.zoho.db.onpremise.ha.action.manager.OPHAConfig;
import com.adventnet.zoho.db.onpremise.ha.action.manager.OPHAHelper;
import com.adventnet.zoho.db.onpremise.ha.client.HARequestDispatcher;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ha.HAConfig;
import com.zoho.mickey.ha.HAHelper;
import com.zoho.mickey.ha.db.DataBaseHAUtil;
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

public class OPHAPostgresDBInitializer extends HAPostgresDBInitializer {

	private static final Logger LOGGER = Logger.getLogger(OPHAPostgresDBInitializer.class.getName());

	private static final Boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("windows");

	private static final String HA_CONF_PATH = System.getProperty("server.dir") + File.separator + "conf" + File.separator + "ha.conf";

	public static final Path HA_CONF_UPDATER_RELATIVE_PATH = Path.of("bin", "ha_conf_updater.conf");

	/**
	 * Resolved once when the class loads, relative to the server home, for example into the bin
	 * directory's ha_conf_updater.conf.
	 */
	public static final String HA_CONF_UPDATER = Path.of(OPHAHelper.getServerHome()).resolve(OPHAPostgresDBInitializer.HA_CONF_UPDATER_RELATIVE_PATH).toString();

	@Override
	public boolean preDBServerStartUp() throws IOException {
		if(!HAHelper.isDataBaseHAEnabled() && !HAHelper.isHAEnabled()){
			return super.preDBServerStartUp();
		}
		// The port update runs first so that ha.conf is reloaded before later steps read the peer
		// settings. The primary check may throw, which ends startup before the parent initializer
		// runs.
		this.applyPeerPortsIfPushed();
		this.verifyPrimaryRestarted();
		this.createCstoreResyncLockIfNeeded();
		return super.preDBServerStartUp();

	}

	/**
	 * Applies the peer ports pushed through the port updater file to ha.conf and removes the file afterwards.
	 */
	private void applyPeerPortsIfPushed() throws IOException {
		final Path portUpdaterPath = Path.of(OPHAPostgresDBInitializer.HA_CONF_UPDATER);
		if (Files.notExists(portUpdaterPath)) {
			return;
		}
		OPHAPostgresDBInitializer.LOGGER.log(Level.INFO, "[HA] Going to update ha.conf with new peer ports");
		final Properties updatedPorts = FileUtils.readPropertyFile(portUpdaterPath.toFile());
		final String peerHttpPort = updatedPorts.getProperty("http.poll.connectorport");
		// A file without an HTTP port is deleted without changing ha.conf. A port that is not a
		// number throws NumberFormatException and leaves the file in place.
		if (peerHttpPort == null) {
			OPHAPostgresDBInitializer.LOGGER.log(Level.WARNING, "[HA] The port updater pushed by the peer carries no http port, ignoring it");
			Files.deleteIfExists(portUpdaterPath);
			return;
		}
		final OPHAConfig.OPHAConfigUpdater updater = OPHAConfig.configUpdater();
		updater.peerHttpPort(Integer.parseInt(peerHttpPort.trim()));
		final String peerDBPortStr = updatedPorts.getProperty("peer.db.port");
		// The DB port is optional, and only the ports actually present are written.
		if (peerDBPortStr != null) {
			updater.peerDBPort(Integer.parseInt(peerDBPortStr.trim()));
		}
		updater.updatePrimary();
		OPHAHelper.getInstance().reloadHAConf();
		OPHAPostgresDBInitializer.LOGGER.log(Level.INFO, "[HA] Peer ports applied to ha.conf :: http :: {0}, db :: {1}", new Object[]{peerHttpPort, peerDBPortStr});
		Files.deleteIfExists(portUpdaterPath);
	}

	private void verifyPrimaryRestarted() {
		final Path awaitLock = Path.of(HAConstants.PRIMARY_RESTART_AWAIT_LOCK_FILE);
		if (Files.notExists(awaitLock)) {
			return;
		}
		OPHAPostgresDBInitializer.LOGGER.log(Level.INFO, "[HA] This standby has not started since it was configured, verifying whether the primary has restarted");
		// Stays null when the primary cannot be reached or its reply has no configStatus, and the
		// standby startup is then aborted.
		String primaryStatus = null;
		try {
			primaryStatus = HARequestDispatcher.getInstance().getPrimaryHAStatus().optString("configStatus", null);
		} catch (final Exception exception) {
			// The primary did not reply, the standby cannot confirm whether the primary has restarted
			OPHAPostgresDBInitializer.LOGGER.log(Level.SEVERE, "[HA] Could not reach the primary to verify whether it has restarted", exception);
		}
		// Any known status other than a pending restart or a missing configuration is taken as a restarted primary.
		if (primaryStatus != null && !HAManager.HAConfigurationStatus.PRIMARY_RESTART_PENDING.name().equals(primaryStatus) && !HAManager.HAConfigurationStatus.NOT_CONFIGURED.name().equals(primaryStatus)) {
			// Once the primary is confirmed to have restarted, the lock is removed so later
			// startups skip this check. A failed deletion is ignored.
			CodeBlockExecutor.executeSilently((ThrowableSupplier<Boolean>) () -> Files.deleteIfExists(awaitLock));
			OPHAPostgresDBInitializer.LOGGER.log(Level.INFO, "[HA] Primary has restarted ( status :: {0} ), proceeding with the standby startup", primaryStatus);
			return;
		}
		this.abortStandbyStartup(primaryStatus);
	}

	private void abortStandbyStartup(final String primaryStatus) {
		// NOT_CONFIGURED gets its own message. Any other case, including an unknown or unreachable
		// status, asks the user to restart the primary first.
		final String message = HAManager.HAConfigurationStatus.NOT_CONFIGURED.name().equals(primaryStatus) ? "High Availability is no longer configured on the primary server, this standby cannot be started." : "Restart the primary server first, then start the standby server.";
		OPHAPostgresDBInitializer.LOGGER.log(Level.SEVERE, "[HA] Standby startup stopped, HA configuration status of the primary :: {0}", primaryStatus);
		ConsoleOut.println(message);
		WrapperUtils.stopNormally("[HA] Standby was started before the primary restart, stopping the startup");
		// The exception is thrown after the wrapper has been asked to stop, so preDBServerStartUp
		// never reaches the parent startup.
		throw new IllegalStateException(message);
	}

	/**
	 * Creates the cstore resync lock when the peer is down and this DB did not last serve as the master.
	 */
	private void createCstoreResyncLockIfNeeded() {
		if (!HAHelper.isDataBaseHAEnabled()) {
			return;
		}
		try {
			final Path resyncLockPath = Path.of(HAConstants.HA_CSTORE_RESYNC_LOCK);
			// An existing lock is kept as it is, so a resync requested earlier is not lost.
			if (Files.exists(resyncLockPath)) {
				OPHAPostgresDBInitializer.LOGGER.log(Level.INFO, "[HA] cstore resync lock already exists");
				return;
			}
			final OPHAConfig haConfig = OPHAHelper.getInstance().getOPHAConfig();
			// The lock is created only when both conditions hold: the peer database is unreachable
			// and this DB was not the last master.
			if (this.isOtherNodeRunning(haConfig) || DataBaseHAUtil.hasCurrentDBServedAsLastMaster(haConfig)) {
				OPHAPostgresDBInitializer.LOGGER.log(Level.INFO, "[HA] cstore resync not needed, the peer is up or this DB last served as the master");
				return;
			}
			OPHAPostgresDBInitializer.LOGGER.log(Level.INFO, "[HA] This DB did not last serve as the master and the peer is down, requesting a cstore resync");
			OPHAHelper.createFileIfNotExists(resyncLockPath);
		} catch (final Exception exception) {
			// Any failure, such as a non-numeric peer DB port, is logged and startup continues
			// without creating the lock.
			OPHAPostgresDBInitializer.LOGGER.log(Level.SEVERE, "[HA] Could not determine whether a cstore resync is needed", exception);
		}
	}

	private boolean isOtherNodeRunning(final HAConfig config) throws Exception {
		// The peer database is checked with the same database username that this server uses, read
		// from the persistence properties.
		final String username = PersistenceInitializer.getDBProps().getProperty("username");
		return checkServerStatus(config.getPeerIP(), Integer.parseInt(config.getPeerDBPort()), username);
	}

}
