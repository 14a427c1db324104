/*
 * Holds the shared replication state of the HA pair in one process-wide instance: whether the peer
 * node is running, the WAL replication lag in bytes, and the most recent file replication error.
 * Callers in this package write the state through the update methods. The status methods combine
 * it with limits from the HA configuration to decide whether data and file replication are
 * healthy. The instance has to be created with createAndSetContext before getContext is called.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.adventnet.zoho.db.onpremise.ha.action.manager.OPHAHelper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPHAContext {

	private static final Logger LOGGER = Logger.getLogger(OPHAContext.class.getName());

	private static OPHAContext instance = null;

	private final AtomicLong walReplicationLag;

	private final AtomicBoolean isPeerNodeRunning;

	private final AtomicReference<FileReplicationError> lastFileReplError;

	/**
	 * Returns the existing instance when there is one, so later calls keep the first lag and peer
	 * values and ignore their arguments.
	 */
	static OPHAContext createAndSetContext(long dataReplLag, boolean isPeerNodeRunning) {
		if (OPHAContext.instance != null) {
			return instance;
		}
		instance = new OPHAContext(dataReplLag, isPeerNodeRunning);
		return instance;
	}

	public static OPHAContext getContext() {
		if (OPHAContext.instance == null) {
			throw new IllegalStateException("OPHAContext is not yet initialized.");
		}
		return OPHAContext.instance;
	}

	OPHAContext(long dataReplLag, boolean isPeerNodeRunning) {
		this.walReplicationLag = new AtomicLong(dataReplLag);
		this.isPeerNodeRunning = new AtomicBoolean(isPeerNodeRunning);
		this.lastFileReplError = new AtomicReference<>();
	}

	public boolean isPeerNodeRunning() {
		return this.isPeerNodeRunning.get();
	}

	long getWalReplicationLag() {
		return this.walReplicationLag.get();
	}

	/**
	 * True only when the peer is running and there is either no recorded error or the error is
	 * older than the replication delay. For example, with a 10-minute delay, an error from 5
	 * minutes ago gives false and one from 15 minutes ago gives true.
	 */
	boolean isFileReplActive() {
		if (!this.isPeerNodeRunning.get()) {
			return false;
		}
		final FileReplicationError lastError = this.lastFileReplError.get();
		if (lastError == null) {
			return true;
		}
		final long lastReplicatedTimeMillis = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(OPHAHelper.getInstance().getOPHAConfig().getReplicationDelay());
		return lastError.getTimestamp() < lastReplicatedTimeMillis;
	}

	boolean getDataReplStatus() {
		if (!this.isPeerNodeRunning.get()) {
			return false;
		}
		// A lag of -1 is the value the context starts with before any lag has been reported, so it
		// counts as unhealthy.
		if (this.walReplicationLag.get() == -1) {
			return false;
		}
		// The allowed lag is converted from MB to bytes and compared without rounding. With 16 MB
		// allowed, the limit is 16777216 bytes, and a lag of exactly that many bytes still passes.
		return this.walReplicationLag.get() <= ((OPHAHelper.getInstance().getAllowedReplLagMB() * 1024L) * 1024L);
	}

	protected void updatePeerNodeStatus(boolean isRunning) {
		this.isPeerNodeRunning.set(isRunning);
	}

	protected void updateReplWalDiff(Long walDiffValue) {
		this.walReplicationLag.set(walDiffValue);
	}

	protected void setFileReplError(String fileName, String errorMsg, long timestamp, int exitCode) {
		// The file name is resolved against the server home. An error for a file that is no longer
		// there is only logged, and any previously stored error stays in place.
		if (Files.notExists(Paths.get(OPHAHelper.getServerHome(), fileName))) {
			OPHAContext.LOGGER.log(Level.WARNING, "[HA] File replication error skipped as file not exists, file name :: {0}", fileName);
			return;
		}
		final FileReplicationError error = FileReplicationError.create(fileName, errorMsg, timestamp, exitCode);
		OPHAContext.LOGGER.log(Level.SEVERE, "[HA] File Replication error occurred on standby, ERR DETAILS :: {0}", error);
		this.lastFileReplError.set(error);
	}

	protected Optional<FileReplicationError> getLastFileReplError() {
		return Optional.ofNullable(this.lastFileReplError.get());
	}
}
