/*
 * Runs a periodic check on the primary node and tells every configured HANotifier about changes in
 * standby status, high data replication lag, and new file replication errors. scheduleTask creates
 * the OPHAContext and schedules execute. Each run reads that shared context, which other code
 * updates. The task keeps the last peer state it saw and the timestamp of the last reported file
 * error, so each change or error is announced once rather than on every run.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.zoho.db.onpremise.ha.action.manager.HAManager;
import com.adventnet.zoho.db.onpremise.ha.action.manager.OPHAHelper;
import com.adventnet.zoho.db.onpremise.ha.notifier.HANotifier;
import com.zoho.mickey.ha.HA;
import com.zoho.mickey.ha.HAHelper;
import com.zoho.mickey.ha.db.DataBaseHAImpl;
import com.zoho.onprem.fw.pc.common.inmemory.task.InMemoryTaskExecutor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;

class OPHANotifierTask {

	private static final Logger LOGGER = Logger.getLogger(OPHANotifierTask.class.getName());

	private static final OPHANotifierTask INSTANCE = new OPHANotifierTask();

	/**
	 * Static and set only after a successful schedule, so later calls to scheduleTask do not
	 * schedule a second repeating task.
	 */
	private static boolean isInitialized = false;

	@Getter
	private final List<HANotifier> notifiers;

	/**
	 * Starts as true, while the context starts with the peer not running. Unless a peer update
	 * arrives before the first run, that first run sends a standby-offline notification.
	 */
	private volatile boolean wasPeerNodeRunning = true;

	private volatile long lastNotifiedFileReplErrorTime = 0;

	static OPHANotifierTask getInstance() {
		return OPHANotifierTask.INSTANCE;
	}

	private OPHANotifierTask() {
		this.notifiers = new ArrayList<>(OPHAHelper.getInstance().getOpHAProps().getInstances("zrop.ha.notifiers"));
	}

	void scheduleTask() {
		if (!HAManager.getInstance().isHAEnabled()) {
			OPHANotifierTask.LOGGER.log(Level.INFO, "[HA] HA is not enabled, skip scheduling HA notifier task");
			return;
		}
		if (OPHANotifierTask.isInitialized) {
			OPHANotifierTask.LOGGER.log(Level.INFO, "[HA] OP HA task is already initialized");
			return;
		}

		// Only a master with database HA enabled schedules the task. A standby only logs, and any
		// other mode or setting is logged as an error.
		final String currentMode = DataBaseHAImpl.getCurrentMode();
		if (HA.Mode.MASTER.name().equals(currentMode) && HAHelper.isDataBaseHAEnabled()) {
			this.initialize();
			final long replicationDelay = OPHAHelper.getInstance().getOPHAConfig().getReplicationDelay();
			// The interval defaults to the replication delay in minutes. It is used as both the
			// initial delay and the period, so the first check comes one full interval after
			// scheduling.
			final long scheduleInterval = OPHAHelper.getInstance().getOpHAProps().getLong("zrop.ha.notifier.task.schedule.interval", replicationDelay);
			InMemoryTaskExecutor.getExecutor().scheduleAtFixedRate(this::execute, scheduleInterval, scheduleInterval, TimeUnit.MINUTES);
			OPHANotifierTask.isInitialized = true;
			OPHANotifierTask.LOGGER.log(Level.INFO, "[HA] Initialized OP HA Task successfully");
		} else if (HA.Mode.SLAVE.name().equals(currentMode)) {
			OPHANotifierTask.LOGGER.log(Level.INFO, "[HA] Skip scheduling the HA notifier task, this node runs as the standby");
		} else {
			OPHANotifierTask.LOGGER.log(Level.SEVERE, "[HA] OP HA Task cannot be initialized, HA ENABLED :: {0}, HA MODE :: {1}", new Object[]{HAHelper.isDataBaseHAEnabled(), currentMode});
		}
	}

	private void initialize() {
		OPHAContext.createAndSetContext(-1, false);
		OPHANotifierTask.LOGGER.log(Level.INFO, "[HA] OP HA replication context initialized");
	}

	private void execute() {
		// never let an unexpected failure abort the repeating schedule, otherwise HA notifications
		// permanently stop until the server is restarted
		try {
			this.notifyOnStandbyStatusChange();
			// Lag and file checks run only while the peer is up. The status-change check above
			// still runs, so a standby going offline is reported.
			if (!OPHAContext.getContext().isPeerNodeRunning()) {
				return;
			}
			// when standby is running check repl lag and file replication status
			this.notifyIfReplicationLagIsHigh();
			this.notifyIfFileReplicationFailed();
		} catch (final Throwable throwable) {
			OPHANotifierTask.LOGGER.log(Level.SEVERE, "[HA] HA notifier task threw, the schedule is kept alive", throwable);
		}
	}

	private void notifyOnStandbyStatusChange() {
		final boolean isPeerNodeRunning = OPHAContext.getContext().isPeerNodeRunning();
		if (isPeerNodeRunning == this.wasPeerNodeRunning) {
			return;
		}
		this.wasPeerNodeRunning = isPeerNodeRunning;
		// notify user about standby status
		OPHANotifierTask.LOGGER.log(Level.INFO, "[HA] Standby server is now {0}, going to notify", isPeerNodeRunning ? "online" : "offline");
		this.notify(isPeerNodeRunning ? HANotifier::notifyStandbyOnline : HANotifier::notifyStandbyOffline);
	}

	private void notifyIfReplicationLagIsHigh() {
		final long currentWalLag = OPHAContext.getContext().getWalReplicationLag();
		final long allowedLagInMB = OPHAHelper.getInstance().getAllowedReplLagMB();
		// The lag is truncated to whole MB before the comparison. A lag of 16.9 MB counts as 16
		// and does not exceed an allowed 16. The starting value of -1 becomes 0 and never triggers
		// a notification.
		if (this.toMB(currentWalLag) > allowedLagInMB) {
			final boolean notifyUser = OPHAHelper.getInstance().getOpHAProps().getBoolean("zrop.ha.notify.user.on.lag", true);
			OPHANotifierTask.LOGGER.log(Level.WARNING, "[HA] Data replication lag is higher than allowed threshold. Current Lag : {0} MB, Allowed Lag : {1} MB, Going to notify user :: {2}",
					new Object[]{this.toMB(currentWalLag), allowedLagInMB, notifyUser});
			if (notifyUser) {
				this.notify(notifier -> notifier.notifyDataReplicationLag(currentWalLag));
			}
		}
	}

	private void notifyIfFileReplicationFailed() {
		OPHAContext.getContext().getLastFileReplError().ifPresent(fileReplErr -> {
			final long lastEstReplTime = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(OPHAHelper.getInstance().getOPHAConfig().getReplicationDelay());
			// Errors older than the replication delay are ignored, which matches isFileReplActive
			// treating them as recovered.
			if (fileReplErr.getTimestamp() <= lastEstReplTime) {
				return;
			}
			// Stores the timestamp of the last error reported, so the same error is not announced
			// again on later runs within the window.
			if (fileReplErr.getTimestamp() <= this.lastNotifiedFileReplErrorTime) {
				return;
			}
			this.lastNotifiedFileReplErrorTime = fileReplErr.getTimestamp();
			this.notify(notifier -> notifier.notifyFileReplError(fileReplErr));
		});
	}

	private long getDataReplLag() {
		final String replActiveQuery = "select pg_walfile_name(replay_lsn) as replayedWAL from pg_stat_replication";
		try (final Connection con = RelationalAPI.getInstance().getConnection(); final Statement st = con.createStatement()) {
			try (final ResultSet replActiveResult = st.executeQuery(replActiveQuery)) {
				// The first query only confirms that a replication row exists. The second returns
				// the distance in bytes between the sent and replayed WAL positions of the first
				// row. Any failure is rethrown wrapped in a RuntimeException.
				if (!replActiveResult.next()) {
					OPHANotifierTask.LOGGER.log(Level.SEVERE, "[HA] No active replication found");
					throw new RuntimeException("[HA] No active replication found");
				}
				final String pgWalDiffQuery = "select pg_wal_lsn_diff(pg_stat_replication.sent_lsn,pg_stat_replication.replay_lsn) from pg_stat_replication";
				try (final ResultSet pgWalResultSet = st.executeQuery(pgWalDiffQuery)) {
					if (!pgWalResultSet.next()) {
						OPHANotifierTask.LOGGER.log(Level.SEVERE, "[HA] No WAL difference found");
						throw new RuntimeException("[HA] No WAL difference found");
					}
					return pgWalResultSet.getLong(1);
				}
			}
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void notify(final Consumer<HANotifier> notifierConsumer) {
		// Set.copyOf drops notifiers that are equal to each other and rejects null elements. The
		// parallel stream calls the notifiers in no fixed order, and an exception from any of them
		// propagates to execute.
		final Set<HANotifier> notifierSet = Set.copyOf(this.notifiers);
		notifierSet.stream().parallel().forEach(notifierConsumer);
	}

	private long toMB(long bytes) {
		return bytes / (1024 * 1024);
	}
}
